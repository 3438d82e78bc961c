package com.jalvovel.logger.viewmodel

import com.jalvovel.logger.data.Device

/** One-shot load of devices for a station */
suspend fun MainViewModel.loadStationDevices(stationId: Long): List<Device> =
    deviceRepository.getDevicesOnce(stationId)
