/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit-*), which no registry serves any more.
 * Only the members the app calls: FFmpegKit.execute runs the system's `ffmpeg` (Debian's package)
 * with the same arguments, split as ffmpeg-kit splits them (double quotes keep a path with
 * spaces in one argument), and waits for it to exit.
 */
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    companion object {
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == 0
    }
}

/** returnCode is null when ffmpeg could not be run; failStackTrace then holds the exception, else ffmpeg's log on failure. */
class FFmpegSession(val returnCode: ReturnCode?, val failStackTrace: String?)

object FFmpegKit {
    fun execute(command: String): FFmpegSession = try {
        val arguments = Regex("\"[^\"]*\"|\\S+").findAll(command).map { it.value.removeSurrounding("\"") }.toList()
        val process = ProcessBuilder(listOf("ffmpeg") + arguments).redirectErrorStream(true).start()
        val log = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        FFmpegSession(ReturnCode(code), if (code == 0) null else log)
    } catch (e: Exception) {
        FFmpegSession(null, e.stackTraceToString())
    }
}
