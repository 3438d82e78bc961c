/*
 * Tests BarcodeScannerSection by feeding preview frames straight to the camera shadow of the
 * camera the section opened. cameraView finds that view in the activity's view tree, and qrFrame
 * draws text as a QR code in a frame of the camera's preview size. The test checks how sightings
 * are counted and that the chosen code is returned.
 */
package com.jalvovel.logger.ui.components

import android.Manifest
import android.hardware.Camera
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvovel.logger.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Searches depth-first in child order and returns the first BarcodeCameraView found, or null.
 */
internal fun cameraView(v: View): BarcodeCameraView? = when (v) {
    is BarcodeCameraView -> v
    is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { cameraView(v.getChildAt(it)) }
    else -> null
}

/** A preview frame showing [text] as a QR code. The camera delivers NV21: a luminance plane of width x height bytes, then the chroma. */
internal fun qrFrame(text: String, size: Camera.Size): ByteArray {
    val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
    // Each luminance byte is one matrix cell, row-major: 0 for a dark cell and 255 otherwise,
    // while the chroma half is all 128. A 640x480 preview gives 307,200 luminance and 153,600
    // chroma bytes.
    return ByteArray(size.width * size.height * 3 / 2) { i ->
        if (i >= size.width * size.height) 128.toByte() else if (qr[i % size.width, i / size.width]) 0 else 255.toByte()
    }
}

@RunWith(RobolectricTestRunner::class)
class BarcodeScannerSectionTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun codeSeenInThreeFramesIsReliableAndTheSelectionIsReturned() {
        // Camera permission is granted before setContent so the section can open the camera.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        var scanned: List<String>? = null
        rule.setContent { BarcodeScannerSection(onCodesScanned = { scanned = it }, onClose = {}) }
        rule.waitForIdle()
        val device = cameraView(rule.activity.window.decorView)!!.camera!!
        val camera = shadowOf(device)
        val size = device.parameters.previewSize
        val frame = qrFrame("SN:0000ABCD", size)
        val blank = ByteArray(frame.size) { 255.toByte() }
        val text = { id: Int, arg: Int? -> if (arg == null) rule.activity.getString(id) else rule.activity.getString(id, arg) }

        rule.onNodeWithText(text(R.string.scan_scanning, null)).assertExists()
        // The blank frame between two sightings does not reset the count, which reads 2.
        listOf(frame, blank, frame).forEach { camera.invokePreviewCallback(it) }
        rule.onNodeWithText(text(R.string.scan_occurrences, 2)).assertExists()
        // The third sighting marks the code as reliable.
        camera.invokePreviewCallback(frame)
        rule.onNodeWithText(text(R.string.scan_detected, 1)).assertExists()
        rule.onNodeWithText(text(R.string.scan_occurrences, 3) + text(R.string.scan_reliable, null)).assertExists()

        rule.onNodeWithText("SN:0000ABCD").performClick()
        rule.onNodeWithText(text(R.string.scan_done, null)).performClick()
        assertEquals(listOf("SN:0000ABCD"), scanned)
    }
}
