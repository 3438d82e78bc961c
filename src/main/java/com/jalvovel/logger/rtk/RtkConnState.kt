package com.jalvovel.logger.rtk

/** 连接状态。 */
enum class RtkConnState { IDLE, SCANNING, CONNECTING, CONNECTED, DISCONNECTED, ERROR }
