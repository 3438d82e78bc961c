/*
 * Builds one Record of each type, turns each into a UI model with toUiModel and the activity's
 * resources, and shows them all as RecordItem cards in one scrolling column. The checks cover each
 * card's title, subtitle and type-specific text. They also cover the device status note, which is
 * cut short until expanded, and the record ids the menu and thumbnail callbacks get.
 */
package com.jalvovel.logger.ui.components

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.toUiModel
import com.jalvovel.logger.rtk.RtkMeta
import com.jalvovel.logger.rtk.rtkRecordSummary
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordItemTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsEachRecordKindAndItsMenuCallsBack() {
        val rtkMeta = RtkMeta(alt = 43.21, stdH = 0.012, fixType = "RTK_FIXED", deviceName = "R1")
        // Records are a minute apart by id, and a longitude of 116.4 is set only when a latitude
        // is given.
        fun rec(id: Long, type: String, note: String? = null, lat: Double? = null, meta: String? = null) =
            Record(id = id, stationId = 1, type = type, timestamp = 1_700_000_000_000L + id * 60_000, filePath = null,
                textNote = note, latitude = lat, longitude = lat?.let { 116.4 }, meta = meta)
        val records = listOf(
            rec(1, "NOTE", "井口朝北"),
            rec(2, "SCAN", "SN:0000ABCD"),
            rec(3, "PHOTO"),
            rec(4, "VIDEO"),
            rec(5, "AUDIO"),
            rec(6, "LOCATION", "GPS ±4.0m", lat = 39.9),
            rec(7, "RTK_LOCATION", meta = rtkMeta.toJson()),
            rec(8, "DEVICE_STATUS", "状态A\n状态B\n状态C\n状态D", meta = """{"deviceName":"N1","battery":80}""")
        )
        val models = records.map { it.toUiModel(rule.activity.resources) }
        val calls = mutableListOf<String>()
        rule.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Every callback logs a tagged entry, so the final list shows which card fired
                // which action, in order.
                models.forEach { m ->
                    RecordItem(m, landscape = false, onThumbnailClick = { calls += "open ${m.record.id}" },
                        onScanImageQR = { calls += "qr $it" }, onSetAsStationName = { calls += "name $it" },
                        onDelete = { calls += "delete ${m.record.id}" })
                }
            }
        }
        models.forEach {
            rule.onNodeWithText(it.titleText).assertExists()
            rule.onNodeWithText(it.subtitleText).assertExists()
        }
        listOf("井口朝北", "SN:0000ABCD", "🎥 ", "🎙 点击播放", "GPS ±4.0m", "🛰️ ${rtkRecordSummary(rtkMeta)}",
            "设备 R1 · 链路 BLE", models[7].extraInfo!!, "状态C", "展开更多").forEach { rule.onNodeWithText(it).assertExists() }
        // The fourth line of the status note stays hidden until 展开更多 is clicked; performScrollTo
        // brings that control on screen in the scrolling column.
        rule.onNodeWithText("状态D").assertDoesNotExist()
        rule.onNodeWithText("展开更多").performScrollTo().performClick()
        rule.onNodeWithText("状态D").assertExists()

        // One menu button per card, in list order: PHOTO offers the QR scan, SCAN the station name, all delete.
        val menus = rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
        menus[2].performScrollTo().performClick(); rule.onNodeWithText("识别图片二维码").performClick()
        menus[1].performScrollTo().performClick(); rule.onNodeWithText("设为工点名").performClick()
        menus[0].performScrollTo().performClick()
        // The NOTE card's menu has no QR item, only delete.
        rule.onNodeWithText("识别图片二维码").assertDoesNotExist()
        rule.onNodeWithText("删除").performClick()
        // A click on the AUDIO card's title reaches onThumbnailClick for record 5.
        rule.onNodeWithText(models[4].titleText).performScrollTo().performClick()
        // The QR and station-name callbacks are expected to get the card's record id.
        assertEquals(listOf("qr 3", "name 2", "delete 1", "open 5"), calls)
    }
}
