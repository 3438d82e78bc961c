/*
 * Tests the speech-to-text client against local servers selected with the aliyun.asr.url system
 * property. One test makes spoken digits with espeak-ng, encodes them to m4a with ffmpeg, and
 * sends them to a Python stub server. The other answers from an in-process HttpServer to check how
 * replies are parsed and when null is returned. Both need espeak-ng, ffmpeg and python3 on the
 * PATH.
 */
package com.jalvovel.logger.utils

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AliyunASRServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    /** Spoken digits in an m4a, as the recorder leaves them; the space in the name must survive the FFmpeg command. */
    private fun spokenDigits(): File {
        val wav = File(tmp.root, "speech.wav")
        val m4a = File(tmp.root, "AUD 1.m4a")
        for (command in listOf(
            listOf("espeak-ng", "-v", "en-us", "-w", wav.path, "one two three four five six. one two three four five six."),
            listOf("ffmpeg", "-y", "-loglevel", "error", "-i", wav.path, m4a.path))) {
            // A non-zero exit fails the test here, not later as a missing or empty file.
            assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
        }
        return m4a
    }

    @Test
    fun recordedSpeechComesBackAsTheWordsTheServerRecognised() {
        // The stub's first line on stdout is the URL the client is pointed at. It is read before
        // any request, and its stderr is shown in the test output.
        val server = ProcessBuilder("python3", "stubs/asr_server.py", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try {
            System.setProperty("aliyun.asr.url", server.inputStream.bufferedReader().readLine())
            val text = runBlocking { AliyunASRService().transcribeFile(spokenDigits()) }
            val words = text.orEmpty().split(" ")
            // Only three of the six words have to come back, which leaves room for recognition
            // errors.
            assertTrue("recognised: $text", listOf("one", "two", "three", "four", "five", "six").count { it in words } >= 3)
            // No WAV named after the input with a _temp suffix may be left behind.
            assertFalse(File(tmp.root, "AUD 1_temp.wav").exists())
        } finally {
            server.destroy()
        }
    }

    @Test
    fun aStringArrayIsReadWhileABadReplyOrADownServerGivesNull() {
        // The handler reads reply on every request, so setting it just before each transcribe
        // picks the next answer.
        var reply = 200 to ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = reply.second.toByteArray()
            exchange.sendResponseHeaders(reply.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("aliyun.asr.url", "http://127.0.0.1:${server.address.port}/")
        val audio = spokenDigits()
        fun transcribe(code: Int, body: String) = runBlocking { reply = code to body; AliyunASRService().transcribeFile(audio) }
        // The first string of the content array comes back as the text.
        assertEquals("一二三", transcribe(200, """{"output":{"choices":[{"message":{"content":["一二三"]}}]}}"""))
        // A non-200 status gives null, as does a 200 with a body that is not JSON. After
        // server.stop, the failed connection also gives null.
        assertNull(transcribe(400, """{"code":"InvalidParameter","message":"bad"}"""))
        assertNull(transcribe(200, "<html>"))
        server.stop(0)
        assertNull(transcribe(200, ""))
    }
}
