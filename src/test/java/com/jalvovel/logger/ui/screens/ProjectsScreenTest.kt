/*
 * Exercises ProjectsScreen with the real MainViewModel and database, as a plain composable with no
 * navigation. Every navigation callback is a no-op except the save-as callback, which records the
 * exported file in savedAs. External ZIP URIs reach the screen through a Channel exposed as a
 * Flow. The tests drive the dialogs by their visible text, then check the stored projects directly
 * through the DAO. Each wait polls the semantics tree, because database writes and flows update
 * the UI asynchronously.
 */
package com.jalvovel.logger.ui.screens

import android.net.Uri
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.ui.theme.SeismicLoggerTheme
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The projects screen with the real view model and database, as NavGraph shows it. */
@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    private val vm = MainViewModel(app)
    /**
     * Collects every file the screen reports as saved; the export test expects exactly one.
     */
    private val savedAs = mutableListOf<File>()
    /**
     * The channel is unlimited, so trySend never fails for lack of room. receiveAsFlow hands each
     * URI to the one collector, the screen.
     */
    private val externalZips = Channel<Uri>(Channel.UNLIMITED)

    private fun show() = rule.setContent {
        SeismicLoggerTheme { ProjectsScreen(vm, {}, {}, {}, {}, {}, { savedAs += it }, externalZips.receiveAsFlow()) }
    }

    /**
     * Reads the database directly on the IO dispatcher, bypassing the view model.
     */
    private fun projects() = runBlocking(Dispatchers.IO) { app.database.projectDao().getAllProjectsOnce() }

    /**
     * Uses onAllNodesWithText, because it returns an empty list while the text is absent instead
     * of failing the way onNodeWithText would.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the card's overflow menu, then picks an entry by its text. This relies on a single
     * "More options" node being on screen.
     */
    private fun menu(item: String) {
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun createRenameAndDeleteThroughTheDialogs() {
        show()
        // The extended button's label sits under clearAndSetSemantics.
        rule.onNodeWithText("New project", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Project name").performTextInput("Survey A")
        // A description of only spaces has to be stored as null, as the assertion below checks.
        rule.onNodeWithText("Description").performTextInput("   ")
        rule.onNodeWithText("Create").performClick()
        waitForText("0 stations · 0 records")
        rule.onNodeWithText("Survey A").assertExists()
        val project = projects().single()
        assertNull(project.description)

        // A station with a note shows in the counts once the card is drawn again.
        val stationId = runBlocking { vm.createStationAndGetId(project.id, "S1") }
        vm.addTextNote(stationId, "note")
        // addTextNote is not awaited here, so the test polls the database until one visible record
        // is counted before it renders the card again.
        rule.waitUntil(5000) { runBlocking(Dispatchers.IO) { app.database.recordDao().getVisibleRecordCountByProject(project.id) } == 1 }
        menu("Rename")
        rule.onNodeWithText("Project name").performTextClearance()
        rule.onNodeWithText("Project name").performTextInput("Survey B")
        rule.onNodeWithText("Description").performTextInput("north")
        rule.onNodeWithText("OK").performClick()
        // The count text shows "stations" and "records" literally, even for one.
        waitForText("1 stations · 1 records")
        rule.onNodeWithText("Survey B").assertExists()
        assertEquals("north", projects().single().description)

        // The first "Delete" is the menu entry. The second one, clicked next, is the confirm
        // button of the dialog that the entry opens.
        menu("Delete")
        rule.onNodeWithText("Delete").performClick()
        waitForText("No projects yet")
        assertTrue(projects().isEmpty())
    }

    @Test
    fun exportedZipIsImportedAgainThroughThePreview() {
        // Seeds one project with one station, so that the exported ZIP holds a station.
        runBlocking(Dispatchers.IO) {
            val id = app.database.projectDao().insertProject(Project(name = "Field", description = "desc"))
            vm.createStationAndGetId(id, "S1")
        }
        show()
        menu("Export")
        // The export dialog shows its save-as button only once it is ready, so the test waits for
        // the text before clicking.
        waitForText("另存为")
        rule.onNodeWithText("另存为").performClick()
        val zip = savedAs.single()
        // Checks that the saved file is a readable ZIP holding the project metadata entry.
        assertTrue(ZipFile(zip).use { z -> z.getEntry("project_info.json") != null })

        // A ZIP handed over from outside opens the same preview.
        externalZips.trySend(Uri.fromFile(zip))
        waitForText("Project:Field")
        // The preview counts what the ZIP holds: the one seeded station and no records or media.
        rule.onNodeWithText("1 stations · 0 records · 0 media files").assertExists()
        // This option is below the fold, so it is scrolled into view before the click.
        rule.onNodeWithText("另建副本").performScrollTo().performClick()
        rule.onNodeWithText("Import").performClick()
        // An import next to an existing "Field" is named "Field (2)".
        waitForText("Field (2)")
        val copy = projects().single { it.name == "Field (2)" }
        // The copy must carry the station over, not just the project row.
        assertEquals(1, runBlocking { vm.getProjectStats(copy.id).stationCount })
    }
}
