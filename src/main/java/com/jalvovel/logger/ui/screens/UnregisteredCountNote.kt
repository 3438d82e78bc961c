/*
 * Shows one small line of secondary-coloured text. It formats the current value of a shared Int
 * state into the station_check_unregistered string resource.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R

/**
 * Keeps only a reference to the state. Whoever owns the MutableState changes the shown number by
 * writing to it.
 */
internal class UnregisteredCountNote(
    private val unregisteredCount: MutableState<Int>,
) {
    /**
     * As an operator, an instance is called like a composable function. bodySmall text with 6 dp
     * vertical padding keeps the line compact.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading the count through the state's value during composition means this header
        // recomposes whenever the unregistered count changes.
        Text(
            stringResource(R.string.station_check_unregistered, unregisteredCount.value),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(vertical = 6.dp)
        )
    }
}
