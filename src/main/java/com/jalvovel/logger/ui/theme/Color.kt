package com.jalvovel.logger.ui.theme

/** 语义层（见 AppSemanticColors），明/暗各一份 */
val LightSemantics = AppSemanticColors(
    rtk = AppColor.rtkTeal,
    gps = AppColor.gpsBlue,
    device = AppColor.deviceBrown,
    warning = AppColor.warning,
    error = AppColor.error,
    success = AppColor.success,
    bg = AppColor.LightBg,
    card = AppColor.LightCard,
    sub = AppColor.LightSub,
    divider = AppColor.LightDivider,
    textPrimary = AppColor.LightTextPrimary,
    textSecondary = AppColor.LightTextSecondary,
    textTertiary = AppColor.LightTextTertiary
)

/**
 * Dark counterpart of LightSemantics. Every field uses a Dark variant except device, which shares
 * deviceBrown with the light set, so editing that colour changes both themes.
 */
val DarkSemantics = AppSemanticColors(
    rtk = AppColor.DarkRtkTeal,
    gps = AppColor.DarkGpsBlue,
    device = AppColor.deviceBrown,
    warning = AppColor.DarkWarning,
    error = AppColor.DarkError,
    success = AppColor.DarkSuccess,
    bg = AppColor.DarkBg,
    card = AppColor.DarkCard,
    sub = AppColor.DarkSub,
    divider = AppColor.DarkDivider,
    textPrimary = AppColor.DarkTextPrimary,
    textSecondary = AppColor.DarkTextSecondary,
    textTertiary = AppColor.DarkTextTertiary
)
