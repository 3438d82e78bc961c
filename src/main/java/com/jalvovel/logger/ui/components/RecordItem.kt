/*
 * Renders one logged record as a Material card whose body depends on the record's display type: a
 * photo thumbnail, a video or audio preview with a duration badge, a small map for plain or RTK
 * positions, a collapsible device-status summary, or a plain note. RecordItem draws a shared
 * header row (a coloured type pill, the subtitle and an overflow menu) and then one body branch
 * chosen by displayType. RecordMenu holds its own open/closed state and shows actions gated by
 * record type and by whether coordinates exist, while deletion is always offered. All taps and
 * actions go back to the caller through callbacks, and the card keeps only local UI state such as
 * menu visibility and list expansion. The landscape flag switches between a fixed-width,
 * full-height card whose body fills the leftover space and a full-width card whose body has a
 * fixed ratio or height.
 */
package com.jalvovel.logger.ui.components

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalvovel.logger.R
import com.jalvovel.logger.data.RecordDisplayType
import com.jalvovel.logger.data.RecordUiModel
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.rtk.RtkMeta
import com.jalvovel.logger.rtk.rtkRecordDeviceLine
import com.jalvovel.logger.rtk.rtkRecordSummary
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.ui.theme.Radius
import com.jalvovel.logger.ui.theme.Space
import com.jalvovel.logger.utils.MapNavigator
import java.io.File

/**
 * onScanImageQR and onSetAsStationName receive the record id, which is filled in here, while
 * onThumbnailClick and onDelete take no arguments, so the caller must already know which record
 * they belong to. The two id callbacks and onDelete default to no-ops.
 */
