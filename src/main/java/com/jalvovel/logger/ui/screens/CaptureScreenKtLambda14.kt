package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File

/**
 * Lambda taking a Boolean flag; forwards it together with the captured values
 * to captureScreenLambda14.
 *
 * @param model Shared view model.
 * @param timeA First captured Long value.
 * @param timeB Second captured Long value.
 * @param textA Captured String value.
 * @param context Android context.
 * @param state Captured Compose state.
 */
class CaptureScreenKtLambda14(
    private val model: MainViewModel,
    private val timeA: Long,
    private val timeB: Long,
    private val textA: String,
    private val context: Context,
    private val state: MutableState<*>
) : Function1<Boolean, Unit> {
    /**
     * Passes the captured values and the new flag to the lambda body.
     */
    override fun invoke(p1: Boolean) {
        // The flag goes last, after the six captured values, matching captureScreenLambda14's
        // parameter order. timeA and timeB are both Long, so swapping them would still compile.
        captureScreenLambda14(model, timeA, timeB, textA, context, state, p1)
    }
}

/**
 * TakePicture 的结果：拍成则把 state 中的照片文件存为 PHOTO 记录，否则提示失败。
 */
internal fun captureScreenLambda14(
    model: MainViewModel,
    stationId: Long,
    projectId: Long,
    stationName: String,
    context: Context,
    state: MutableState<*>,
    success: Boolean
) {
    val photoFile = state.value as? File
    if (success && photoFile != null) {
        model.takePhoto(stationId, projectId, stationName, photoFile)
    } else {
        Toast.makeText(context, context.getString(R.string.capture_photo_failed), Toast.LENGTH_SHORT).show()
    }
}
