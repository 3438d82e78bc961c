package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.Composable
import com.jalvovel.logger.data.Device
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * Holds CaptureScreen's 18 arguments, in CaptureScreen's parameter order, and composes
 * CaptureScreen with them (the compiler's restart lambda of CaptureScreen passed the Composer and
 * its changed/default flags by hand; a source form cannot, so those are left to the compiler).
 * @param viewModel Shared view model.
 */
class CaptureScreenKtLambda25(
    private val textA: String,
    private val textB: String?,
    private val listA: List<Record>,
    private val listB: List<Record>,
    private val sizeA: Long,
    private val sizeB: Long,
    private val listC: List<Device>,
    private val onItemA: (Long) -> Unit,
    private val onActionA: () -> Unit,
    private val onActionB: () -> Unit,
    private val onActionC: () -> Unit,
    private val onActionD: () -> Unit,
    private val onActionE: () -> Unit,
    private val onValueA: (String) -> Unit,
    private val onActionF: () -> Unit,
    private val onActionG: () -> Unit,
    private val viewModel: MainViewModel,
    private val onActionH: () -> Unit
) {
    /**
     * Invokes the composable body with the captured values.
     */
    @Composable
    operator fun invoke() {
        // Values are passed by position in constructor order. Many share a type (listA/listB,
        // sizeA/sizeB, the () -> Unit callbacks), so a swap compiles but wires the wrong value.
        CaptureScreen(textA, textB, listA, listB, sizeA, sizeB, listC, onItemA, onActionA, onActionB, onActionC, onActionD, onActionE, onValueA, onActionF, onActionG, viewModel, onActionH)
    }
}
