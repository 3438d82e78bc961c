/*
 * Renders one entry of a barcode-to-count list as a card whose colors and text depend on two
 * things: whether the barcode is in the shared selected list and whether its count reaches 3. The
 * selected list is snapshot state shared with the caller, so reading it here recomposes the row
 * when the selection changes. The click handler is built from that same list.
 */
package com.jalvovel.logger.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R

/**
 * Composable content for a single result row (a scanned barcode with its count).
 * Tapping the card toggles the barcode's selection.
 */
class BarcodeResultRow(
    private val items: List<Map.Entry<String, Int>>,
    private val selectedResults: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise the list lookup throws.
        val result = items[index]
        val barcode = result.key
        val count = result.value
        val isSelected = selectedResults.contains(barcode)
        // Keyed on the selection flag and the barcode, so the handler is rebuilt when either
        // changes instead of keeping the earlier selected state.
        val onClick = remember(isSelected, barcode) {
            ToggleBarcodeSelection(isSelected, selectedResults, barcode)
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp)
                .clickable(onClick = onClick),
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // Selection is checked first, so it overrides the count highlight: a selected
                    // barcode with count 5 still gets the gray tint.
                    isSelected -> Color.Gray.copy(alpha = 0.3f)
                    count >= 3 -> Color.Green.copy(alpha = 0.2f)
                    else -> Color.Gray.copy(alpha = 0.1f)
                }
            )
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the text column take the row's remaining width.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = barcode + if (isSelected) " \u2713" else "",
                        style = MaterialTheme.typography.bodyLarge,
                        color = when {
                            isSelected -> Color.Gray
                            count >= 3 -> Color.Green
                            else -> Color.Black
                        }
                    )
                    // The reliable suffix is added only from 3 occurrences up, so a count of 2
                    // shows just the occurrence text.
                    Text(
                        text = stringResource(R.string.scan_occurrences, count) + if (count >= 3) stringResource(R.string.scan_reliable) else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = when {
                            // Both non-green cases here use gray, so selection changes this line's
                            // color only when the count is at least 3.
                            isSelected -> Color.Gray
                            count >= 3 -> Color.Green
                            else -> Color.Gray
                        }
                    )
                }
            }
        }
    }
}
