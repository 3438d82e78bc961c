/*
 * Drives a sensor logging screen. startMonitoring picks a sensor category, collects readings from
 * SensorHelper on viewModelScope, and publishes StateFlows for the live trace, the current value,
 * the sample rate, the clock text and, for accelerometer and gyroscope only, filtered spectrograms
 * for each axis. The display mode moves from STREAMING to RECORDING after a countdown and an
 * alignment to the next UTC second. It moves to FROZEN on a manual, timed or capped stop, and only
 * refreshDisplay returns it to STREAMING. While frozen, the full recording stays in memory, and
 * the export writes it as CSV under the cache directory. Readings only arrive after
 * startMonitoring, so a recording started without it stays empty.
 */
package com.jalvovel.logger.ui.viewmodel

import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalvovel.logger.sensor.CircularBuffer
import com.jalvovel.logger.sensor.SensorCategory
import com.jalvovel.logger.sensor.SensorHelper
import com.jalvovel.logger.sensor.SensorInfo
import com.jalvovel.logger.sensor.SensorReading
import com.jalvovel.logger.sensor.SpectrogramEngine
import com.jalvovel.logger.sensor.SpectrogramFrame
import com.jalvovel.logger.sensor.StreamingFilter
import com.jalvovel.logger.utils.UserPreferences
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The collect loop and the timers run in viewModelScope, which dispatches on the main thread. They
 * share the buffer, the engine arrays and the recording lists with the public methods without any
 * locking.
 */
class SensorViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val MAX_RECORDING_MS = 600_000L // 10分钟上限
    }

    private val sensorHelper = SensorHelper(application)

    // ==================== 状态 ====================

    private val _availableSensors = MutableStateFlow<List<SensorInfo>>(emptyList())
    val availableSensors: StateFlow<List<SensorInfo>> = _availableSensors.asStateFlow()

    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring: StateFlow<Boolean> = _isMonitoring.asStateFlow()

    /** 当前选中传感器的轴索引：0=X, 1=Y, 2=Z, ... 加速度时此坐标轴也是频谱展示轴 */
    private val _selectedAxis = MutableStateFlow(0)
    val selectedAxis: StateFlow<Int> = _selectedAxis.asStateFlow()

    /** GPS UTC 时间显示 */
    private val _gpsTimeDisplay = MutableStateFlow("")
    val gpsTimeDisplay: StateFlow<String> = _gpsTimeDisplay.asStateFlow()

    /** 当前值显示 */
    private val _currentValue = MutableStateFlow("")
    val currentValue: StateFlow<String> = _currentValue.asStateFlow()

    /** 采样率 Hz */
    private val _sampleRate = MutableStateFlow(0f)
    val sampleRate: StateFlow<Float> = _sampleRate.asStateFlow()
    /**
     * Reading counter and window start for updateSampleRate; both are reset in startMonitoring and
     * again after each published rate.
     */
    private var sampleCount = 0
    private var sampleCountStartMs = 0L

    // ==================== 滤波器 & FFT ====================

    /** 滤波器频率文本 */
    private val _fs = MutableStateFlow("")
    val fs: StateFlow<String> = _fs.asStateFlow()

    private val _fe = MutableStateFlow("")
    val fe: StateFlow<String> = _fe.asStateFlow()

    /** FFT 长度选项 */
    val fftSizeOptions = listOf(128, 256, 512)

    // ==================== 两种模式 ====================

    private val _displayMode = MutableStateFlow(DisplayMode.STREAMING)
    val displayMode: StateFlow<DisplayMode> = _displayMode.asStateFlow()

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /** 录制倒数文本，非空时表示正在倒计时 */
    private val _countdownText = MutableStateFlow("")
    val countdownText: StateFlow<String> = _countdownText.asStateFlow()

    private val _exportFilePath = MutableStateFlow<String?>(null)
    val exportFilePath: StateFlow<String?> = _exportFilePath.asStateFlow()

    /** 录制已过时长 ms */
    private val _recordingElapsed = MutableStateFlow(0L)
    val recordingElapsed: StateFlow<Long> = _recordingElapsed.asStateFlow()

    /** 录制期间采集的数据点数 */
    private val _recordingSampleCount = MutableStateFlow(0)
    val recordingSampleCount: StateFlow<Int> = _recordingSampleCount.asStateFlow()

    /** 流式模式下：从环形缓冲区派生的时域波形。Pair(utcTime, value) */
    private val _streamingTrace = MutableStateFlow<List<Pair<Long, Float>>>(emptyList())
    val streamingTrace: StateFlow<List<Pair<Long, Float>>> = _streamingTrace.asStateFlow()

    /** 流式模式下实时频谱 */
    private val _streamingSpectrogram = MutableStateFlow<List<SpectrogramFrame>>(emptyList())
    val streamingSpectrogram: StateFlow<List<SpectrogramFrame>> = _streamingSpectrogram.asStateFlow()

    // 录制模式的完整数据（不丢弃）
    private val _recordingTrace = MutableStateFlow<List<Pair<Long, Float>>>(emptyList())
    val recordingTrace: StateFlow<List<Pair<Long, Float>>> = _recordingTrace.asStateFlow()
    /**
     * Holds every reading received in RECORDING mode, unconverted. It is the source for the
     * recording trace, for axis switches and for the CSV, and it is kept through FROZEN until
     * beginRecording or refreshDisplay clears it.
     */
    private val recordingFullData = mutableListOf<SensorReading>()

    private val _recordingSpectrogram = MutableStateFlow<List<SpectrogramFrame>>(emptyList())
    /**
     * Shows a copy of the selected axis' entry in recordingSpectrogramHistory. That entry gets the
     * newest waterfall row each time a recording engine's feed returns true, so it outlives the
     * engine resets in setFilterFreqs and setFftSize.
     */
    val recordingSpectrogram: StateFlow<List<SpectrogramFrame>> = _recordingSpectrogram.asStateFlow()

    /** 按轴存储录制频谱（6分量 full 布局 / 其他 0/1/2） */
    private val recordingSpectrogramHistory = Array(6) { mutableListOf<SpectrogramFrame>() }

    // ==================== 内部 ====================

    private var monitoringJob: Job? = null
    private var recordingJob: Job? = null
    private var timeTickJob: Job? = null
    /**
     * startMonitoring replaces this with a buffer sized by the category, so the 3000 capacity only
     * applies before the first sensor is chosen; beginRecording and refreshDisplay clear it.
     */
    private var streamingBuffer = CircularBuffer<SensorReading>(3000)
    private var currentCategory: SensorCategory? = null
    /**
     * Stays -1 until a sensor is chosen; startMonitoring compares against it to tell a sensor
     * switch from a restart of the same sensor.
     */
    private var currentSensorType = -1

    /** 流式频谱引擎，按 6 分量 full 布局 (0..5)，两/三分量时只使用前 numAxes 个 */
    private val streamingSpectrogramEngines = arrayOfNulls<SpectrogramEngine?>(6)

    /** 每轴一个滤波器状态，流式与录制各一套 */
    private val streamingFilters = arrayOfNulls<StreamingFilter?>(6)
    private val recordingFilters = arrayOfNulls<StreamingFilter?>(6)

    private val recordingSpectrogramEngines = arrayOfNulls<SpectrogramEngine?>(6)
    /**
     * startMonitoring forces 128 for spectrogram sensors and setFftSize changes it; beginRecording
     * builds the recording engines with whatever value it holds at that moment.
     */
    private var currentFftSize = 256
    /** 当前传感器是否有频谱数据 */
    private val _hasSpectrogram = MutableStateFlow(false)
    val hasSpectrogram: StateFlow<Boolean> = _hasSpectrogram.asStateFlow()

    /**
     * Set from the category's axis labels; axisRange bounds every per-axis loop over the six-slot
     * arrays.
     */
    private var numAxes = 3 // 当前传感器的轴数

    init {
        loadAvailableSensors()
    }

    private fun axisRange(): IntRange = 0 until numAxes

    private fun loadAvailableSensors() {
        _availableSensors.value = sensorHelper.getAvailableSensors()
    }

    /**
     * Order matters here. A recording of a different sensor is stopped and exported first, then
     * stopMonitoring cancels all jobs and drops the engines, and only then is the new category set
     * up. An unknown sensor type returns after that stop and leaves monitoring off. Restarting the
     * same sensor while recording does not export; stopMonitoring only cancels the pending
     * countdown or timed stop.
     */
    fun startMonitoring(sensorType: Int) {
        // 录制中切换传感器：先停止并导出旧传感器的录制
        if (_isRecording.value && sensorType != currentSensorType) stopRecording(getApplication())
        stopMonitoring()
        val category = SensorCategory.fromSensorType(sensorType) ?: return
        currentCategory = category
        currentSensorType = sensorType
        numAxes = category.axisLabels.size

        // A fresh buffer sized by the category drops the readings of the previous sensor.
        streamingBuffer = CircularBuffer(category.bufferCapacity)
        sampleCount = 0
        sampleCountStartMs = System.currentTimeMillis()

        val hasFreq = category == SensorCategory.ACCELEROMETER || category == SensorCategory.GYROSCOPE
        _hasSpectrogram.value = hasFreq
        // Only accelerometer and gyroscope get engines and filters; where the slots are left null,
        // the feed loops skip every axis. Example: SENSOR_DELAY_GAME gives an estimated 50 Hz, so
        // each engine gets FFT size 128 with an equal hop of 128 at 50 Hz.
        if (hasFreq) {
            val sr = estimateSampleRate(category.recommendedDelay)
            currentFftSize = 128
            axisRange().forEach { a ->
                streamingSpectrogramEngines[a] = SpectrogramEngine(
                    fftSize = currentFftSize, hopSize = currentFftSize, sampleRateHz = sr
                )
                streamingFilters[a] = newFilter(sr)
            }
        } else {
            streamingSpectrogramEngines.fill(null)
            streamingFilters.fill(null)
        }

        _isMonitoring.value = true

        startTimeTick()
        startSensorCollection(sensorType, category)
    }

    /**
     * SIX_COMPONENT readings come from a combined flow that carries several values per reading;
     * every other category observes its single sensor type. Cancelling the previous job first
     * leaves one collector feeding the buffer.
     */
    private fun startSensorCollection(sensorType: Int, category: SensorCategory) {
        monitoringJob?.cancel()
        val sensorFlow = if (category == SensorCategory.SIX_COMPONENT) {
            sensorHelper.observeSixComponent(category.recommendedDelay)
        } else {
            sensorHelper.observeSensor(sensorType, category.recommendedDelay)
        }
        monitoringJob = viewModelScope.launch {
            // The display mode is read once per reading, so a cap stop inside the RECORDING branch
            // takes effect from the next reading.
            sensorFlow.collect { reading ->
                val mode = _displayMode.value

                // 1. 写入环形缓冲区（供流式显示）
                streamingBuffer.add(reading)

                // 2. 采样率
                updateSampleRate()

                // 3. 流式频谱引擎馈送（加速度 + 陀螺仪，按轴）
                val isStreamSpectroTab = (category == SensorCategory.ACCELEROMETER || category == SensorCategory.GYROSCOPE)
                if (isStreamSpectroTab) {
                    // Bounding by both the reading length and numAxes keeps the index inside the
                    // values array and inside the configured engines.
                    val maxAxis = minOf(reading.values.size, numAxes)
                    for (a in 0 until maxAxis) {
                        val engine = streamingSpectrogramEngines[a] ?: continue
                        val converted = reading.values[a] * (category.conversionForAxis(a))
                        // Values are converted to display units before filtering; an axis without
                        // a filter feeds its converted value unchanged.
                        val filtered = streamingFilters[a]?.filter(converted) ?: converted
                        engine.feed(filtered, reading.utcTimeMillis)
                    }
                    // 更新显示为当前选中轴
                    val sel = _selectedAxis.value
                    val selEngine = streamingSpectrogramEngines[sel]
                    if (selEngine != null) {
                        // The streaming spectrogram shows the selected axis' whole waterfall and
                        // is replaced on every reading. This also overwrites the frames that
                        // setFilterFreqs and setFftSize kept on screen.
                        _streamingSpectrogram.value = selEngine.getWaterfallRows()
                    }
                }

                when (mode) {
                    DisplayMode.STREAMING -> {
                        // 从环形缓冲区派生时域波形（不限点数，完整展现环形缓冲区中的数据）
                        val axis = _selectedAxis.value
                        // The whole buffer is remapped on every reading, so the trace shows
                        // exactly what the buffer holds; coerceIn makes a reading with fewer
                        // values fall back to its last value.
                        _streamingTrace.value = streamingBuffer.toList().map { s ->
                            val ax = axis.coerceIn(0, s.values.size - 1)
                            s.utcTimeMillis to (s.values[ax] * category.conversionForAxis(ax))
                        }
                    }
                    // recordingFullData grows without limit until the stop, and the trace below is
                    // remapped from all of it on each reading. At 50 Hz near the 10-minute cap,
                    // that is about 30,000 points converted per reading.
                    DisplayMode.RECORDING -> {
                        // 录制模式：完整保留数据并实时更新频谱（不截断）
                        recordingFullData.add(reading)
                        // 完整波形
                        val axis = _selectedAxis.value.coerceIn(0, reading.values.size - 1)
                        _recordingTrace.value = recordingFullData.map { s ->
                            val a = axis.coerceIn(0, s.values.size - 1)
                            s.utcTimeMillis to (s.values[a] * category.conversionForAxis(a))
                        }
                        // 录制频谱（实时计算，不截断）
                        val isRecSpectroTab = (category == SensorCategory.ACCELEROMETER || category == SensorCategory.GYROSCOPE)
                        if (isRecSpectroTab) {
                            val maxAxis = minOf(reading.values.size, numAxes)
                            for (a in 0 until maxAxis) {
                                val engine = recordingSpectrogramEngines[a] ?: continue
                                val converted = reading.values[a] * (category.conversionForAxis(a))
                                val filtered = recordingFilters[a]?.filter(converted) ?: converted
                                // History is appended only when feed reports true, so each entry
                                // is one new frame, not a copy of the whole waterfall.
                                val fed = engine.feed(filtered, reading.utcTimeMillis)
                                if (fed) {
                                    val rows = engine.getWaterfallRows()
                                    if (rows.isNotEmpty()) recordingSpectrogramHistory[a].add(rows.last())
                                }
                            }
                            // Publishing a fresh copy of the history gives the StateFlow a new
                            // list each time, even though the history list itself is mutated in
                            // place.
                            _recordingSpectrogram.value = recordingSpectrogramHistory[axis].toList()
                        }
                        _recordingSampleCount.value = recordingFullData.size
                        // Elapsed time is measured on sensor timestamps against the aligned start,
                        // not on the wall clock. Reaching MAX_RECORDING_MS stops the recording and
                        // writes the CSV, as a timed stop does.
                        val elapsed = reading.utcTimeMillis - recordingStartUtcMs
                        _recordingElapsed.value = elapsed
                        // The export here uses the application context through
                        // exportRecordingCsv's default argument.
                        if (elapsed >= MAX_RECORDING_MS) { stopRecordingInternal(); exportRecordingCsv() }
                    }
                    DisplayMode.FROZEN -> { /* 冻结中不更新 */ }
                }

                // 更新当前值显示
                if (category == SensorCategory.SIX_COMPONENT) {
                    // 六分量：展示选中轴的数值
                    val sel = _selectedAxis.value.coerceIn(0, reading.values.size - 1)
                    val labels = category.axisLabels
                    val label = labels.getOrElse(sel) { "" }
                    val value = reading.values[sel] * category.conversionForAxis(sel)
                    // These strings use the default locale, so the decimal separator can differ
                    // from the CSV, which forces Locale.US.
                    _currentValue.value = "%s:%.3f".format(label, value)
                } else if (category.hasMultiAxis) {
                    val labels = category.axisLabels
                    // Each axis is shown with its label, e.g. labels X and Y with converted values
                    // 0.5 and -1 give "X:0.500 Y:-1.000".
                    val formatted = reading.values.mapIndexed { i, v ->
                        "%s:%.3f".format(labels.getOrElse(i) { "" }, v * category.conversionForAxis(i))
                    }
                    _currentValue.value = formatted.joinToString(" ")
                } else {
                    reading.values.firstOrNull()?.let {
                        _currentValue.value = "%.3f %s".format(it * category.conversionForAxis(0), category.unit)
                    }
                }
            }
        }
    }

    /**
     * Counts readings over windows of at least two seconds of wall-clock time: 100 readings after
     * 2000 ms publish 50 Hz. Until a window closes, the last published value remains, which is 0
     * at first.
     */
    private fun updateSampleRate() {
        sampleCount++
        val elapsed = System.currentTimeMillis() - sampleCountStartMs
        if (elapsed >= 2000L) {
            _sampleRate.value = sampleCount * 1000f / elapsed
            sampleCount = 0
            sampleCountStartMs = System.currentTimeMillis()
        }
    }

    /**
     * Formats only the minutes, seconds and milliseconds of the device clock in UTC, e.g.
     * "07:42.130 UTC"; the hour is dropped.
     */
    private val utcFormatter = SimpleDateFormat("mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Refreshes the clock text about five times a second until stopMonitoring cancels the job.
     */
    private fun startTimeTick() {
        timeTickJob?.cancel()
        timeTickJob = viewModelScope.launch {
            while (isActive) {
                _gpsTimeDisplay.value = utcFormatter.format(Date()) + " UTC"
                delay(200L)
            }
        }
    }

    /**
     * Cancelling recordingJob drops any countdown or pending timed stop, but displayMode,
     * isRecording and the recording data are left as they are. Engines are reset and released only
     * in the current numAxes slots; filters are kept.
     */
    fun stopMonitoring() {
        monitoringJob?.cancel()
        monitoringJob = null
        recordingJob?.cancel()
        recordingJob = null
        // 倒数随录制任务一起取消，不留倒数文本
        _countdownText.value = ""
        timeTickJob?.cancel()
        timeTickJob = null
        _isMonitoring.value = false
        axisRange().forEach {
            streamingSpectrogramEngines[it]?.reset()
            streamingSpectrogramEngines[it] = null
        }
        axisRange().forEach {
            recordingSpectrogramEngines[it]?.reset()
            recordingSpectrogramEngines[it] = null
        }
    }

    /**
     * The collect loop reads the new axis on its next reading, while this method updates the
     * displays at once. In RECORDING or FROZEN mode the trace is rebuilt with the axis clamped to
     * numAxes - 1, and missing values are drawn as 0.
     */
    fun selectAxis(axis: Int) {
        if (axis == _selectedAxis.value) return
        _selectedAxis.value = axis
        // 切换轴时更新显示
        val streamEngine = streamingSpectrogramEngines[axis]
        _streamingSpectrogram.value = streamEngine?.getWaterfallRows() ?: emptyList()
        if (_displayMode.value == DisplayMode.RECORDING || _displayMode.value == DisplayMode.FROZEN) {
            _recordingSpectrogram.value = recordingSpectrogramHistory[axis].toList()
        }
        // 更新录制波形轴（用于轴切换时重绘）
        if (_displayMode.value == DisplayMode.RECORDING || _displayMode.value == DisplayMode.FROZEN) {
            val cat = currentCategory ?: return
            if (recordingFullData.isNotEmpty()) {
                val a = axis.coerceIn(0, numAxes - 1)
                _recordingTrace.value = recordingFullData.map { s ->
                    s.utcTimeMillis to (s.values.getOrElse(a) { 0f } * cat.conversionForAxis(a))
                }
            }
        }
    }

    // ==================== 滤波器 & FFT 操作 ====================

    fun setFilterFreqs(fsText: String, feText: String) {
        // Text that is not a number falls back to 1 Hz low and 20 Hz high, e.g. "" and "30" give a
        // band of 1 to 30 Hz. Filters take the new band and clear their state. The engines are
        // reset, yet the selected axis' old frames stay on screen until the next reading replaces
        // them.
        _fs.value = fsText
        _fe.value = feText
        val fsVal = fsText.toFloatOrNull() ?: 1f
        val feVal = feText.toFloatOrNull() ?: 20f

        // 更新各轴滤波器参数（流式与录制）
        (streamingFilters + recordingFilters).filterNotNull().forEach {
            it.lowHz = fsVal
            it.highHz = feVal
            it.reset()
        }

        // 重置流式频谱（参数变化后需重建）
        val curSel = _selectedAxis.value
        val oldStream = streamingSpectrogramEngines[curSel]?.getWaterfallRows() ?: emptyList()
        axisRange().forEach { streamingSpectrogramEngines[it]?.reset() }
        _streamingSpectrogram.value = oldStream

        // 重置录制频谱引擎（参数变化后需重建）；recordingSpectrogramHistory 保留不清空
        val oldRecording = recordingSpectrogramEngines[curSel]?.getWaterfallRows() ?: emptyList()
        axisRange().forEach { recordingSpectrogramEngines[it]?.reset() }
        // The recording display is replaced only when the engine had frames, so an empty engine
        // does not blank the history already shown.
        if (oldRecording.isNotEmpty()) {
            _recordingSpectrogram.value = oldRecording
        }
    }

    /**
     * Engines are rebuilt rather than reset, using the estimated rate for the current category or
     * 50 Hz when no sensor is chosen. The old frames of the selected axis stay visible until the
     * next reading, and the filters keep their band but lose their state.
     */
    fun setFftSize(size: Int) {
        if (size == currentFftSize) return
        val cat = currentCategory
        val sr = if (cat != null) estimateSampleRate(cat.recommendedDelay) else 50f

        // 流式频谱：保留当前帧，更新引擎参数并填充旧帧
        val curSel = _selectedAxis.value
        val oldStreamFrames = streamingSpectrogramEngines[curSel]?.getWaterfallRows() ?: emptyList()
        // Stored before the engines are built, so a later beginRecording uses the same size.
        currentFftSize = size
        axisRange().forEach {
            streamingSpectrogramEngines[it] = SpectrogramEngine(fftSize = size, hopSize = size, sampleRateHz = sr)
        }
        _streamingSpectrogram.value = oldStreamFrames

        // 录制频谱：保留当前帧，更新引擎参数；recordingSpectrogramHistory 保留不清空
        val oldRecFrames = recordingSpectrogramEngines[curSel]?.getWaterfallRows() ?: emptyList()
        axisRange().forEach {
            recordingSpectrogramEngines[it] = SpectrogramEngine(fftSize = size, hopSize = size, sampleRateHz = sr)
        }
        if (oldRecFrames.isNotEmpty()) {
            _recordingSpectrogram.value = oldRecFrames
        }
        // 重置各轴滤波器
        (streamingFilters + recordingFilters).forEach { it?.reset() }
    }

    /**
     * Reads the current text flows, so filters built later in startMonitoring or beginRecording
     * pick up the last band set by setFilterFreqs.
     */
    private fun newFilter(sr: Float) = StreamingFilter(sampleRateHz = sr).apply {
        lowHz = _fs.value.toFloatOrNull() ?: 1f
        highHz = _fe.value.toFloatOrNull() ?: 20f
    }

    // ==================== 录制 ====================

    private var recordingStartUtcMs = 0L
    /**
     * recordingStartUtcMs holds the aligned start second in ms, which the collect loop measures
     * elapsed time against; this text is its formatted form for the CSV header.
     */
    private var recordingStartGpsTime = ""

    fun startRecording() {
        startRecordingInternal(null)
    }

    fun startTimedRecording(durationSec: Int) {
        startRecordingInternal(durationSec)
    }

    /**
     * A recording only starts from STREAMING, so a second recording needs refreshDisplay after a
     * stop. During the countdown the mode is still STREAMING, so calling again cancels the
     * countdown and restarts it. Cancelling the job before beginRecording runs leaves nothing
     * recorded.
     */
    private fun startRecordingInternal(autoStopSec: Int?) {
        if (_displayMode.value != DisplayMode.STREAMING) return
        recordingJob?.cancel()
        recordingJob = viewModelScope.launch {
            // ── 1. 倒数 2,1 ──
            for (i in 2 downTo 1) {
                _countdownText.value = "${i}s..."
                delay(1000)
            }

            // ── 2. 对齐到下一个 UTC 秒 ──
            _countdownText.value = "对齐..."
            val now = System.currentTimeMillis()
            // Example: now = 5400 ms gives ceil(5.4) = 6, so nextSec is 6000 and the wait is 600
            // ms; at exactly 6000 ms recording starts with no wait.
            val nextSec = ceil(now / 1000.0).toLong() * 1000
            val waitMs = (nextSec - now).coerceAtLeast(0L)
            if (waitMs > 0) delay(waitMs)

            // ── 3. 开始录制 ──
            beginRecording(nextSec)

            // ── 4. 如需自动停止，等待指定时间 ──
            if (autoStopSec != null) {
                // The timed stop is counted from the aligned start by delay, not from sensor
                // timestamps. If the 10-minute cap already ended the recording, the isRecording
                // check skips the second stop and export. A manual stop cancels this job and
                // exports itself; stopMonitoring cancels it, which also drops the pending export.
                delay(autoStopSec * 1000L)
                if (_isRecording.value) {
                    stopRecordingInternal()
                    exportRecordingCsv(getApplication())
                }
            }
        }
    }

    /**
     * Recording state, the streaming buffer and the spectrograms are cleared before displayMode
     * becomes RECORDING, so the first reading appended lands in empty lists. Recording engines and
     * filters are built only when the sensor has a spectrogram.
     */
    private fun beginRecording(startUtcMs: Long) {
        _countdownText.value = ""
        _recordingTrace.value = emptyList()
        _recordingSpectrogram.value = emptyList()
        axisRange().forEach { recordingSpectrogramHistory[it].clear() }
        recordingFullData.clear()
        _recordingSampleCount.value = 0
        recordingStartUtcMs = startUtcMs
        // Because the start is aligned to a second, the milliseconds always read .000, e.g.
        // "12:00:06.000 UTC" after the date.
        recordingStartGpsTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(startUtcMs)) + " UTC"

        // 清除旧数据
        streamingBuffer.clear()
        axisRange().forEach { streamingSpectrogramEngines[it]?.reset() }
        _streamingTrace.value = emptyList()
        _streamingSpectrogram.value = emptyList()

        // 初始化录制频谱引擎
        if (_hasSpectrogram.value) {
            val sr = estimateSampleRate(currentCategory?.recommendedDelay ?: android.hardware.SensorManager.SENSOR_DELAY_GAME)
            axisRange().forEach {
                recordingSpectrogramEngines[it] = SpectrogramEngine(
                    fftSize = currentFftSize, hopSize = currentFftSize, sampleRateHz = sr
                )
                recordingFilters[it] = newFilter(sr)
            }
        }

        _displayMode.value = DisplayMode.RECORDING
        _isRecording.value = true

        _exportFilePath.value = null
        Log.d("SensorVM", "开始记录 @ $recordingStartGpsTime")
    }

    /**
     * This also works during a countdown. The job is cancelled, the mode still turns FROZEN, and
     * the export returns null because the trace is empty; otherwise it returns the path of the
     * written file.
     */
    fun stopRecording(context: Context): String? {
        // 倒数或对齐中停止时，取消待开始的录制
        recordingJob?.cancel()
        stopRecordingInternal()
        return exportRecordingCsv(context)
    }

    private fun exportRecordingCsv(context: Context = getApplication()): String? {
        // The trace, not recordingFullData, decides whether anything is written; both are updated
        // together in RECORDING mode.
        if (_recordingTrace.value.isEmpty()) return null
        val file = exportToCsv(context)
        _exportFilePath.value = file.absolutePath
        Log.d("SensorVM", "CSV已保存: ${file.absolutePath}")
        return file.absolutePath
    }

    /**
     * recordingJob is not cancelled here, so callers that need that cancel it first, and a timed
     * stop checks isRecording instead. The data stays in memory for the frozen view and for the
     * export that follows.
     */
    private fun stopRecordingInternal() {
        // 切换到冻结模式 — 不清空任何数据，保持录制结果
        _displayMode.value = DisplayMode.FROZEN
        _isRecording.value = false
        _countdownText.value = ""
        // 保留: _recordingTrace, _recordingSpectrogram, recordingFullData
        Log.d("SensorVM", "停止记录，trace=${_recordingTrace.value.size} spectrogram=${_recordingSpectrogram.value.size}")
    }

    /**
     * 刷新显示：清除录制数据和频谱，恢复流式波形和实时频谱
     */
    fun refreshDisplay() {
        // This is the only path from FROZEN back to STREAMING. Recording engines are released and
        // the histories cleared, while the recording filters keep their settings.
        _displayMode.value = DisplayMode.STREAMING
        _isRecording.value = false
        _countdownText.value = ""
        // 清除录制数据
        _recordingTrace.value = emptyList()
        _recordingSpectrogram.value = emptyList()
        recordingFullData.clear()
        _recordingSampleCount.value = 0
        _recordingElapsed.value = 0L
        _exportFilePath.value = null
        // 清除录制频谱引擎
        axisRange().forEach { recordingSpectrogramEngines[it]?.reset() }
        axisRange().forEach { recordingSpectrogramEngines[it] = null }
        axisRange().forEach { recordingSpectrogramHistory[it].clear() }
        // 清除流式数据
        streamingBuffer.clear()
        axisRange().forEach { streamingSpectrogramEngines[it]?.reset() }
        _streamingTrace.value = emptyList()
        _streamingSpectrogram.value = emptyList()
        Log.d("SensorVM", "刷新显示，回到流式模式")
    }

    /**
     * The file goes under cacheDir/sensor_exports, and its name uses the export time in UTC, not
     * the recording start. The time column is evenly spaced at i * dt rather than taken from
     * sensor timestamps. Each row writes every value of the reading, converted per axis.
     */
    private fun exportToCsv(context: Context): File {
        val cat = currentCategory
        val exportDir = File(context.cacheDir, "sensor_exports").apply { mkdirs() }
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val fileName = "${cat?.displayName ?: "sensor"}_${ts.format(Date())}.csv"
        val file = File(exportDir, fileName)

        val creator = UserPreferences(context).getCreator() ?: "未知"
        val phoneModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        val gpsCoord = getGpsCoord(context)

        val data = recordingFullData.toList()
        // dt is the mean interval: 501 readings spanning 10,000 ms give 10000 / 500 / 1000 = 0.02
        // s. With fewer than two readings it falls back to the estimated rate, e.g. 1 / 50 = 0.02
        // s.
        val dt = if (data.size >= 2) {
            val totalMs = data.last().utcTimeMillis - data.first().utcTimeMillis
            totalMs.toFloat() / (data.size - 1) / 1000f
        } else 1f / estimateSampleRate(cat?.recommendedDelay ?: android.hardware.SensorManager.SENSOR_DELAY_GAME)

        FileWriter(file).use { w ->
            // 元数据头
            w.write("# 传感器: ${cat?.displayName ?: "未知"}\n")
            w.write("# 用户名: $creator\n")
            w.write("# 手机型号: $phoneModel\n")
            w.write("# GPS坐标: $gpsCoord\n")
            w.write("# 单位: ${cat?.unit ?: ""}\n")
            w.write("# GPS开始时间: $recordingStartGpsTime\n")
            w.write("# 采样间隔: %.4fs\n".format(Locale.US, dt))
            w.write("# 数据条数: ${data.size}\n")

            // 列标题：只保留值列
            val axisH = if (cat?.hasMultiAxis == true) cat.axisLabels.joinToString(",") else "value"
            w.write("time_s,$axisH\n")

            // 数据行
            data.forEachIndexed { i, s ->
                val timeS = i * dt
                w.write("%.3f".format(Locale.US, timeS))
                s.values.forEachIndexed { ax, v ->
                    val converted = v * (cat?.conversionForAxis(ax) ?: 1f)
                    w.write(",%.6f".format(Locale.US, converted))
                }
                w.write("\n")
            }
        }
        return file
    }

    /**
     * Picks the most recent last known fix across the enabled providers. No location service, no
     * fix, or a SecurityException from a missing permission all give "无"; coordinates use six
     * decimals under Locale.US.
     */
    private fun getGpsCoord(context: Context): String {
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return "无"
            @Suppress("MissingPermission")
            val loc = lm.getProviders(true)
                .mapNotNull { p -> lm.getLastKnownLocation(p) }
                .maxByOrNull { it.time }
            if (loc != null) "%.6f, %.6f".format(Locale.US, loc.latitude, loc.longitude) else "无"
        } catch (_: SecurityException) { "无" }
    }

    // ==================== 工具方法 ====================

    fun isAccelerometer(): Boolean = currentCategory == SensorCategory.ACCELEROMETER

    fun getCurrentUnit(): String = currentCategory?.unit ?: ""

    fun getAxisLabels(): List<String> = currentCategory?.axisLabels ?: emptyList()

    /**
     * Stopping here cancels every job but does not export a recording in progress.
     */
    override fun onCleared() {
        super.onCleared()
        stopMonitoring()
    }

    /**
     * These are fixed guesses per delay constant, not measured rates; any other delay, including
     * SENSOR_DELAY_NORMAL or a period in microseconds, maps to 25 Hz.
     */
    private fun estimateSampleRate(delay: Int): Float = when (delay) {
        android.hardware.SensorManager.SENSOR_DELAY_FASTEST -> 200f
        android.hardware.SensorManager.SENSOR_DELAY_GAME -> 50f
        android.hardware.SensorManager.SENSOR_DELAY_UI -> 15f
        else -> 25f
    }
}
