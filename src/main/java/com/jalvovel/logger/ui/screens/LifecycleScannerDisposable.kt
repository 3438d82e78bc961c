/*
 * Ends a Compose disposable effect by stopping the given scanner and detaching the observer from
 * the owner's lifecycle.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.jalvovel.logger.gdst.GdstScanner

class LifecycleScannerDisposable(
    private val scanner: GdstScanner,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        scanner.stopScan()
        // Once removed, the observer gets no further lifecycle events.
        owner.lifecycle.removeObserver(observer)
    }
}
