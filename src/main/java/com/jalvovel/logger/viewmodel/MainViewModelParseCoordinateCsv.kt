/*
 * Delegates to CoordinateCsvImporter.parse and returns its nullable CsvTable unchanged.
 */
package com.jalvovel.logger.viewmodel

/**
 * 解析坐标 CSV（调用 CoordinateCsvImporter）
 */
fun MainViewModel.parseCoordinateCsvBytes(bytes: ByteArray, fileName: String): com.jalvovel.logger.utils.CsvTable? {
    return com.jalvovel.logger.utils.CoordinateCsvImporter.parse(bytes, fileName)
}
