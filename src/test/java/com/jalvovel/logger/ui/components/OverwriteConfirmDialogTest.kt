/*
 * Renders OverwriteConfirmDialog with a saved RTK position and a new GPS reading, then checks each
 * text line and the confirm callback.
 */
package com.jalvovel.logger.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvovel.logger.R
import com.jalvovel.logger.viewmodel.ExistingLocationInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverwriteConfirmDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsExistingAndNewPositionsWithTheDistance() {
        val existing = ExistingLocationInfo("RTK 定位", 39.9, 116.4, "固定解 · STD±0.012m", 1_700_000_000_000L, true)
        val hint = rule.activity.getString(R.string.overwrite_rtk_hint)
        var confirmed = 0
        rule.setContent {
            // The new position differs by 0.00001 in latitude and 0.00002 in longitude; the
            // distance is passed in as 2.04.
            OverwriteConfirmDialog(existing, 39.90001, 116.40002, "GPS ±4.0m", 2.04, listOf(hint), onConfirm = { confirmed++ }, onDismiss = {})
        }
        val s = rule.activity
        // Coordinates are expected with nine decimals and the distance 2.04 as "2.0"; the source,
        // accuracy, new-position label and hint appear as passed.
        listOf(
            s.getString(R.string.overwrite_existing_source, "RTK 定位"),
            s.getString(R.string.overwrite_existing_coord, "39.900000000", "116.400000000"),
            s.getString(R.string.overwrite_existing_accuracy, "固定解 · STD±0.012m"),
            s.getString(R.string.overwrite_new_coord, "39.900010000", "116.400020000"),
            "GPS ±4.0m",
            s.getString(R.string.overwrite_distance, "2.0"),
            hint
        ).forEach { rule.onNodeWithText(it).assertExists() }
        // One confirm click must call onConfirm exactly once.
        rule.onNodeWithText(s.getString(R.string.overwrite_confirm)).performClick()
        assertEquals(1, confirmed)
    }
}
