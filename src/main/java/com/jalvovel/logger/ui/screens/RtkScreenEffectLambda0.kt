package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService

/**
 * Holds the screen's state and passes it, along with the effect scope, to rtkScreenEffect.
 * Whatever that returns is used as the disposal handle.
 */
class RtkScreenEffectLambda0(
  private val service: RtkBleService,
  private val bleLog: MutableState<*>,
  private val deviceList: MutableState<*>,
  private val selectedDevice: MutableState<*>,
  private val rtkConnectionStatus: MutableState<*>,
  private val stateStr: MutableState<*>,
  private val nmeaStr: MutableState<*>,
  private val binding: RtkBinding,
  private val context: Context,
  private val bindStatus: MutableState<*>,
  private val scanning: MutableState<*>,
  private val lastError: MutableState<*>,
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(
    scope: DisposableEffectScope,
  ): DisposableEffectResult {
    return rtkScreenEffect(
      service,
      bleLog,
      deviceList,
      selectedDevice,
      rtkConnectionStatus,
      stateStr,
      nmeaStr,
      binding,
      context,
      bindStatus,
      scanning,
      lastError,
      scope,
    )
  }
}
