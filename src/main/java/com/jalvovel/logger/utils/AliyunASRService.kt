/*
 * Sends a recorded audio file to a cloud speech-recognition endpoint and returns the recognized
 * text. transcribeFile runs on the IO dispatcher and calls convertToWav to produce a 16 kHz mono
 * 16-bit WAV with FFmpeg. It then reads and deletes that temporary file and Base64-encodes it into
 * a data URI inside a chat-style JSON request. The request is posted with the one OkHttp client
 * held by the instance, and parseQwenResponse pulls the text out of the reply. Conversion
 * failures, bad HTTP statuses, error JSON, unknown reply shapes and exceptions are logged and
 * returned as null instead of thrown.
 */
package com.jalvovel.logger.utils

import android.util.Base64
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import com.jalvovel.logger.BuildConfig
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 阿里云通义千问ASR语音识别服务（qwen3-asr-flash）
 *
 * 功能:
 * - 将录好的音频文件上传到阿里云进行语音识别
 * - 返回识别后的文字
 *
 * 技术栈:
 * - qwen3-asr-flash 模型
 * - OkHttp 作为 HTTP 客户端
 * - Base64 编码上传音频
 * - JSON 格式请求/响应
 * - FFmpeg 音频格式转换（转为 16kHz 单声道 16bit PCM WAV）
 */
class AliyunASRService {

    /**
     * The key comes from build config and is sent as a bearer token on each request.
     */
    companion object {
        private const val TAG = "AliyunASR"
        private const val API_KEY = BuildConfig.ALIYUN_ASR_KEY
        private const val BASE_URL = "https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation"
        // 服务地址设置：系统属性 aliyun.asr.url（如本机的 stubs/asr_server.py），未设置时用 BASE_URL
        private const val BASE_URL_PROPERTY = "aliyun.asr.url"

        // 超时设置
        private const val CONNECT_TIMEOUT = 30L  // 连接超时 30秒
        /**
         * The 120-second read and write limits bound both the upload of the whole Base64 body and
         * the wait for the reply. A call that exceeds them throws, and transcribeFile then returns
         * null.
         */
        private const val READ_TIMEOUT = 120L    // 读取超时 120秒
        private const val WRITE_TIMEOUT = 120L   // 写入超时 120秒
    }

    // OkHttp 客户端
    private val client = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .build()

    /**
     * 将录音文件转换为 WAV 格式
     *
     * 使用 FFmpeg 转为 16kHz、单声道、16bit PCM，输出到同目录下的 "<原名>_temp.wav"
     *
     * @param inputFile 输入文件
     * @return 转换后的 WAV 文件，失败返回null
     */
    private fun convertToWav(inputFile: File): File? {
        return try {
            // The output is written next to the input, so the input's directory must be writable.
            // For example, rec.m4a becomes rec_temp.wav in the same folder.
            val outputFile = File(inputFile.parent, inputFile.nameWithoutExtension + "_temp.wav")
            // A leftover file from an earlier run is removed first; the -y flag below would also
            // let FFmpeg overwrite it.
            if (outputFile.exists()) {
                outputFile.delete()
            }

            // -ar 16000 sets 16 kHz, -ac 1 sets mono and pcm_s16le sets 16-bit little-endian
            // samples. Both paths are double-quoted so that spaces in them survive FFmpeg's
            // argument splitting.
            val command = "-y -i \"${inputFile.absolutePath}\" -ar 16000 -ac 1 -c:a pcm_s16le \"${outputFile.absolutePath}\""
            Log.d(TAG, "【FFmpeg】执行转换命令: $command")

            // FFmpegKit.execute is synchronous and blocks the calling thread until conversion
            // ends; transcribeFile calls it on Dispatchers.IO.
            val session: FFmpegSession = FFmpegKit.execute(command)
            val returnCode = session.returnCode
            if (ReturnCode.isSuccess(returnCode)) {
                Log.d(TAG, "【FFmpeg】✅ 转换成功")
                outputFile
            } else {
                Log.e(TAG, "【FFmpeg】❌ 转换失败: ${session.failStackTrace}")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "【FFmpeg】❌ 转换异常: ${e.message}", e)
            null
        }
    }

