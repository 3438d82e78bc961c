package com.jalvovel.logger.utils

import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * 外部打开的项目 ZIP：MainActivity 提交，导入流程（NavGraph）收取。
 * 在收取方开始收集前提交的 Uri 会保留，每个 Uri 只交付一次。
 */
object ExternalZipOpen {
    private val channel = Channel<Uri>(Channel.UNLIMITED)

    val pending: Flow<Uri> = channel.receiveAsFlow()

    fun submit(uri: Uri) {
        channel.trySend(uri)
    }

    /** VIEW 取 data，SEND 取 EXTRA_STREAM；其他 intent 返回 null */
    fun extractUri(intent: Intent?): Uri? = when (intent?.action) {
        Intent.ACTION_VIEW -> intent.data
        Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        else -> null
    }
}
