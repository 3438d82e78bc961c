/*
 * Runs MainViewModel as the screens use it, on the app's real Room database. Most calls launch
 * work and return at once, so the helpers poll. until idles the main looper, where viewModelScope
 * runs, and retries up to 3000 times with 10 ms sleeps. await turns a callback API into a value,
 * and io runs DAO calls on Dispatchers.IO. The tests share the pattern: call the view model, wait
 * for the effect, then read the rows or files directly.
 */
package com.jalvovel.logger.viewmodel

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.Looper.getMainLooper
import androidx.lifecycle.viewModelScope
import androidx.room.InvalidationTracker
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.toUiModel
import com.jalvovel.logger.gdst.GdstStatus
import com.jalvovel.logger.utils.BackupManager
import com.jalvovel.logger.utils.FileManager
import com.jalvovel.logger.utils.ProjectImporter.ImportResult
import com.jalvovel.logger.utils.ProjectImporter.ProjectPolicy
import com.jalvovel.logger.utils.ProjectImporter.StationPolicy
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** MainViewModel as the screens call it, on the app's real Room database. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    private val vm = MainViewModel(app)
    /**
     * A getter, so a database reopened by a restore is picked up on the next access.
     */
    private val db get() = app.database

    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs the main looper (viewModelScope) until [f] gives a value that is neither null nor false. */
    private fun <T : Any> until(f: () -> T?): T {
        // Up to 3000 rounds with 10 ms sleeps between them, roughly 30 s before timing out.
        repeat(3000) {
            shadowOf(getMainLooper()).idle()
            val v = f()
            // false counts as "not yet" like null, so Boolean conditions can be polled. Any other
            // value is returned, which lets callers poll for an id or a record.
            if (v != null && v != false) return v
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * The callback stores each value it receives. The first is returned once it arrives, and any
     * later values are ignored.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val box = mutableListOf<T>()
        start { box += it }
        until { box.isNotEmpty() }
        return box[0]
    }

    private fun records(sid: Long) = io { db.recordDao().getAllRecordsByStationOnce(sid) }
    private fun stations(pid: Long) = io { db.stationDao().getStationsOnce(pid) }
    private fun station(id: Long) = io { db.stationDao().getStationById(id) }
    private fun project(name: String): Long {
        vm.createProject(name, "desc")
        // createProject returns before the row exists, so this polls by name and returns the new
        // id.
        return until { io { db.projectDao().getProjectByName(name) }?.id }
    }
    private fun station(pid: Long, name: String): Long {
        vm.createStation(pid, name)
        return until { stations(pid).find { it.name == name }?.id }
    }
    /**
     * The file goes in the station's media directory, so later deletes can be checked against it.
     */
    private fun media(pid: Long, sid: Long, name: String, text: String = "data") =
        File(FileManager.getMediaDir(app, pid, sid), name).apply { writeText(text) }

    @Test
    fun projectsAndStations() {
        // Set before the project is created, so the new project's creator is Li.
        vm.setGlobalCreator("Li")
        val pid = project("P")
        assertEquals("Li", io { db.projectDao().getProjectById(pid) }!!.creator)
        vm.renameProject(pid, "P2", "d2")
        until { io { db.projectDao().getProjectById(pid) }!!.name == "P2" }

        val s1 = station(pid, "S01")
        // A second S01 is not refused; it is stored as S01(1).
        vm.createStation(pid, "S01")
        until { stations(pid).any { it.name == "S01(1)" } }
        // Numbers 8 to 10 come out padded to two digits: POS08, POS09, POS10.
        vm.batchCreateStations(pid, "POS", 8, 10, 1)
        until { stations(pid).count { it.name.startsWith("POS") } == 3 }
        assertEquals(listOf("POS08", "POS09", "POS10"), stations(pid).map { it.name }.filter { it.startsWith("POS") })
        val p7 = station(pid, "POS7")
        // The plan pads POS7 to POS07 to match the rest, and applying it reports one station
        // renamed.
        val plan = io { vm.previewStationNameAlignment(pid) }
        assertEquals("POS07", plan.single { it.id == p7 }.newName)
        assertEquals(1, io { vm.applyStationNameAlignment(plan) })
        assertEquals("POS07", station(p7)!!.name)
        // Renaming onto an existing name adds the suffix, as creating does.
        vm.updateStationName(p7, "POS08")
        until { station(p7)!!.name == "POS08(1)" }

        // Deletes: records first (their key is RESTRICT), then the files, then the row.
        val photo = media(pid, s1, "a.jpg")
        vm.takePhoto(s1, pid, "S01", photo)
        vm.addTextNote(s1, "n")
        until { records(s1).size == 2 }
        vm.permanentlyDeleteStation(s1)
        until { station(s1) == null }
        assertTrue(records(s1).isEmpty())
        assertFalse(photo.exists())

        val s2 = stations(pid).first().id
        val photo2 = media(pid, s2, "b.jpg")
        vm.takePhoto(s2, pid, "x", photo2)
        until { records(s2).isNotEmpty() }
        vm.permanentlyDeleteProject(pid)
        until { vm.message.value == "✅ 项目已永久删除" }
        assertNull(io { db.projectDao().getProjectById(pid) })
        assertTrue(stations(pid).isEmpty() && records(s2).isEmpty())
        assertFalse(photo2.exists())
    }

    @Test
    fun recordKinds() {
        val pid = project("R")
        val sid = station(pid, "S1")
        val photo = media(pid, sid, "p.jpg")
        val video = media(pid, sid, "v.mp4")
        val audio = media(pid, sid, "a.m4a")
        vm.addTextNote(sid, "note")
        vm.addScanNote(sid, "QR-1")
        vm.takePhoto(sid, pid, "S1", photo)
        vm.recordVideo(sid, pid, video)
        // The empty audio file adds no record, so six calls give five records.
        vm.recordAudio(sid, pid, media(pid, sid, "empty.m4a", ""))
        vm.recordAudio(sid, pid, audio)
        val byType = until { records(sid).takeIf { it.size == 5 } }.associateBy { it.type }
        assertEquals("note", byType["NOTE"]!!.textNote)
        // toUiModel gives the note the localized title from the resources.
        assertEquals(app.getString(R.string.record_type_note), byType["NOTE"]!!.toUiModel(app.resources).titleText)
        assertEquals("QR-1", byType["SCAN"]!!.textNote)
        assertEquals(photo.absolutePath, byType["PHOTO"]!!.filePath)
        assertEquals(video.absolutePath, byType["VIDEO"]!!.filePath)
        assertEquals(audio.absolutePath, byType["AUDIO"]!!.filePath)

        // A photo turned into a scan keeps its file until the scan record is deleted.
        vm.convertRecordToQR(byType["PHOTO"]!!.id, "QR-2")
        val scan = until { records(sid).find { it.textNote == "QR-2" } }
        until { records(sid).none { it.type == "PHOTO" } }
        assertEquals(photo.absolutePath, scan.filePath)
        assertTrue(photo.exists())
        vm.deleteRecord(scan.id)
        // The file goes only when the scan record that inherited it is deleted.
        until { !photo.exists() }

        // GPS: the fix comes from the location manager; a second save shows the first and overwrites it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // prepareGpsSave is called before the fix is simulated, so its location request is already
        // registered when the fix arrives.
        fun fix(lat: Double) = await<GpsSaveRequest?> { cb ->
            vm.prepareGpsSave(sid, cb)
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 120.0; accuracy = 4f; time = System.currentTimeMillis()
            })
        }!!
        val first = fix(30.0)
        // The first save finds no earlier position to show.
        assertNull(first.existing)
        vm.commitGpsSave(first)
        until { records(sid).any { it.type == "LOCATION" } }
        val second = fix(30.001)
        assertEquals("GPS 定位", second.existing!!.source)
        assertEquals("±4.0m", second.existing!!.accuracyText)
        // Worked: 30.001 − 30.0 = 0.001° of latitude, about 111.2 m at roughly 111.2 km per
        // degree, within 0.5 m.
        assertEquals(111.2, second.distanceMeters!!, 0.5)
        vm.commitGpsSave(second)
        // The second commit overwrites: there is still one LOCATION record, and the station takes
        // its latitude.
        until { station(sid)!!.latitude == 30.001 }
        assertEquals(30.001, records(sid).single { it.type == "LOCATION" }.latitude!!, 0.0)

        // RTK: prepared against the GPS fix, saved as one RTK_LOCATION record with its meta.
        fun rtk(lat: Double) = await<RtkSaveRequest> { cb ->
            vm.prepareRtkSave(sid, lat = lat, lon = 120.0, altitude = 12.3, stdH = 0.012, stdV = 0.02,
                fixType = "RTK_FIXED", hAccuracy = 0.01, vAccuracy = 0.02, satellites = 21, diffAge = 1.0,
                deviceName = "R1", sampleCount = 10, utcPoint = "10:00:00", utcTime = "10:00:01", onReady = cb)
        }
        // The position already saved is the GPS fix, so isRtk is false. After the RTK save, a new
        // prepare must see an RTK position.
        val r = rtk(30.002)
        assertFalse(r.existing!!.isRtk)
        assertTrue(await<Boolean> { cb ->
            vm.saveRtkLocation(r.stationId, r.lat, r.lon, r.altitude, r.stdH, r.stdV, r.fixType, r.hAccuracy,
                r.vAccuracy, r.satellites, r.diffAge, r.deviceName, r.sampleCount, r.utcPoint, r.utcTime, cb)
        })
        val saved = records(sid).single { it.type == "RTK_LOCATION" }
        // The note starts with the coordinates to nine decimals, the height to two, the fix type
        // and the standard deviation. The full values are kept as JSON in meta.
        assertTrue(saved.textNote!!.startsWith("N30.002000000, E120.000000000 · 高程 12.30m · 固定解 · STD±0.012m"))
        assertEquals(21, JSONObject(saved.meta!!).getInt("satellites"))
        assertEquals(30.002, station(sid)!!.latitude, 0.0)
        assertTrue(rtk(30.003).existing!!.isRtk)
    }

    @Test
    fun devicesAndStatusSnapshot() {
        val pid = project("D")
        val sid = station(pid, "S1")
        // The callback reports whether the serial was accepted.
        fun add(sn: String, name: String = "") = await<Boolean> { vm.addDevice(sid, sn, name, "SmartSolo IGU-16", it) }
        // "ab12" is stored as 0000AB12 (padded to eight, upper-case). Adding 0000AB12 again fails
        // as a duplicate, and a serial that is not hex fails outright.
        assertFalse(add("not-a-sn"))
        assertTrue(add("ab12"))
        assertFalse(add("0000AB12"))
        assertTrue(add("12345678", "Geo"))
        val devices = until { io { vm.getDevicesOnce(sid) }.takeIf { it.size == 2 } }
        // An empty name is filled from the model and the serial as typed, in upper case.
        assertEquals("SmartSolo IGU-16 · AB12", devices.single { it.sn == "0000AB12" }.name)
        vm.renameDevice(devices.single { it.sn == "0000AB12" }.id, "Node-1")
        val first = until { io { vm.getDevicesOnce(sid) }.find { it.name == "Node-1" } }

        val status = GdstStatus(sn = "0000AB12", model = "IGU-16", batteryPercent = 80, workState = "SAMPLING")
        // The snapshot becomes a DEVICE_STATUS record with formatStatus as its text and the
        // device's current name in meta.
        assertTrue(await<Boolean> { vm.saveDeviceSnapshot(sid, first, status, it) })
        val snap = records(sid).single { it.type == "DEVICE_STATUS" }
        assertEquals(status.formatStatus(), snap.textNote)
        assertEquals("Node-1", JSONObject(snap.meta!!).getString("deviceName"))

        // A status update refreshes the devices: the cached list is dropped and the screen takes a
        // new one. The dropped lists stop querying, so the devices stay watched by one query.
        fun watchers() = (InvalidationTracker::class.java.getDeclaredField("observerMap")
            .apply { isAccessible = true }.get(db.invalidationTracker) as Iterable<*>).count()
        // Counts the observers registered on Room's InvalidationTracker through its private map;
        // each live Flow query adds one.
        val base = watchers()
        // A screen showing the devices: returned once the list it collects has been read.
        fun screen() = mutableListOf<List<*>>().let { shown ->
            vm.viewModelScope.launch { vm.getDevices(sid).collect { shown += it } }.also { until<Boolean> { shown.any { it.isNotEmpty() } } }
        }
        // Each screen launches a collector in viewModelScope and is returned as its Job once it
        // has received a non-empty list.
        var screen = screen()
        // The new screen starts before the old one is cancelled, as when one screen replaces
        // another.
        repeat(3) {
            vm.refreshDevices(sid)
            val next = screen()
            screen.cancel()
            screen = next
        }
        // After three rounds only the last collector may still be watching: base + 1.
        until { watchers() == base + 1 }
        screen.cancel()

        vm.deleteDevice(first.id)
        until { io { vm.getDeviceById(first.id) } == null }
        // Deleting the device leaves its DEVICE_STATUS snapshot in place.
        assertEquals(1, records(sid).size)
    }

    /** A location manager before Android 12: the GPS provider needs the fine permission. */
    @Implements(LocationManager::class)
    class FineGpsLocationManager : ShadowLocationManager() {
        /**
         * Only a GPS request without the fine permission throws. Every other request goes to the
         * stock shadow, so network updates with the coarse permission still work.
         */
        @Implementation
        override fun requestLocationUpdates(provider: String, minTimeMs: Long, minDistanceM: Float, listener: LocationListener, looper: Looper?) {
            if (provider == LocationManager.GPS_PROVIDER && RuntimeEnvironment.getApplication()
                    .checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("\"gps\" location provider requires ACCESS_FINE_LOCATION permission.")
            }
            super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, looper)
        }
    }

    @Test
    @Config(shadows = [FineGpsLocationManager::class])
    fun coarseLocationOnlyKeepsGivingNetworkFixes() {
        val sid = station(project("L"), "S1")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Run twice. The second prepare must still return a network fix (latitude 31.0), not only
        // the first.
        repeat(2) { i ->
            val fix = await<GpsSaveRequest?> { cb ->
                vm.prepareGpsSave(sid, cb)
                shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
                    latitude = 30.0 + i; longitude = 120.0; accuracy = 30f; time = System.currentTimeMillis()
                })
            }
            assertEquals(30.0 + i, fix?.lat)
        }
    }

    @Test
    fun exportAndImport() {
        val pid = project("E")
        val a = station(pid, "A1")
        val b = station(pid, "A2")
        val photo = media(pid, a, "p.jpg", "jpeg")
        vm.takePhoto(a, pid, "A1", photo)
        vm.addTextNote(b, "hello")
        assertTrue(await<Boolean> { vm.addDevice(a, "ab12", "", "", it) })
        until { records(a).size + records(b).size == 2 }

        // The export's zip comes back through onResult, and a null would fail at the '!!'.
        val zip = await<File?> { vm.exportProject(pid, "E", "desc", "Li", onResult = it) }!!
        val uri = Uri.fromFile(zip)
        assertEquals(listOf("A1", "A2"), io { vm.projectImporter.scanZipInfo(uri) }!!.stationNames.sorted())

        // Merging the export back into its own project adds no records, and stations, records and
        // devices are not duplicated.
        val same = await<ImportResult> { vm.importProject(uri, ProjectPolicy.MERGE_EXISTING, StationPolicy.MERGE, it) }
        assertTrue(same.success && same.isMergedIntoExistingProject)
        assertEquals(0, same.addedRecords)
        assertEquals(2, stations(pid).size)
        assertEquals(1, records(a).size)
        assertEquals(1, io { vm.getDevicesOnce(a) }.size)

        // A copy is made as project "E (2)". Its photo is a new file with the same contents, and
        // the device and note come with it.
        val copy = await<ImportResult> { vm.importProject(uri, ProjectPolicy.CREATE_COPY, StationPolicy.MERGE, it) }
        assertTrue(copy.success)
        val cid = io { db.projectDao().getProjectByName("E (2)") }!!.id
        val ca = stations(cid).single { it.name == "A1" }.id
        val copied = records(ca).single()
        assertEquals("PHOTO", copied.type)
        assertEquals("jpeg", File(copied.filePath!!).readText())
        assertTrue(copied.filePath != photo.absolutePath)
        assertEquals("hello", records(stations(cid).single { it.name == "A2" }.id).single().textNote)
        assertEquals("0000AB12", io { vm.getDevicesOnce(ca) }.single().sn)

        // A one-station export, imported into another project.
        val one = await<File?> { vm.exportProject(pid, "E_A2", null, null, onResult = it, stationIds = listOf(b)) }!!
        // The one-station zip holds only A2, and importing it into another project creates just
        // that station.
        val other = project("O")
        assertTrue(await<ImportResult> { vm.importStation(Uri.fromFile(one), other, it) }.success)
        assertEquals(listOf("A2"), stations(other).map { it.name })
    }

    @Test
    fun coordinateCsv() {
        val pid = project("C")
        val a = station(pid, "POS01")
        val b = station(pid, "POS02")
        // Rows from 0: POS01 matches; "pos 2" matches POS02 loosely; POS09 has no station; POS01
        // with "bad" is invalid.
        val csv = "name,lat,lon\nPOS01,30.1,120.1\npos 2,30.2,120.2\nPOS09,1,1\nPOS01,bad,x\n"
        val table = io { vm.parseCoordinateCsv("c.csv", csv.toByteArray()) }
        val plan = io { vm.buildCoordinateImportPlan(pid, table, 0, 1, 2, "LOCATION", true) }
        assertEquals(listOf(a, b), plan.entries.map { it.stationId })
        assertEquals(listOf("POS09"), plan.unmatched)
        assertEquals(listOf(3), plan.invalidRows)
        // Applying writes both LOCATION records and reports 2. It also sets the stations' own
        // coordinates.
        assertEquals(2, io { vm.applyCoordinateImport(plan) })
        assertEquals(30.1, records(a).single { it.type == "LOCATION" }.latitude!!, 0.0)
        assertEquals(120.1, stations(pid).single { it.id == a }.longitude, 0.0)

        // Row 3 cannot be parsed, so no record is built. Row 1 becomes an RTK_LOCATION record
        // beside station b's earlier LOCATION, and the station takes row 1's coordinates.
        assertNull(io { vm.buildSingleCoordinateRecord(b, table, 3, 1, 2, "LOCATION") })
        val one = io { vm.buildSingleCoordinateRecord(b, table, 1, 1, 2, "RTK_LOCATION") }!!
        assertTrue(io { vm.applySingleCoordinateRecord(one) } > 0)
        assertEquals(setOf("LOCATION", "RTK_LOCATION"), records(b).map { it.type }.toSet())
        assertEquals(30.2, stations(pid).single { it.id == b }.latitude, 0.0)
    }

    @Test
    fun audioToTextIsStoredInTheAudioRecord() {
        val pid = project("T")
        val sid = station(pid, "S1")
        val wav = File(app.cacheDir, "speech.wav")
        val audio = File(FileManager.getMediaDir(app, pid, sid), "AUD_1.m4a")
        // Needs espeak-ng and ffmpeg on the PATH, as in the service test.
        for (command in listOf(listOf("espeak-ng", "-v", "en-us", "-w", wav.path, "one two three four five six."),
                listOf("ffmpeg", "-y", "-loglevel", "error", "-i", wav.path, audio.path))) {
            assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
        }
        vm.recordAudio(sid, pid, audio)
        val rec = until { records(sid).singleOrNull() }
        val server = ProcessBuilder("python3", "stubs/asr_server.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            System.setProperty("aliyun.asr.url", server.inputStream.bufferedReader().readLine())
            // The two callback values are packed into one pair so await can return them together.
            val (ok, text) = await<Pair<Boolean, String?>> { cb -> vm.convertAudioToText(rec.id) { s, t -> cb(s to t) } }
            assertTrue(text, ok)
            assertTrue(text, "two" in text!!.split(" "))
            assertEquals(text, records(sid).single().textNote)
        } finally {
            server.destroy()
            // The property is set back to a fixed local address, so later code does not keep the
            // stopped stub's URL.
            System.setProperty("aliyun.asr.url", "http://127.0.0.1:9/")
        }
    }

    @Test
    fun backupThenRestoreIntoChangedDatabase() {
        project("Before")
        // The document the user picks for the backup, as a content Uri.
        val out = File(app.cacheDir, "backup.zip")
        val uri = Uri.parse("content://documents/backup.zip")
        // The content Uri is backed by a file; each open gets a fresh stream, so the restore reads
        // what the backup wrote.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(out) }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(out) }
        assertTrue(io { BackupManager.backupToUri(app, uri) }.success)
        project("After")
        assertTrue(io { BackupManager.restoreFromUri(app, uri) }.success)
        // The restore replaces the whole database: After, made after the backup, is gone.
        assertNull(io { db.projectDao().getProjectByName("After") })
        // The view model works on the reopened database.
        station(project("Again"), "S")
        // Creating a project and a station after the restore works, and Before is back.
        assertTrue(io { db.projectDao().getProjectByName("Before") } != null)
    }
}