    /**
     * 将音频录音文件转换为文字
     *
     * 使用阿里云通义千问语音识别模型 qwen3-asr-flash
     *
     * @param audioFile 录音文件
     * @return 识别后的文字，失败返回null
     */
    suspend fun transcribeFile(audioFile: File): String? = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "【阿里云ASR】开始文件转录: ${audioFile.name}")
            Log.d(TAG, "【阿里云ASR】文件大小: ${audioFile.length()} bytes")

            // 将音频文件转换为WAV格式
            val wavFile = convertToWav(audioFile)
            // The exists check also catches a success code that left no output file behind.
            if (wavFile == null || !wavFile.exists()) {
                Log.e(TAG, "【阿里云ASR】❌ 音频格式转换失败")
                return@withContext null
            }

            Log.d(TAG, "【阿里云ASR】✅ 音频已转换为WAV: ${wavFile.name}, 大小: ${wavFile.length()} bytes")

            // 读取文件内容并转换为 Base64，随后删除临时 WAV
            val wavBytes = wavFile.readBytes()
            // The temporary WAV is deleted right after reading and before the upload, so it does
            // not linger if the request later fails. The original audio file is kept.
            wavFile.delete()
            // NO_WRAP omits line breaks, so the data URI is one continuous Base64 string.
            val audioBase64 = Base64.encodeToString(wavBytes, Base64.NO_WRAP)

            Log.d(TAG, "【阿里云ASR】文件已转换为Base64，长度: ${audioBase64.length}")

            // 创建 JSON 请求体
            val json = JSONObject().apply {
                // The body is shaped as input.messages[0].content[0].audio: a single user message
                // that carries the audio as a data URI.
                put("model", "qwen3-asr-flash")

                val input = JSONObject().apply {
                    val messages = JSONArray().apply {
                        put(JSONObject().apply {
                            put("role", "user")
                            val content = JSONArray().apply {
                                put(JSONObject().apply {
                                    // 使用 data URI 格式：data:audio/wav;base64,<base64>
                                    val audioDataUri = "data:audio/wav;base64,$audioBase64"
                                    put("audio", audioDataUri)
                                })
                            }
                            put("content", content)
                        })
                    }
                    put("messages", messages)
                }
                put("input", input)

                // 可选参数
                val parameters = JSONObject().apply {
                    // ASR options
                    val asrOptions = JSONObject().apply {
                        // enable_itn set to false asks for text without inverse text
                        // normalization, so spoken numbers are not rewritten as digits.
                        put("enable_itn", false)
                    }
                    put("asr_options", asrOptions)
                }
                put("parameters", parameters)
            }

            // 创建请求
            val requestBody = RequestBody.create(
                "application/json".toMediaType(),
                json.toString()
            )

            // The URL is resolved on every request from the system property, falling back to
            // BASE_URL. Setting the property therefore takes effect on the next call.
            val request = Request.Builder()
                .url(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .post(requestBody)
                .addHeader("Authorization", "Bearer $API_KEY")
                .addHeader("Content-Type", "application/json")
                .build()

            Log.d(TAG, "【阿里云ASR】发送请求...")

            // 执行请求
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // On a non-2xx status the error body is logged and null is returned. The use
                    // block closes the response on both this path and the success path.
                    val errorBody = response.body?.string()
                    Log.e(TAG, "【阿里云ASR】❌ 请求失败: ${response.code} - $errorBody")
                    return@withContext null
                }

                // string() consumes the body stream, so the body is read exactly once and kept in
                // this variable.
                val responseBody = response.body?.string()
                Log.d(TAG, "【阿里云ASR】收到响应: $responseBody")

                // 解析响应
                return@withContext if (responseBody != null) {
                    parseQwenResponse(responseBody)
                } else {
                    Log.e(TAG, "【阿里云ASR】❌ 响应体为空")
                    null
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "【阿里云ASR】❌ 转录异常: ${e.message}", e)
            null
        }
    }

    /**
     * 解析通义千问API响应
     *
     * 成功：识别文本位于 output.choices[0].message.content，
     * content 可以是字符串、对象数组 [{"text": "..."}] 或字符串数组 ["..."]
     *
     * 错误：
     * {
     *   "code": "...",
     *   "message": "..."
     * }
     */
    private fun parseQwenResponse(responseJson: String): String? {
        return try {
            val json = JSONObject(responseJson)

            // 检查错误
            if (json.has("code")) {
                // Any reply with a top-level code key is treated as an error, whatever that key's
                // value is.
                val code = json.getString("code")
                val message = json.optString("message", "未知错误")
                Log.e(TAG, "【阿里云ASR】❌ API错误: code=$code, message=$message")
                return null
            }

            // 解析识别文本
            val output = json.optJSONObject("output")
            if (output != null) {
                // 从 choices 中提取识别结果
                val choices = output.optJSONArray("choices")
                // Only the first choice is used; any further choices are ignored.
                if (choices != null && choices.length() > 0) {
                    val firstChoice = choices.getJSONObject(0)
                    val message = firstChoice.optJSONObject("message")
                    if (message != null) {
                        // 解析 content：可能是字符串，也可能是对象数组
                        val content = message.opt("content")

                        // 情况1：content 是字符串
                        if (content is String && content.isNotEmpty()) {
                            Log.d(TAG, "【阿里云ASR】✅ 识别成功（字符串），文本长度: ${content.length}")
                            return content
                        }

                        // 情况2：content 是对象数组 [{"text": "..."}]
                        if (content is JSONArray && content.length() > 0) {
                            // optJSONObject gives null when the first item is not an object, which
                            // lets the string-array check below run instead.
                            val firstContent = content.optJSONObject(0)
                            if (firstContent != null && firstContent.has("text")) {
                                val text = firstContent.getString("text")
                                // An empty text falls through to the string-array check and then
                                // to the warning, ending in null.
                                if (text.isNotEmpty()) {
                                    Log.d(TAG, "【阿里云ASR】✅ 识别成功（对象数组），文本长度: ${text.length}")
                                    return text
                                }
                            }

                            // 情况2.5：content 是字符串数组 ["..."]
                            val firstItem = content.get(0)
                            // This check is reached when the first item was not an object with
                            // non-empty text. For example, content ["hello"] returns hello here.
                            if (firstItem is String) {
                                val text = content.getString(0)
                                if (text.isNotEmpty()) {
                                    Log.d(TAG, "【阿里云ASR】✅ 识别成功（字符串数组），文本长度: ${text.length}")
                                    return text
                                }
                            }
                        }

                        // Any other content type, such as a number or an empty array, ends here
                        // and yields null.
                        Log.w(TAG, "【阿里云ASR】⚠️ content为空或格式未知: $content")
                    }
                }
            }

            // A missing output, empty choices or missing message also land here and return null.
            Log.w(TAG, "【阿里云ASR】⚠️ 响应格式未知: $responseJson")
            null

        } catch (e: Exception) {
            // Malformed JSON in the reply is caught here and becomes null, matching how
            // transcribeFile reports failures.
            Log.e(TAG, "【阿里云ASR】❌ 解析响应失败: ${e.message}", e)
            null
        }
    }
}
