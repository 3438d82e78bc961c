/*
 * Runs the station management route inside a small NavHost with the real MainViewModel and
 * database. The tests cover creation, batch add and delete, search, sort, rename, instrument
 * choice, export and import of station packages, CSV coordinate import and name alignment. show
 * mounts the host and navigates to the management route. The other routes are empty, so navigation
 * is checked by reading the current destination. waitFor loops over waitForIdle until a condition
 * holds or 60 s pass. pickDocument must follow the click that launched the picker.
 */
package com.jalvovel.logger.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.navigation.ManagementContent
import com.jalvovel.logger.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ManagementScreenTest {
    /**
     * Composition effects run with Dispatchers.Main in their context.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>(effectContext = Dispatchers.Main)
    private val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<SeismicApp>()
    private val db = app.database
    private val vm = MainViewModel(app)
    /**
     * Assigned during composition in show, so it can be used only after show.
     */
    private lateinit var nav: NavHostController

    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }
    private fun project(name: String) = io { db.projectDao().insertProject(Project(name = name, description = "d")) }
    private fun station(projectId: Long, name: String) = io { db.stationDao().insertStation(Station(projectId = projectId, name = name)) }
    private fun names(projectId: Long) = io { db.stationDao().getStationsOnce(projectId).map { it.name }.sorted() }
    private fun str(id: Int) = rule.activity.getString(id)
    /** Idles the main looper between checks, so the view model's coroutines can finish. */
    private fun waitFor(condition: () -> Boolean) {
        // Gives slow database and file work up to 60 s before the test fails.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("condition not met")
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * A smaller top value means the node sits higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun toTop() = rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0) // the list keeps its first key in view
    /**
     * Scrolls to the top first, so both cards are measured from the same list position.
     */
    private fun above(a: String, b: String) {
        toTop()
        assertTrue(top(a) < top(b))
    }

    /** The management route as NavGraph declares it, with the routes it navigates to. */
    private fun show(projectId: Long) {
        rule.setContent {
            // The controller is kept in nav so the tests can navigate and read the current
            // destination.
            nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") {}
                // ManagementContent returns the destination's content lambda, which is invoked
                // here with the composable scope and the back stack entry.
                composable("management/{projectId}") {
                    ManagementContent(vm, nav, rule.activity)(this, it)
                }
                // The destinations have no content; they exist only so navigating to them
                // succeeds.
                composable("capture/{projectId}/{stationId}") {}
                composable("map/{projectId}") {}
                composable("station_check/{projectId}") {}
            }
        }
        // Navigation has to run on the UI thread once the host is composed.
        rule.runOnUiThread { nav.navigate("management/$projectId") }
    }

    /** The top bar's overflow button: the unlabeled action beside the sort buttons. */
    private fun openMenu(item: String) {
        // filterToOne fails unless exactly one node is left after the name-sort and back buttons
        // are excluded.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("日期")))
            .filterToOne(!hasText("姓名") and !hasContentDescription(str(R.string.back))).performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun stationMenu(station: String, item: Int) {
        // Scrolling to the top first brings the card into composition so its menu button can be
        // found.
        toTop()
        rule.onNode(hasContentDescription(str(R.string.project_more_options_desc)) and hasAnyAncestor(hasText(station))).performClick()
        rule.onNodeWithText(str(item)).performClick()
    }

    /** Answers the OpenDocument launch with a content Uri serving the given bytes. */
    private fun pickDocument(bytes: ByteArray) {
        // nanoTime gives each pick its own Uri, so registered suppliers never collide.
        val uri = Uri.parse("content://test/${System.nanoTime()}")
        // The supplier opens a new stream over the bytes on each read.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        // Also consumes the started intent, so a click that launched nothing fails here.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun textField(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun createsBatchAddsSearchesSortsRenamesAndDeletesStations() {
        val p = project("P")
        show(p)
        rule.onNodeWithText("टेस्ट सुरू करा").performClick()
        textField(str(R.string.management_station_name_label)).performTextInput("B2")
        rule.onNodeWithText(str(R.string.create)).performClick()
        waitFor { shown("B2") }

        openMenu("批量添加")
        textField("前缀").performTextInput("A")
        // A prefix of A with the end set to 3 creates A1, A2 and A3 beside the existing B2.
        textField("结束").performTextReplacement("3")
        rule.onNodeWithText(str(R.string.create)).performClick()
        waitFor { names(p) == listOf("A1", "A2", "A3", "B2") }

        // the first two cards: by name ascending, by name descending, by creation time (B2 first)
        above("A1", "A2")
        rule.onNodeWithText("姓名").performClick()
        above("B2", "A3")
        rule.onNodeWithText("日期").performClick()
        above("B2", "A1")

        textField(str(R.string.management_search_hint)).performTextInput("a")
        // The search for "a" matches A1, A2 and A3 but not B2, so the count reads 3.
        rule.onNodeWithText(rule.activity.getString(R.string.management_search_count, 3)).assertExists()
        assertTrue(!shown("B2"))
        rule.onNode(hasContentDescription(str(R.string.management_search_clear))).performClick()

        stationMenu("B2", R.string.rename)
        // Renaming B2 to A1 clashes with an existing station, so the stored name gets a "(1)"
        // suffix.
        textField(str(R.string.management_station_name_label)).performTextReplacement("A1")
        rule.onNodeWithText(str(R.string.confirm)).performClick()
        waitFor { shown("A1(1)") } // the name is made unique in the project

        stationMenu("A1(1)", R.string.management_select_instrument)
        rule.onNodeWithText("SmartSolo IGU-16").performClick()
        rule.onNodeWithText("Geospace GSX").performScrollTo().performClick()
        rule.onNodeWithText(str(R.string.confirm)).performClick()
        // Two chosen instruments are stored as one comma-separated string.
        waitFor { io { db.stationDao().getStationsOnce(p) }.any { it.instrumentType == "SmartSolo IGU-16, Geospace GSX" } }
        // The card shows the short form of both instruments, joined by a slash.
        waitFor { shown("IGU-16 / GSX") }

        stationMenu("A1(1)", R.string.management_delete_single)
        rule.onNodeWithText(str(R.string.delete)).performClick()
        waitFor { names(p) == listOf("A1", "A2", "A3") }

        openMenu("批量删除")
        rule.onNodeWithText("A1").performClick()
        rule.onNodeWithText("A2").performClick()
        // Two of the three remaining stations are selected.
        rule.onNodeWithText("已选 2 / 3").assertExists()
        rule.onNodeWithText("删除选中").performClick()
        rule.onNodeWithText(str(R.string.delete)).performClick()
        waitFor { names(p) == listOf("A3") }

        // a card opens the station; the bottom buttons open the map and the station check
        listOf("A3" to "capture/{projectId}/{stationId}", "लॉग व्यवस्थापन" to "map/{projectId}", "भूकंप तपासा" to "station_check/{projectId}").forEach { (button, route) ->
            rule.onNodeWithText(button, useUnmergedTree = true).performClick() // the card's name, clear of its menu button
            // Lets navigation settle before the route is read.
            rule.waitForIdle()
            assertEquals(route, nav.currentDestination?.route)
            // Pops back so the next button is pressed on the management screen again.
            rule.runOnUiThread { nav.popBackStack() }
        }
    }

    @Test
    fun exportsSelectedStationsAndImportsTheZipAsAStationPackage() {
        val p = project("Line1")
        listOf("S1", "S2", "S3").forEach { station(p, it) }
        val target = project("Line2")
        show(p)
        waitFor { shown("S1") }
        openMenu("导出项目")
        // Toggles the first and third boxes, S1 and S3.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onAllNodes(isToggleable())[2].performClick()
        rule.onNodeWithText(str(R.string.confirm)).performClick()
        // shared through the FileProvider, or (when an earlier test's FileProvider root is cached) the path is toasted
        waitFor {
            shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER ||
                ShadowToast.getTextOfLatestToast()?.startsWith("已保存到") == true
        }
        // single() fails unless the export left exactly one zip in the cache directory.
        val zip = app.cacheDir.listFiles { f -> f.name.endsWith(".zip") }!!.single()

        // Switches the route to the second project, where the package is imported.
        rule.runOnUiThread { nav.navigate("management/$target") }
        openMenu("导入站点")
        pickDocument(zip.readBytes())
        waitFor { shown(str(R.string.management_import_preview)) }
        // The preview lists exactly the two exported stations.
        rule.onNodeWithText(str(R.string.project_station_list_prefix) + "S1、S3").assertExists()
        rule.onNodeWithText(str(R.string.project_import_confirm)).performClick()
        waitFor { names(target) == listOf("S1", "S3") }
        assertEquals(listOf("S1", "S2", "S3"), names(p))
    }

    @Test
    fun importsCoordinatesFromCsvAndAlignsStationNames() {
        val p = project("P")
        val ids = listOf("POS1", "POS7", "POS10").map { station(p, it) }
        show(p)
        waitFor { shown("POS1") }
        openMenu("导入 CSV")
        // Two rows match stations, XX9 matches none, and POS10 has no row.
        pickDocument("station,lat,lon\nPOS1,30.1,114.1\nPOS7,30.2,114.2\nXX9,30.3,114.3\n".toByteArray())
        waitFor { shown(str(R.string.coord_import_mapping_title)) }
        rule.onNodeWithText(str(R.string.coord_import_next)).performClick()
        waitFor { shown(str(R.string.coord_import_stats)) }
        rule.onNodeWithText(str(R.string.coord_import_unmatched) + " (1): XX9").assertExists()
        rule.onNodeWithText(str(R.string.coord_import_confirm)).performClick()
        // The gps tag is 1 for the two stations that got coordinates and 0 for POS10.
        waitFor { io { db.stationDao().getStationTags(p) }.associate { it.stationId to it.gps } == mapOf(ids[0] to 1, ids[1] to 1, ids[2] to 0) }

        openMenu("对齐事件名")
        // The proposals pad POS1 and POS7 to POS01 and POS07, while POS10 keeps its name.
        waitFor { shown("POS7 → POS07") }
        rule.onNodeWithText("POS1 → POS01").assertExists()
        rule.onNodeWithText(str(R.string.management_align_names_apply)).performClick()
        waitFor { names(p) == listOf("POS01", "POS07", "POS10") }
    }
}
