/*
 * Click handler that stores its fixed row index as the selected coordinate row.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCoordRow(
    private val idx: Int,
    private val coordSelectedRow: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        coordSelectedRow.value = idx
    }
}
