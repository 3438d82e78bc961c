package com.jalvovel.logger.ui.viewmodel

/**
 * 波形显示模式（页面级状态）
 *
 *   • STREAMING —— 实时滚动（无录波）
 *   • RECORDING —— 录波 / 加载中
 *   • FROZEN    —— 展示已加载的波形
 */
enum class DisplayMode { STREAMING, RECORDING, FROZEN }