@Composable
fun RecordItem(
    uiModel: RecordUiModel,
    landscape: Boolean,
    onThumbnailClick: () -> Unit,
    onScanImageQR: (Long) -> Unit = {},
    onSetAsStationName: (Long) -> Unit = {},
    onDelete: () -> Unit = {}
) {
    // Tapping the card only does something for Photo, Video and Audio records; for every other
    // display type the click is ignored. In landscape the card is 420 dp wide and fills the parent
    // height, which lets body branches use weight(1f) to take the remaining height. In portrait it
    // spans the width and each body sets its own height.
    Card(
        onClick = {
            if (uiModel.displayType == RecordDisplayType.Photo ||
                uiModel.displayType == RecordDisplayType.Video ||
                uiModel.displayType == RecordDisplayType.Audio
            ) onThumbnailClick()
        },
        modifier = if (landscape) Modifier.width(420.dp).fillMaxHeight() else Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(2.dp, 4.dp)
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Pill colours come from the raw record type string, not from displayType:
            // RTK_LOCATION gets the RTK palette, DEVICE_STATUS gets the device palette, and every
            // other type, including unknown ones, falls back to the GPS palette.
            val isRtk = uiModel.record.type == "RTK_LOCATION"
            val isDeviceStatus = uiModel.record.type == "DEVICE_STATUS"
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    uiModel.titleText,
                    modifier = Modifier
                        .background(
                            if (isRtk) AppColor.rtkSoft
                            else if (isDeviceStatus) AppColor.deviceSoft
                            else AppColor.gpsSoft,
                            RoundedCornerShape(10.dp)
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = if (isRtk) AppColor.rtkTeal
                    else if (isDeviceStatus) AppColor.deviceBrown
                    else AppColor.gpsBlue,
                    fontSize = 12.sp
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    uiModel.subtitleText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The weighted spacer absorbs all free width, which pushes the menu button to the
                // right edge whatever the lengths of the title and subtitle.
                Spacer(Modifier.weight(1f))
                // The id-taking callbacks are wrapped into no-argument lambdas here, so RecordMenu
                // never needs the record id itself.
                RecordMenu(
                    uiModel = uiModel,
                    onScanImageQR = { onScanImageQR(uiModel.record.id) },
                    onSetAsStationName = { onSetAsStationName(uiModel.record.id) },
                    onDelete = onDelete
                )
            }

            // Each branch is a direct child of the outer Column. In landscape it can therefore
            // claim the card's leftover height with weight(1f); in portrait it uses a 4:3 aspect
            // ratio or a fixed height instead.
            when (uiModel.displayType) {
                RecordDisplayType.Photo -> {
                    // With no thumbnail path, nothing is drawn below the header for a photo
                    // record.
                    uiModel.thumbnailPath?.let { path ->
                        Box(Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.aspectRatio(4f / 3f))) {
                            // The file is loaded asynchronously and cropped to fill the 4:3 or
                            // weighted box, so the edges of the image can be cut off.
                            AsyncImage(
                                model = File(path),
                                contentDescription = stringResource(R.string.record_photo_thumbnail),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(Radius.imageShape)
                                    .background(MaterialTheme.colorScheme.surfaceVariant),
                                contentScale = ContentScale.Crop
                            )
                            RecordTypeBadge("📷", Modifier.align(Alignment.TopEnd).padding(Space.s))
                        }
                    }
                }

                RecordDisplayType.Video -> {
                    // Takes the first two-digit:two-digit match in extraInfo as the duration, so
                    // extraInfo containing 01:23 yields 01:23. A null extraInfo is searched as an
                    // empty string, which gives null, and the badge then shows only the icon
                    // followed by a space.
                    val dur = Regex("(\\d{2}:\\d{2})").find(uiModel.extraInfo ?: "")?.value
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .then(if (landscape) Modifier.weight(1f) else Modifier.aspectRatio(4f / 3f))
                            .clip(Radius.imageShape)
                            .background(Color.Black),
                        Alignment.Center
                    ) {
                        // The play glyph is static; any playback happens through the card tap,
                        // which calls onThumbnailClick.
                        Text("▶", color = Color.White, fontSize = 40.sp)
                        RecordTypeBadge("🎥 ${dur ?: ""}", Modifier.align(Alignment.TopEnd).padding(Space.s))
                    }
                }

                RecordDisplayType.Audio -> {
                    // Duration is extracted exactly as in the video branch.
                    val dur = Regex("(\\d{2}:\\d{2})").find(uiModel.extraInfo ?: "")?.value
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (landscape) Modifier.weight(1f) else Modifier.aspectRatio(4f / 3f))
                            .clip(Radius.imageShape)
                            .background(AppColor.gpsSoft)
                            .padding(Space.m)
                    ) {
                        Column(
                            Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Row(
                                Modifier.fillMaxWidth().height(48.dp),
                                horizontalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                for (i in 0 until 24) {
                                    // Bar heights follow a fixed pattern between 8 and 39 dp, so
                                    // the waveform is decorative and identical for every
                                    // recording. For example, i = 0 gives 8, i = 4 gives 8 + 28 =
                                    // 36, and i = 5 gives 8 + (35 % 32) = 11.
                                    val h = (8 + (i * 7 % 32)).dp
                                    Box(
                                        Modifier
                                            .width(3.dp)
                                            .height(h)
                                            .background(AppColor.gpsBlue, RoundedCornerShape(2.dp))
                                    )
                                }
                            }
                            Spacer(Modifier.height(Space.s))
                            Text("🎙 点击播放", color = AppColor.gpsBlue, style = AppTypography.secondary)
                        }
                        // No extra padding is added here because the surrounding box already
                        // applies Space.m inside its clip.
                        RecordTypeBadge("🎙 ${dur ?: ""}", Modifier.align(Alignment.TopEnd))
                    }
                }

                RecordDisplayType.Audio -> {
                    val context = LocalContext.current
                    var isPlaying by remember { mutableStateOf(false) }
                    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
                    Column(
                        Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.height(120.dp)).padding(12.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(if (isPlaying) "⏹ 停止播放" else "▶ 播放录音",
                            modifier = Modifier
                                .background(AppColor.gpsSoft, RoundedCornerShape(12.dp))
                                .clickable {
                                    val path = uiModel.record.filePath ?: return@clickable
                                    if (isPlaying) {
                                        mediaPlayer?.stop(); mediaPlayer?.release(); mediaPlayer = null
                                        isPlaying = false
                                    } else {
                                        try {
                                            val mp = MediaPlayer()
                                            mp.setDataSource(path)
                                            mp.setOnCompletionListener { isPlaying = false; mediaPlayer?.release(); mediaPlayer = null }
                                            mp.prepare()
                                            mp.start()
                                            mediaPlayer = mp
                                            isPlaying = true
                                        } catch (_: Exception) {
                                            isPlaying = false
                                        }
                                    }
                                }
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                            color = AppColor.gpsBlue, fontSize = 16.sp)
                        uiModel.extraInfo?.let {
                            Spacer(Modifier.height(8.dp))
                            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                        uiModel.record.textNote?.let {
                            Spacer(Modifier.height(8.dp))
                            Text("📝 $it", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium, maxLines = 5)
                        }
                        }
                }

                // The map appears only when both latitude and longitude are present; if either is
                // null, only the note is shown.
                RecordDisplayType.Location -> {
                    Column(
                        Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.height(260.dp)).padding(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        uiModel.record.textNote?.let { Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodyMedium) }
                        if (uiModel.record.latitude != null && uiModel.record.longitude != null) {
                            Spacer(Modifier.height(8.dp))
                            // MiniProjectMap takes a list of stations, so the record's position is
                            // wrapped in a one-element list holding a Station built only for this
                            // map.
                            val box = listOf(Station(projectId = 0L, name = "", latitude = uiModel.record.latitude, longitude = uiModel.record.longitude))
                            // In landscape the map shares the column's leftover height through
                            // weight; in portrait it gets 180 dp inside the 260 dp body.
                            MiniProjectMap(box, Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.height(180.dp)).clip(RoundedCornerShape(8.dp)))
                        }
                    }
                }

                RecordDisplayType.RtkLocation -> {
                    // The metadata is parsed again on every recomposition, and both the summary
                    // and the device line below read from this parsed value.
                    val meta = RtkMeta.parse(uiModel.record.meta)
                    Column(
                        Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.height(260.dp)).padding(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "🛰️ ${rtkRecordSummary(meta)}",
                            modifier = Modifier.background(AppColor.rtkSoft, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
                            color = AppColor.rtkTeal, fontSize = 12.sp
                        )
                        val dev = rtkRecordDeviceLine(meta)
                        // The device line and its spacer are skipped together whenever the helper
                        // returns an empty string.
                        if (dev.isNotEmpty()) { Spacer(Modifier.height(6.dp)); Text(dev, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
                        uiModel.record.textNote?.let { Spacer(Modifier.height(6.dp)); Text(it, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall) }
                        if (uiModel.record.latitude != null && uiModel.record.longitude != null) {
                            Spacer(Modifier.height(8.dp))
                            val box = listOf(Station(projectId = 0L, name = "", latitude = uiModel.record.latitude, longitude = uiModel.record.longitude))
                            // In portrait the RTK map is 160 dp, 20 dp shorter than the plain
                            // location map, which leaves room for the extra summary and device
                            // lines inside the same 260 dp body.
                            MiniProjectMap(box, Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.height(160.dp)).clip(RoundedCornerShape(8.dp)))
                        }
                    }
                }

                RecordDisplayType.DeviceStatus -> {
                    // Expansion state is remembered per item, so it survives recomposition but
                    // starts collapsed for each newly composed card.
                    var expanded by remember { mutableStateOf(false) }
                    val raw = uiModel.record.textNote ?: ""
                    // Blank lines are dropped. A null or whitespace-only note therefore ends up as
                    // an empty list, and the placeholder text is shown.
                    val lines = raw.split("\n").filter { it.isNotBlank() }
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .then(if (landscape) Modifier.weight(1f) else Modifier.wrapContentHeight())
                            .padding(Space.m),
                        verticalArrangement = Arrangement.spacedBy(Space.xs),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "📟 设备状态快照",
                            modifier = Modifier
                                .background(AppColor.deviceSoft, Radius.smallShape)
                                .padding(horizontal = Space.s, vertical = 2.dp),
                            color = AppColor.deviceBrown, style = AppTypography.auxiliary
                        )
                        uiModel.extraInfo?.let {
                            Text(it, color = MaterialTheme.colorScheme.onSurface, style = AppTypography.auxiliary)
                        }
                        if (lines.isEmpty()) {
                            Text("暂无摘要", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTypography.auxiliary)
                        } else {
                            // The collapsed view shows at most three lines. For example, five
                            // lines show the first three plus the toggle, and expanding shows all
                            // five.
                            val shown = if (expanded) lines else lines.take(3)
                            shown.forEach {
                                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTypography.auxiliary)
                            }
                            // The toggle appears only when something is hidden; with three lines
                            // or fewer there is nothing to expand.
                            if (lines.size > 3) {
                                TextButton(
                                    onClick = { expanded = !expanded },
                                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                                ) {
                                    Text(if (expanded) "收起" else "展开更多", style = AppTypography.auxiliary)
                                }
                            }
                        }
                    }
                }

                else -> {
                    // This is the fallback for any other display type: the note is shown as plain
                    // text beside a thin coloured bar, with an empty string when there is no note.
                    Row(
                        Modifier.fillMaxWidth().then(if (landscape) Modifier.weight(1f) else Modifier.height(150.dp))
                            .background(AppColor.noteBg),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 3 dp bar fills the row's height, which in portrait is the fixed 150
                        // dp.
                        Box(Modifier.width(3.dp).fillMaxHeight().background(AppColor.errorLight))
                        // The weight makes the text take all the width left after the bar, and the
                        // 13 dp start padding keeps it clear of the bar.
                        Text(uiModel.record.textNote ?: "",
                            modifier = Modifier.weight(1f).padding(start = 13.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                            style = MaterialTheme.typography.bodyMedium, lineHeight = 26.sp, fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws a small white-on-translucent-black label over media previews. The caller's modifier is
 * applied before the background, so any padding the caller passes sits outside the pill, and its
 * alignment places the badge.
 */
@Composable
private fun RecordTypeBadge(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.45f), Radius.smallShape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        style = AppTypography.micro
    )
}

/**
 * Builds the overflow menu for one record. Visibility lives here, so the caller cannot open or
 * close the menu, and every item hides it as part of its click handler.
 */
@Composable
private fun RecordMenu(
    uiModel: RecordUiModel,
    onScanImageQR: () -> Unit,
    onSetAsStationName: () -> Unit,
    onDelete: () -> Unit
) {
    var showMenu by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // This is computed on each composition and decides whether the three coordinate items appear.
    val hasCoord = MapNavigator.hasLocation(uiModel.record.latitude, uiModel.record.longitude)
    Box {
        IconButton(onClick = { showMenu = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            // QR recognition is offered only for PHOTO records.
            if (uiModel.record.type == "PHOTO") {
                DropdownMenuItem(
                    text = { Text("识别图片二维码") },
                    onClick = { onScanImageQR(); showMenu = false }
                )
            }
            // SCAN 记录显示"设为工点名"选项
            if (uiModel.record.type == "SCAN" && uiModel.record.textNote != null) {
                // This item is hidden for SCAN records that have no note.
                DropdownMenuItem(
                    text = { Text("设为工点名") },
                    onClick = { onSetAsStationName(); showMenu = false }
                )
            }
            // 坐标操作（有坐标的记录才显示）
            if (hasCoord) {
                // The non-null assertions throw if either coordinate is null, so these items rely
                // on hasLocation returning false in that case. The label handed to MapNavigator is
                // the note cut to 30 characters, so a 45-character note gives its first 30. A
                // fixed default label is used when the note is null.
                DropdownMenuItem(
                    text = { Text("导航") },
                    onClick = {
                        showMenu = false
                        val lat = uiModel.record.latitude!!
                        val lon = uiModel.record.longitude!!
                        val name = uiModel.record.textNote?.take(30) ?: "记录点"
                        MapNavigator.showNavigation(context, lat, lon, name)
                    }
                )
                // This uses the same coordinates and label as navigation, passed to the copy
                // helper.
                DropdownMenuItem(
                    text = { Text("复制坐标") },
                    onClick = {
                        showMenu = false
                        val lat = uiModel.record.latitude!!
                        val lon = uiModel.record.longitude!!
                        val name = uiModel.record.textNote?.take(30) ?: "记录点"
                        MapNavigator.copyCoordinates(context, lat, lon, name)
                    }
                )
                // This uses the same coordinates and label again, passed to the share helper.
                DropdownMenuItem(
                    text = { Text("分享坐标") },
                    onClick = {
                        showMenu = false
                        val lat = uiModel.record.latitude!!
                        val lon = uiModel.record.longitude!!
                        val name = uiModel.record.textNote?.take(30) ?: "记录点"
                        MapNavigator.shareCoordinates(context, lat, lon, name)
                    }
                )
            }
            // Deletion is offered for every record type, with or without coordinates, and the
            // callback runs before the menu closes.
            DropdownMenuItem(
                text = { Text("删除") },
                onClick = { onDelete(); showMenu = false }
            )
        }
    }
}
