package com.jalvovel.logger.ui.screens

import androidx.compose.runtime.Composer
import com.jalvovel.logger.viewmodel.MainViewModel

/**
 * Composable lambda that forwards its captured values, callbacks and the
 * composer arguments to captureScreenLambda8.
 * @param viewModel Shared view model.
 * @param p1 Composer of the current composition.
 * @param p2 Changed-flags bitmask supplied by the Compose runtime.
 */
class CaptureScreenKtLambda8(
    private val textA: String,
    private val textB: String,
    private val listA: List<*>,
    private val listB: List<*>,
    private val sizeA: Long,
    private val sizeB: Long,
    private val listC: List<*>,
    private val onValueA: (String) -> Unit,
    private val onValueB: (String) -> Unit,
    private val viewModel: MainViewModel,
    private val onActionA: () -> Unit,
    private val onActionB: () -> Unit,
    private val onActionC: () -> Unit,
    private val onValueC: (String) -> Unit,
    private val countA: Int,
    private val countB: Int,
    private val countC: Int
) : Function2<Composer, Int, Unit> {
    // START OF FUNCTION invoke
    /**
     * Invokes the composable body with the captured values.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Passed by position in constructor order. The same-typed groups (two Strings, three
        // Lists, two Longs, three (String) -> Unit and three () -> Unit callbacks, three Ints)
        // would still compile if swapped. Composer and changed-flags follow last.
        captureScreenLambda8(textA, textB, listA, listB, sizeA, sizeB, listC, onValueA, onValueB, viewModel, onActionA, onActionB, onActionC, onValueC, countA, countB, countC, p1, p2)
    } // END OF FUNCTION invoke
} // END OF CLASS CaptureScreenKtLambda8
