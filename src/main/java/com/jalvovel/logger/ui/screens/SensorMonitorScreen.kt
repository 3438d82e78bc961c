package com.jalvovel.logger.ui.screens

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.sensor.SensorCategory
import com.jalvovel.logger.ui.components.SeismogramChart
import com.jalvovel.logger.ui.components.SpectrogramChart
import com.jalvovel.logger.ui.theme.AppColor
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.ui.theme.Space
import com.jalvovel.logger.ui.viewmodel.DisplayMode
import com.jalvovel.logger.ui.viewmodel.SensorViewModel
import java.io.File

/**
 * 传感器监测：实时地震图（加速度计/陀螺仪另有频谱）、轴选择、带通滤波、FFT 长度、采样率与 UTC 时钟；
 * 录制 / 定时 1 分钟录制 / 停止，导出 CSV 并经 FileProvider 分享。离开时停止录制与监测。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorMonitorScreen(sensorType: Int, viewModel: SensorViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val isRecording = viewModel.isRecording.collectAsState()
    val monitoring by viewModel.isMonitoring.collectAsState()
    val displayMode by viewModel.displayMode.collectAsState()
    val currentValue by viewModel.currentValue.collectAsState()
    val sampleRate by viewModel.sampleRate.collectAsState()
    val clock by viewModel.gpsTimeDisplay.collectAsState()
    val selectedAxis by viewModel.selectedAxis.collectAsState()
    val fs by viewModel.fs.collectAsState()
    val fe by viewModel.fe.collectAsState()
    val countdown by viewModel.countdownText.collectAsState()
    val exportPath by viewModel.exportFilePath.collectAsState()
    val elapsed by viewModel.recordingElapsed.collectAsState()
    val samples by viewModel.recordingSampleCount.collectAsState()
    val hasSpectrogram by viewModel.hasSpectrogram.collectAsState()
    val streaming = displayMode == DisplayMode.STREAMING
    // Streaming shows the ring buffer; a recording (and the frozen result after it) shows the full capture.
    val trace by (if (streaming) viewModel.streamingTrace else viewModel.recordingTrace).collectAsState()
    val frames by (if (streaming) viewModel.streamingSpectrogram else viewModel.recordingSpectrogram).collectAsState()
    // startMonitoring resets the FFT length to 128.
    var fftSize by remember(sensorType) { mutableIntStateOf(128) }
    // The category is known only once startMonitoring has run.
    val axisLabels = if (monitoring) viewModel.getAxisLabels() else emptyList()

    DisposableEffect(sensorType) {
        viewModel.startMonitoring(sensorType)
        StopMonitoringOnDispose(viewModel)
    }
    BackHandler {
        if (isRecording.value) viewModel.stopRecording(context)
        onBack()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(SensorCategory.displayNameResId(SensorCategory.fromSensorType(sensorType)))) },
                navigationIcon = { SensorMonitorNavigationIcon(viewModel, context, onBack, isRecording)() }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(Space.s)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(clock, style = AppTypography.tabular)
                Text("%.1f Hz".format(sampleRate), style = AppTypography.tabular)
            }
            Text(currentValue.ifEmpty { stringResource(R.string.sensor_monitor_waiting) }, style = AppTypography.tabularLarge)

            if (axisLabels.size > 1) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                    Text(stringResource(R.string.sensor_monitor_axes), style = AppTypography.secondary)
                    axisLabels.forEachIndexed { i, label ->
                        FilterChip(selected = i == selectedAxis, onClick = { viewModel.selectAxis(i) }, label = { Text(label) })
                    }
                }
            }

            // The band-pass filter and the FFT feed only the spectrogram.
            if (hasSpectrogram) {
                Text(stringResource(R.string.sensor_monitor_bandpass), style = AppTypography.secondary)
                Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                    OutlinedTextField(
                        value = fs, onValueChange = { viewModel.setFilterFreqs(it, fe) },
                        label = { Text(stringResource(R.string.sensor_monitor_fs_label)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true, modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = fe, onValueChange = { viewModel.setFilterFreqs(fs, it) },
                        label = { Text(stringResource(R.string.sensor_monitor_fe_label)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true, modifier = Modifier.weight(1f)
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                    Text(stringResource(R.string.sensor_monitor_fft_window), style = AppTypography.secondary)
                    viewModel.fftSizeOptions.forEach { n ->
                        FilterChip(
                            selected = n == fftSize,
                            onClick = { fftSize = n; viewModel.setFftSize(n) },
                            label = { Text("$n") }
                        )
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                when {
                    countdown.isNotEmpty() -> Text(countdown, style = AppTypography.title, color = AppColor.warning)
                    isRecording.value -> {
                        Text(
                            "${stringResource(R.string.sensor_monitor_recording)} %02d:%02d · ${stringResource(R.string.sensor_monitor_samples)} $samples"
                                .format(elapsed / 60_000, elapsed / 1000 % 60),
                            color = AppColor.error, modifier = Modifier.weight(1f)
                        )
                        Button(onClick = {
                            viewModel.stopRecording(context)?.let {
                                Toast.makeText(context, context.getString(R.string.sensor_monitor_saved) + " " + File(it).name, Toast.LENGTH_SHORT).show()
                            }
                        }) { Text(stringResource(R.string.sensor_monitor_stop)) }
                    }
                    streaming -> {
                        Button(onClick = { viewModel.startRecording() }) { Text(stringResource(R.string.sensor_monitor_start)) }
                        OutlinedButton(onClick = { viewModel.startTimedRecording(60) }) { Text(stringResource(R.string.sensor_monitor_1min)) }
                    }
                    else -> {
                        Text(
                            stringResource(if (exportPath != null) R.string.sensor_monitor_saved else R.string.sensor_monitor_stopped) +
                                " · ${stringResource(R.string.sensor_monitor_samples)} $samples",
                            color = if (exportPath != null) AppColor.success else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedButton(onClick = { viewModel.refreshDisplay() }) { Text(stringResource(R.string.sensor_monitor_refresh)) }
                        exportPath?.let { path ->
                            val title = stringResource(R.string.sensor_monitor_share)
                            Button(onClick = {
                                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/csv"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                context.startActivity(Intent.createChooser(send, title))
                            }) { Text(title) }
                        }
                    }
                }
            }

            // Time runs down both charts: the seismogram over the last 60 s while streaming, else over the capture.
            Row(Modifier.fillMaxWidth().height(360.dp)) {
                Box(Modifier.weight(1f)) {
                    SeismogramChart(data = trace, unit = viewModel.getCurrentUnit(), isStreaming = streaming)
                }
                if (hasSpectrogram) {
                    Box(Modifier.weight(1f)) {
                        val now = System.currentTimeMillis()
                        SpectrogramChart(
                            frames = frames,
                            // The measured rate: the engines bin at the device's real rate, not the nominal one.
                            sampleRateHz = sampleRate,
                            timeRange = if (streaming) now - 60_000L..now else trace.firstOrNull()?.let { it.first..trace.last().first }
                        )
                    }
                }
            }
        }
    }
}
