/*
 * Drives the capture screen under Robolectric against the real database and MainViewModel, while
 * the test stands in for the camera, recorder, GPS, pickers and QR scanner. Each test instance
 * inserts a project and a station, then mounts Route, which collects the view model's flows and
 * passes them to CaptureScreen. The tests click through the UI and read results straight from Room
 * with the io helpers. View model coroutines resume on the main looper, so waitFor idles that
 * looper before each check. answer must follow a click that started an activity for result,
 * because it consumes the next started intent.
 */
package com.jalvovel.logger.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.ui.components.cameraView
import com.jalvovel.logger.ui.components.qrFrame
import com.jalvovel.logger.utils.FileManager
import com.jalvovel.logger.viewmodel.MainViewModel
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** CaptureScreen as NavGraph's CapturePageRoute shows it, with the real MainViewModel; the test answers the camera and the pickers. */
@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    /**
     * Gives a ComponentActivity to host setContent and to serve as the shadowed activity that
     * receives started intents.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    /**
     * Built on the real application, so it shares app.database with the test's direct DAO calls.
     */
    private val vm = MainViewModel(app)
    /**
     * Runs while the test instance is being built; sid below reads pid, so these two initializers
     * must stay in this order.
     */
    private val pid = io { app.database.projectDao().insertProject(Project(name = "P", description = null)) }
    private val sid = io { app.database.stationDao().insertStation(Station(projectId = pid, name = "S1")) }
    /**
     * A getter, so it is recomputed on each use; answer and the audio step write files here, where
     * the screen looks for this station's media.
     */
    private val media get() = FileManager.getMediaDir(app, pid, sid)

    /**
     * The cache field is static, which is why get(null) reads it without an instance.
     */
    init { // FileProvider caches the files dir of the first test that used it; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Blocks the test thread on the IO dispatcher until the suspending DAO call returns.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }
    private fun records() = io { app.database.recordDao().getAllRecordsByStationOnce(sid) }
    /**
     * The !! makes a missing station fail the test at once.
     */
    private fun station() = io { app.database.stationDao().getStationById(sid) }!!
    private fun s(id: Int) = app.getString(id)
    /**
     * Polls the semantics tree for up to 10 s; substring lets callers match a fragment, such as an
     * emoji inside a longer row text.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for the database; the view model's coroutines resume on the main looper, which only idling runs. */
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); check() }

    /** As NavGraph's CapturePageRoute. */
    @Composable
    private fun Route() {
        // Each flow starts from an empty list, so the first composition has no stations and draws
        // nothing.
        val stations by vm.getStations(pid).collectAsState(initial = emptyList())
        val records by vm.getRecords(sid).collectAsState(initial = emptyList())
        val allRecords by vm.getAllRecords(sid).collectAsState(initial = emptyList())
        val devices by vm.getDevices(sid).collectAsState(initial = emptyList())
        // CaptureScreen is composed only after the stations flow contains sid, so waiting for the
        // empty-records text also waits for that flow.
        stations.find { it.id == sid }?.let { station ->
            CaptureScreen(station.name, station.instrumentType, records, allRecords, pid, station.id, devices, {}, {}, {}, {}, {}, {},
                { vm.updateStationName(sid, it) }, {}, {}, vm, {})
        }
    }

    /** Answers the camera / picker the screen started; [write] fills the file the camera was given. */
    private fun answer(write: (File) -> Unit = {}, data: Intent = Intent()) = rule.runOnIdle {
        // Throws if no activity was started, so a click that launched nothing fails here.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Only camera intents carry EXTRA_OUTPUT. The file name is the part after the last slash,
        // e.g. a segment "x/IMG_1.jpg" becomes IMG_1.jpg inside media. Pickers skip the write.
        started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)?.let { write(File(media, it.lastPathSegment!!.substringAfterLast('/'))) }
        // Delivers RESULT_OK with data to the launcher that started the intent.
        shadowOf(rule.activity).receiveResult(started, Activity.RESULT_OK, data)
    }

    /**
     * Matches the clickable, text-less nodes inside the scrolling list, which are the per-record
     * menu buttons.
     */
    private val recordMenus = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and hasAnyAncestor(hasScrollAction())
    /**
     * Takes the first match; each test opens a record menu only while one record exists.
     */
    private fun recordMenu() = rule.onAllNodes(recordMenus)[0]
    /**
     * The top-bar menu button is clickable, has no text and no content description, and sits
     * outside any scrollable list.
     */
    private fun topMenu() = rule.onAllNodes(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and !hasAnyAncestor(hasScrollAction()))[0]

    /**
     * Walks one station through photo, QR decoding, renaming, delete, note, audio and video, with
     * one record at a time until the last three.
     */
    @Test
    fun eachActionAddsItsRecord_photoQrBecomesScan_namesTheStation_delete() {
        // Granting camera, microphone and fine location up front means no runtime permission
        // prompt interrupts the clicks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        rule.setContent { Route() }
        // The empty-records text shows that Route has composed with the station.
        waitText(s(R.string.capture_no_records))

        // photo holding a QR code → PHOTO record; its menu reads the code → SCAN record; its text names the station
        rule.onNodeWithText(s(R.string.record_type_photo)).performClick()
        // A 240×240 bit matrix in which qr[x, y] is true for a dark module.
        val qr = QRCodeWriter().encode("SN:QR-42", BarcodeFormat.QR_CODE, 240, 240)
        // Paints dark modules black and the rest white, then writes the result as a PNG into the
        // file the camera was given.
        answer({ f -> ImageIO.write(BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 240) for (y in 0 until 240) setRGB(x, y, if (qr[x, y]) 0 else 0xFFFFFF)
        }, "png", f) })
        // singleOrNull also checks that exactly one record exists.
        waitFor { records().singleOrNull()?.type == "PHOTO" }
        // The menu button appears only after the list recomposes with the new record.
        waitFor { rule.onAllNodes(recordMenus).fetchSemanticsNodes().isNotEmpty() }
        recordMenu().performClick()
        rule.onNodeWithText("识别图片二维码").performClick()
        waitText("SN:QR-42")
        // The same single record changed type; no second record was added.
        assertEquals("SCAN", records().single().type)
        recordMenu().performClick()
        // This action goes through the vm.updateStationName lambda that Route passes to
        // CaptureScreen.
        rule.onNodeWithText("设为工点名").performClick()
        waitFor { station().name == "SN:QR-42" }

        // delete asks first
        recordMenu().performClick()
        rule.onNodeWithText("删除").performClick()
        // The confirmation is a platform AlertDialog rather than a Compose node, so it is clicked
        // through ShadowAlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitText(s(R.string.capture_no_records))
        assertEquals(emptyList<Record>(), records())

        // text note
        rule.onNodeWithText(s(R.string.capture_add_note)).performClick()
        // Types into the first editable field, the note dialog's input.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))[0].performTextInput("井口朝北")
        rule.onNodeWithText(s(R.string.confirm)).performClick()
        waitText("井口朝北")

        // audio: tap to start, the recorder writes its file, tap to stop
        val format = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        // The recorder names its file from the clock, in whole seconds, using this same pattern.
        val t0 = System.currentTimeMillis()
        rule.onNodeWithText(s(R.string.audio_start)).performClick()
        waitText(s(R.string.audio_stop), substring = true)
        (t0 / 1000..System.currentTimeMillis() / 1000).forEach { File(media, "AUD_${format.format(Date(it * 1000))}.m4a").writeText("audio") }
        rule.onNode(hasText(s(R.string.audio_stop), substring = true)).performClick()
        // The microphone emoji marks the audio record's row once recording stops.
        waitText("🎙", substring = true)

        // video
        rule.onNodeWithText(s(R.string.capture_video)).performClick()
        // The video capture gets its output file filled the same way as the photo.
        answer({ it.writeText("video") })
        waitFor { records().any { it.type == "VIDEO" } }
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(0) // the list keeps its place when a record comes in above it
        waitText("🎥", substring = true)
        // Sorted, so insertion order does not matter; the photo and scan record were deleted
        // earlier.
        assertEquals(listOf("AUDIO", "NOTE", "VIDEO"), records().map { it.type }.sorted())
    }

    /**
     * Checks that a second GPS fix needs confirmation before it replaces the station's location,
     * and that one chosen CSV row sets the coordinate.
     */
    @Test
    fun gpsOverAnExistingLocationAsksFirst_csvRowSetsTheCoordinate() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        // With the provider enabled, location requests reach the shadow LocationManager, which
        // simulateLocation feeds.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        rule.setContent { Route() }
        waitText(s(R.string.capture_no_records))
        // Presses the location button, matched by its content description, and then feeds a fresh
        // fix at longitude 120 with 4 m accuracy.
        fun locate(lat: Double) {
            rule.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(s(R.string.record_type_location))))[0].performClick()
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 120.0; accuracy = 4f; time = System.currentTimeMillis()
            })
        }
        // first fix: saved at once
        locate(30.0)
        waitFor { station().latitude == 30.0 }
        // The first fix updates the station and also adds a LOCATION record.
        waitFor { records().any { it.type == "LOCATION" } }
        // second fix: the overwrite dialog first
        locate(30.001)
        waitText(s(R.string.overwrite_title))
        // While the dialog is open the station still holds 30.0; the delta of 0.0 demands an exact
        // match.
        assertEquals(30.0, station().latitude, 0.0)
        rule.onNodeWithText(s(R.string.overwrite_confirm)).performClick()
        waitFor { station().latitude == 30.001 }

        // a CSV row: columns picked, row 2 chosen, it becomes the station's coordinate
        val csv = File(app.cacheDir, "c.csv").apply { writeText("name,lat,lon\nA,31.5,121.5\nB,32.25,122.75\n") }
        topMenu().performClick()
        rule.onNodeWithText(s(R.string.coord_import_single_menu)).performClick()
        // The picker result carries the CSV's file Uri as its data.
        answer(data = Intent().setData(Uri.fromFile(csv)))
        waitText(s(R.string.coord_import_mapping_title))
        // Accepts the column mapping as the screen proposes it.
        rule.onNodeWithText(s(R.string.coord_import_next)).performClick()
        waitText("经度 122.75", substring = true)
        // Of the selectable rows, index 1 is the second, row B.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected))[1].performClick()
        rule.onNodeWithText(s(R.string.coord_import_confirm)).performClick()
        waitFor { station().latitude == 32.25 }
        // Latitude and longitude both come from the same row B.
        assertEquals(122.75, station().longitude, 0.0)
    }

    /**
     * The body runs inside withAsrServer. The test checks the tap navigation first and then batch
     * transcription.
     */
    @Test
    fun tappingAnAudioRecordLeadsToItsTranscription_batchTranscriptionStoresTheText(): Unit = withAsrServer {
        val audio = File(media, "AUD_1.m4a").also { writeSpokenDigits(it) }
        // Inserted directly; the returned id is what the navigation target must carry.
        val id = io { app.database.recordDao().insertRecord(Record(stationId = sid, type = "AUDIO", filePath = audio.path, textNote = null, latitude = null, longitude = null)) }
        rule.setContent { Route() }
        waitText("🎙", substring = true)
        rule.onNode(hasText("🎙", substring = true)).performClick()
        // Route has no navigation, so the tap is observed through the view model's
        // navigationTarget value.
        assertEquals(MainViewModel.NavigationTarget.AudioToText(id), vm.navigationTarget.value)

        topMenu().performClick()
        rule.onNodeWithText(s(R.string.capture_batch_transcribe)).performClick()
        // Gets a 60 s limit instead of 10 s and idles the looper until the record's textNote is
        // filled.
        rule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); records().single().textNote != null }
        assertDigits(records().single().textNote)
    }

    @Test
    @Config(instrumentedPackages = ["com.jalvovel.logger.viewmodel"]) // its clock is Robolectric's: it stands still unless the looper waits
    fun scanButtonReachableOnTheDefaultScreen_twoChosenCodesBecomeTwoScanRecords() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        rule.setContent { Route() }
        waitText(s(R.string.capture_no_records))
        // performScrollTo shows that the scan button can be reached by scrolling the default
        // layout.
        rule.onNodeWithText(s(R.string.record_scan_qr)).performScrollTo().performClick()
        waitText(s(R.string.scan_scanning))
        // Finds the camera view in the window; the !! fails the test if none exists or if it has
        // no open camera.
        val device = cameraView(rule.activity.window.decorView)!!.camera!!
        // Feeds three preview frames for each code, sized to the camera's preview size.
        listOf("NODE-4F21", "NODE-4F22").forEach { code -> repeat(3) { shadowOf(device).invokePreviewCallback(qrFrame(code, device.parameters.previewSize)) } }
        rule.onNodeWithText("NODE-4F21").performClick()
        rule.onNodeWithText("NODE-4F22").performClick()
        rule.onNodeWithText(s(R.string.scan_done)).performClick()
        // Choosing both codes and pressing done yields one record per code.
        waitFor { records().size == 2 }
        assertEquals(setOf("NODE-4F21", "NODE-4F22"), records().filter { it.type == "SCAN" }.map { it.textNote }.toSet())
    }
}
