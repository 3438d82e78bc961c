package com.jalvovel.logger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.R
import com.jalvovel.logger.viewmodel.MainViewModel
import java.io.File

/**
 * Lambda taking a Boolean flag; forwards it together with the captured values
 * to handleTakePictureResult.
 *
 * @param model Shared view model.
 * @param stationId Station the photo belongs to.
 * @param projectId Project of the station.
 * @param stationName Name of the station.
 * @param context Android context.
 * @param photoFile State holding the file the camera writes to.
 */
class TakePictureResultHandler(
    private val model: MainViewModel,
    private val stationId: Long,
    private val projectId: Long,
    private val stationName: String,
    private val context: Context,
    private val photoFile: MutableState<*>
) : Function1<Boolean, Unit> {
    /**
     * Passes the captured values and the new flag to the lambda body.
     */
    override fun invoke(success: Boolean) {
        // The flag goes last, after the six captured values, matching handleTakePictureResult's
        // parameter order. stationId and projectId are both Long, so swapping them would still compile.
        handleTakePictureResult(model, stationId, projectId, stationName, context, photoFile, success)
    }
}

/**
 * TakePicture 的结果：拍成则把 state 中的照片文件存为 PHOTO 记录，否则提示失败。
 */
internal fun handleTakePictureResult(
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
