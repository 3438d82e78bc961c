/*
 * Checks that StationSelectionDialog keeps confirm disabled while nothing is picked and returns
 * the chosen ids in the order they were picked.
 */
package com.jalvovel.logger.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.jalvovel.logger.R
import com.jalvovel.logger.data.Station
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationSelectionDialogTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun returnsTheChosenIdsInPickOrder() {
        val stations = (1L..3L).map { Station(id = it, projectId = 1, name = "S$it") }
        var chosen: List<Long>? = null
        rule.setContent { StationSelectionDialog(stations, onConfirm = { chosen = it }, onDismiss = {}) }
        val confirm = rule.onNodeWithText(rule.activity.getString(R.string.confirm))
        confirm.assertIsNotEnabled()
        // Picking the third checkbox and then the first returns 3 then 1, not list order.
        rule.onAllNodes(isToggleable())[2].performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        confirm.performClick()
        assertEquals(listOf(3L, 1L), chosen)
        // Select all then returns every id in list order, even though 3 and 1 were picked first.
        rule.onNodeWithText(rule.activity.getString(R.string.station_select_all)).performClick()
        confirm.performClick()
        assertEquals(listOf(1L, 2L, 3L), chosen)
    }
}
