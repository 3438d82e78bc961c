package com.jalvovel.logger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService

class RtkScreenCallbackLambda1(
  private val binding: RtkBinding,
  private val service: RtkBleService,
  private val context: Context,
  private val bindStatus: MutableState<*>,
  private val deviceList: MutableState<*>,
  private val selectedDevice: MutableState<*>,
) : (String) -> Unit {
  /**
   * Forwards the chosen address and the captured state to rtkScreenAddressCallback.
   */
  override fun invoke(addr: String) {
    return rtkScreenAddressCallback(binding, service, context, bindStatus, deviceList, selectedDevice, addr)
  }
}
