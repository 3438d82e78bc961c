/*
 * Lists the supported instrument kinds, each with a display name, a short label, an ARGB color and
 * an optional asset path. A project's instrument types are kept as one delimited text value.
 * splitTypes parses that text, and joinTypes writes it back with ", " so the two round-trip.
 * summaryOf, primaryOf and fromDisplayName map the parts to enum values by exact displayName
 * match, and unmatched text is kept or handled per method.
 */
package com.jalvovel.logger.data

/**
 * 仪器类型枚举
 * 支持多类型选择 [displayName, shortName, color]
 */
enum class InstrumentType(val displayName: String, val shortName: String, val color: Long, val iconAsset: String? = null) {
    /**
     * Colors are full-alpha ARGB values held as Long.
     */
    ALLSEIS1C("ALLSEIS-1C 节点式地震采集系统", "1C", 0xFF2E7D32, "instruments/ALLSEIS-1C.png"),
    ALLSEIS3C("ALLSEIS-3C 三分量地震采集站", "3C", 0xFF388E3C, "instruments/ALLSEIS-3C.png"),
    ALLSEIS4CLF("ALLSEIS-4CLF 四分量短周期地震计", "4CLF", 0xFF43A047, "instruments/ALLSEIS-4CLF.png"),
    IGU16("SmartSolo IGU-16", "IGU-16", 0xFF1565C0, "instruments/smartsolo.png"),
    IGU16HR("SmartSolo IGU-BD3C-5", "BD3C", 0xFF0D47A1, "instruments/solo5s.png"),
    UGL3C("UGL-3C 短周期4G地震仪", "UGL3C", 0xFFC62828, "instruments/UGL-3C.png"),
    EQ206("EQ206 节点地震仪", "EQ206", 0xFFB71C1C, "instruments/EQ206.png"),
    GN309("GN309 远程实时智能微动探测仪", "GN309", 0xFFD32F2F, "instruments/GN309.png"),
    WING("Sercel WiNG", "WiNG", 0xFFE65100, "instruments/Sercel_WiNG.png"),
    ZLAND("Fairfield ZLand", "ZLand", 0xFFBF360C, "instruments/Fairfield_ZLand.png"),
    GSX("Geospace GSX", "GSX", 0xFF6A1B9A, "instruments/Geospace_GSX.png"),
    CUSTOM("其他设备", "?", 0xFF607D8B, "instruments/CUSTOM.png");

    companion object {
        // 按显示名查找类型，找不到时返回 CUSTOM
        fun fromDisplayName(name: String): InstrumentType {
            // Exact, case-sensitive match, so any unknown or edited name becomes CUSTOM.
            return InstrumentType.values().find { it.displayName == name } ?: CUSTOM
        }

        // 按中英文逗号、分号拆分类型字符串，去掉空白项
        fun splitTypes(value: String?): List<String> {
            // Both ASCII and full-width commas and semicolons count as separators, so "A，B; ;C"
            // becomes [A, B, C] and null becomes an empty list.
            return (value ?: "")
                .split(',', '，', ';', '；')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
        }

        fun joinTypes(list: List<String>): String {
            // toSet keeps the first occurrence of each item in order, so [" X", "X", "", "Y"]
            // gives "X, Y".
            return list.map { it.trim() }.filter { it.isNotEmpty() }.toSet().joinToString(", ")
        }

        // 根据仪器型号推断显示名，无法识别时返回原型号
        fun displayNameForModel(model: String?): String? {
            // Uppercasing makes the substring checks case-insensitive, and a null or blank model
            // yields null.
            val m = (model ?: "").uppercase()
            if (m.isBlank()) return null
            return when {
                // Order matters because "4C" is checked before "3C" and "1C". Any model containing
                // "4C", which includes every "4CLF", maps to the four-component type. The else
                // branch returns the trimmed original case, and model is non-null there because
                // null would have made m blank.
                m.contains("4CLF") || m.contains("4C") || m.contains("GXSS") -> ALLSEIS4CLF.displayName
                m.contains("3C") -> ALLSEIS3C.displayName
                m.contains("1C") -> ALLSEIS1C.displayName
                else -> model!!.trim()
            }
        }

        // 生成类型摘要：已知类型用 shortName，其余保留原文
        fun summaryOf(value: String?): String {
            // Known names shrink to shortName and others stay as written, e.g. "<ALLSEIS3C
            // displayName>, Foo" gives "3C / Foo".
            return splitTypes(value).map { part ->
                values().find { it.displayName == part }?.shortName ?: part
            }.joinToString(" / ")
        }

        // 取第一个类型对应的枚举值
        fun primaryOf(value: String?): InstrumentType? {
            val parts = splitTypes(value)
            if (parts.isEmpty()) return null
            // Only the first item is checked, and it returns null rather than CUSTOM when that
            // item is not an exact displayName.
            return values().find { it.displayName == parts.first() }
        }
    }
}
