package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.Composer
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * Composable lambda that forwards its captured values, callbacks and the
 * composer arguments to captureScreenLambda25.
 * @param viewModel Shared view model.
 * @param p1 Composer of the current composition.
 * @param p2 Changed-flags bitmask supplied by the Compose runtime.
 */
class CaptureScreenKtLambda25(
    private val textA: String,
    private val textB: String,
    private val listA: List<*>,
    private val listB: List<*>,
    private val sizeA: Long,
    private val sizeB: Long,
    private val listC: List<*>,
    private val onItemA: (Any) -> Unit,
    private val onActionA: () -> Unit,
    private val onActionB: () -> Unit,
    private val onActionC: () -> Unit,
    private val onActionD: () -> Unit,
    private val onActionE: () -> Unit,
    private val onValueA: (String) -> Unit,
    private val onActionF: () -> Unit,
    private val onActionG: () -> Unit,
    private val viewModel: MainViewModel,
    private val onActionH: () -> Unit,
    private val countA: Int,
    private val countB: Int,
    private val countC: Int
) : Function2<Composer, Int, Unit> {
    // START OF FUNCTION invoke
    /**
     * Invokes the composable body with the captured values.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Values are passed by position in constructor order. Many share a type (textA/textB,
        // listA-listC, sizeA/sizeB, the () -> Unit callbacks, countA-countC), so a swap compiles
        // but wires the wrong value. Composer and changed-flags, supplied per call, go last.
        captureScreenLambda25(textA, textB, listA, listB, sizeA, sizeB, listC, onItemA, onActionA, onActionB, onActionC, onActionD, onActionE, onValueA, onActionF, onActionG, viewModel, onActionH, countA, countB, countC, p1, p2)
    } // END OF FUNCTION invoke
} // END OF CLASS CaptureScreenKtLambda25
