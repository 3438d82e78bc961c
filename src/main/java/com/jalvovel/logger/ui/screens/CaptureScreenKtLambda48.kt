package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.Composer
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * Composable lambda that forwards its captured values, callbacks and the
 * composer arguments to captureScreenLambda48.
 * @param viewModel Shared view model.
 * @param p1 Composer of the current composition.
 * @param p2 Changed-flags bitmask supplied by the Compose runtime.
 */
class CaptureScreenKtLambda48(
    private val textA: String,
    private val textB: String,
    private val listA: List<*>,
    private val listB: List<*>,
    private val textC: String,
    private val onItemA: (Any) -> Unit,
    private val onActionA: () -> Unit,
    private val onActionB: () -> Unit,
    private val onActionC: () -> Unit,
    private val onActionD: () -> Unit,
    private val onActionE: () -> Unit,
    private val onValueA: (String) -> Unit,
    private val onActionF: () -> Unit,
    private val onValueB: (String) -> Unit,
    private val onActionG: () -> Unit,
    private val viewModel: MainViewModel,
    private val onActionH: () -> Unit,
    private val sizeA: Long,
    private val sizeB: Long,
    private val listC: List<*>,
    private val onValueC: (String) -> Unit,
    private val onActionI: () -> Unit,
    private val onActionJ: () -> Unit,
    private val onValueD: (String) -> Unit,
    private val countA: Int,
    private val countB: Int,
    private val countC: Int,
    private val countD: Int
) : Function2<Composer, Int, Unit> {
    // START OF FUNCTION invoke
    /**
     * Invokes the composable body with the captured values.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // All 28 captured values are passed by position in constructor order. Most share a type
        // with a neighbour (three Strings, three Lists, two Longs, ten () -> Unit and four
        // (String) -> Unit callbacks, four Ints), so a swap still compiles. The Composer and
        // changed-flags bitmask supplied on each call go last.
        captureScreenLambda48(textA, textB, listA, listB, textC, onItemA, onActionA, onActionB, onActionC, onActionD, onActionE, onValueA, onActionF, onValueB, onActionG, viewModel, onActionH, sizeA, sizeB, listC, onValueC, onActionI, onActionJ, onValueD, countA, countB, countC, countD, p1, p2)
    } // END OF FUNCTION invoke
} // END OF CLASS CaptureScreenKtLambda48
