/*
 * Stops the given scanner when the Compose effect returning this is disposed.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.jalvovel.logger.gdst.GdstScanner

internal class ScannerDisposable(private val scanner: GdstScanner) : DisposableEffectResult {
    override fun dispose() {
        scanner.stopScan()
    }
}
