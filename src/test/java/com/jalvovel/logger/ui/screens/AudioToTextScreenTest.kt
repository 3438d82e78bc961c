/*
 * Runs speech recognition end to end. Spoken digits are made into an m4a with espeak-ng and
 * ffmpeg, and a local ASR server script runs as a child process. An AUDIO record pointing at the
 * file is put in the database before AudioToTextScreen opens. The test waits for the saved
 * message, then checks the record's stored note.
 */
package com.jalvovel.logger.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Record
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Spoken digits (espeak-ng) as an m4a (ffmpeg), as the recorder leaves them. */
internal fun writeSpokenDigits(m4a: File) {
    val wav = File.createTempFile("speech", ".wav")
    for (command in listOf(
        listOf("espeak-ng", "-v", "en-us", "-w", wav.path, "one two three four five six. one two three four five six."),
        listOf("ffmpeg", "-y", "-loglevel", "error", "-i", wav.path, m4a.path))) {
        // Each tool must exit with 0, so both must be on the PATH.
        assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
    }
    wav.delete()
}

/** Runs block with the stand-in speech service started and AliyunASRService pointed at it. */
internal fun <T> withAsrServer(block: () -> T): T {
    val server = ProcessBuilder("python3", "stubs/asr_server.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
    try {
        // readLine blocks until the script prints its first line, which becomes the aliyun.asr.url
        // system property.
        System.setProperty("aliyun.asr.url", server.inputStream.bufferedReader().readLine())
        return block()
    } finally {
        // The server process is destroyed even when block throws.
        server.destroy()
    }
}

/**
 * Passes when at least three of the six digit words appear as space-separated tokens; a null text
 * counts as empty and fails.
 */
internal fun assertDigits(text: String?) =
    assertTrue("recognised: $text", listOf("one", "two", "three", "four", "five", "six").count { it in text.orEmpty().split(" ") } >= 3)

@RunWith(RobolectricTestRunner::class)
class AudioToTextScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun openingAnAudioRecordTranscribesItAndStoresTheText(): Unit = withAsrServer {
        val app = ApplicationProvider.getApplicationContext<SeismicApp>()
        val audio = File(app.filesDir, "AUD_1.m4a").also { writeSpokenDigits(it) }
        // The inserts run on Dispatchers.IO and return the record id the screen is opened with.
        val recordId = runBlocking(Dispatchers.IO) {
            val projectId = app.database.projectDao().insertProject(Project(name = "P", description = null))
            val stationId = app.database.stationDao().insertStation(Station(projectId = projectId, name = "S1"))
            app.database.recordDao().insertRecord(Record(stationId = stationId, type = "AUDIO", filePath = audio.path, textNote = null, latitude = null, longitude = null))
        }
        val viewModel = MainViewModel(app)
        rule.setContent { AudioToTextScreen(recordId, viewModel, onBack = {}) }

        // Polls for up to 60 seconds until the saved message shows.
        rule.waitUntil(60_000) { rule.onAllNodesWithText(app.getString(R.string.asr_result_saved)).fetchSemanticsNodes().isNotEmpty() }
        assertDigits(runBlocking(Dispatchers.IO) { app.database.recordDao().getRecordById(recordId) }?.textNote)
        // single() fails unless exactly one re-recognize control is shown.
        rule.onAllNodesWithText(app.getString(R.string.asr_re_recognize)).fetchSemanticsNodes().single()
    }
}
