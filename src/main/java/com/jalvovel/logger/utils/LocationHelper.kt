/*
 * Gets one device location through Android's LocationManager and hands it to a coroutine caller.
 * getCurrentLocation checks a breaker flag and the runtime permission, asks GPS for a single fix,
 * then falls back to the network provider, returning the first non-null result or null. Each
 * request wraps LocationListener callbacks, which run on the main looper, in a cancellable
 * coroutine. Whichever comes first (a fix, the provider being disabled, the timeout, cancellation
 * or an exception) ends the request, and the isCompleted checks stop later events from resuming it
 * again. A separate path collects several fixes and either averages them or picks the best one,
 * while getAccuracyLevel turns an accuracy radius into a label for the logs.
 */
package com.jalvovel.logger.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the shared isLocationUnavailable flag, so repeated getCurrentLocation calls on one
 * instance share breaker state, while a new instance starts with it cleared.
 */
class LocationHelper(private val context: Context) {

    /**
     * Looked up once when the object is built; the non-null `as` cast makes construction throw if
     * the lookup yields null.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Circuit-breaker flag. It is set when a SecurityException is caught here or, for a provider
     * other than GPS, in requestSingleLocationUpdate. Once set, every later getCurrentLocation call
     * returns null without requesting anything, and nothing in this class sets it back to false.
     */
    private var isLocationUnavailable = false  // 定位服务熔断标志

    /**
     * 获取当前位置
     *
     * 先通过GPS请求单次位置更新，失败后再尝试网络定位。
     *
     * @return Location对象，失败时返回null
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(): Location? {
        // 熔断检查
        if (isLocationUnavailable) {
            // Returns before the permission check and before any provider is touched, so a tripped
            // breaker costs nothing per call.
            Log.w("LocationHelper", "【定位】定位服务已熔断，跳过请求")
            return null
        }

        Log.d("LocationHelper", "【定位】========== 开始获取位置 ==========")

        // 检查权限
        if (!hasLocationPermission()) {
            Log.w("LocationHelper", "【定位】❌ 未授予定位权限，请检查应用权限设置")
            Log.w("LocationHelper", "【定位】💡 请在系统设置中授予ACCESS_FINE_LOCATION或ACCESS_COARSE_LOCATION权限")
            // A missing permission returns null without tripping the breaker, so a permission
            // granted later takes effect on the very next call.
            return null
        }

        try {
            // 先尝试GPS定位
            Log.d("LocationHelper", "【定位】步骤1/2: 尝试通过GPS获取位置...")
            // The worst-case wait is about 25 s: 15000 ms for GPS and then 10000 ms for network. A
            // disabled provider returns null at once and skips its share of that wait.
            val gpsLocation = requestSingleLocationUpdate(
                LocationManager.GPS_PROVIDER,
                timeoutMs = 15000
            )
            // Null here can mean the provider is disabled, the request timed out, the provider was
            // disabled mid-request, or an exception was caught inside the request.
            // requestSingleLocationUpdate folds all of these into null, so this method cannot tell
            // them apart.
            if (gpsLocation != null) {
                Log.d("LocationHelper", "【定位】✅✅✅ GPS定位成功!")
                Log.d("LocationHelper", "【定位】   纬度: ${gpsLocation.latitude}")
                Log.d("LocationHelper", "【定位】   经度: ${gpsLocation.longitude}")
                Log.d("LocationHelper", "【定位】   精度: ${gpsLocation.accuracy}米 (${getAccuracyLevel(gpsLocation.accuracy)})")
                Log.d("LocationHelper", "【定位】====================================")
                return gpsLocation
            }

            // 如果GPS失败，尝试网络定位
            Log.w("LocationHelper", "【定位】⚠️ GPS定位超时或失败")
            Log.d("LocationHelper", "【定位】步骤2/2: 尝试通过网络获取位置...")
            // Only reached when GPS produced nothing, including the coarse-only case where the GPS
            // request throws SecurityException but leaves the breaker off.
            val networkLocation = requestSingleLocationUpdate(
                LocationManager.NETWORK_PROVIDER,
                timeoutMs = 10000
            )
            if (networkLocation != null) {
                Log.d("LocationHelper", "【定位】✅✅✅ 网络定位成功!")
                Log.d("LocationHelper", "【定位】   纬度: ${networkLocation.latitude}")
                Log.d("LocationHelper", "【定位】   经度: ${networkLocation.longitude}")
                Log.d("LocationHelper", "【定位】   精度: ${networkLocation.accuracy}米 (${getAccuracyLevel(networkLocation.accuracy)})")
                Log.d("LocationHelper", "【定位】====================================")
                return networkLocation
            }

            // 所有方式均失败，输出排查建议
            Log.w("LocationHelper", "【定位】❌❌❌ 所有定位方式均失败")
            Log.w("LocationHelper", "【定位】====================================")
            Log.w("LocationHelper", "【定位】💡 解决方案:")
            Log.w("LocationHelper", "【定位】   方法1: adb emu geo fix 116.4074 39.9042")
            Log.w("LocationHelper", "【定位】   方法2: 模拟器 '...' → Location → 设置坐标 → Send")
            Log.w("LocationHelper", "【定位】   方法3: 真机开启GPS并到室外获取信号")
            Log.w("LocationHelper", "【定位】====================================")

            // Ordinary failure of both providers leaves isLocationUnavailable untouched, so the
            // next call tries both again.
            return null

        } catch (e: CancellationException) {
            // CancellationException is itself an Exception. Without this rethrow the branch below
            // would swallow a cancellation and turn it into a null result instead of letting it
            // propagate.
            throw e
        } catch (e: Exception) {
            Log.e("LocationHelper", "【定位】❌❌❌ 获取位置异常: ${e.message}", e)
            Log.e("LocationHelper", "【定位】异常类型: ${e.javaClass.simpleName}")

            // 检测安全异常，触发熔断
            if (e is SecurityException) {
                // This is the same breaker that requestSingleLocationUpdate trips for its own
                // non-GPS SecurityException, so either path disables all later requests.
                isLocationUnavailable = true
                Log.w("LocationHelper", "【定位】⚠️ 检测到安全异常，已开启熔断机制")
            }

            // Any exception that reaches this point ends the call with null; only
            // SecurityException also changes state for later calls.
            return null
        }
    }


    /**
     * 多次定位采样并计算平均值
     */
    @SuppressLint("MissingPermission")
    private suspend fun requestMultipleLocationUpdates(
        provider: String,
        sampleCount: Int,
        sampleIntervalMs: Long,
        totalTimeoutMs: Long
    ): Location? = suspendCancellableCoroutine { continuation ->

        try {
            // A disabled provider resumes with null before any listener is registered, so there is
            // nothing to clean up.
            if (!locationManager.isProviderEnabled(provider)) {
                Log.w("LocationHelper", "【定位】Provider [$provider] 不可用")
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            Log.d("LocationHelper", "【定位】正在请求 [$provider] 多次位置更新...")
            Log.d("LocationHelper", "【定位】   采样次数: $sampleCount")
            Log.d("LocationHelper", "【定位】   采样间隔: ${sampleIntervalMs}ms")
            Log.d("LocationHelper", "【定位】   总超时: ${totalTimeoutMs}ms")

            // 存储采样结果
            val locations = mutableListOf<Location>()
            var completedSamples = 0

            // This listener and the timeout Runnable both run on the main looper, so the locations
            // list is only touched from that thread.
            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    val accuracy = location.accuracy
                    Log.d("LocationHelper", "【定位】📍 采样 ${locations.size + 1}/$sampleCount:")
                    Log.d("LocationHelper", "【定位】   位置: ${location.latitude}, ${location.longitude}")
                    Log.d("LocationHelper", "【定位】   精度: ${accuracy}米 (${getAccuracyLevel(accuracy)})")

                    // The sample is added before the size check, so the list is never empty when
                    // calculateAverageLocation runs. With sampleCount = 3, the third callback
                    // makes the size 3 and all three fixes are averaged; with sampleCount of zero
                    // or less, the first fix alone completes the request.
                    locations.add(location)
                    completedSamples++

                    // 如果已经收集到足够的样本，计算平均值
                    if (locations.size >= sampleCount) {
                        Log.d("LocationHelper", "【定位】✅ 采样完成，正在计算平均值...")

                        // 停止位置更新
                        locationManager.removeUpdates(this)

                        // 计算平均位置
                        val avgLocation = calculateAverageLocation(locations)

                        Log.d("LocationHelper", "【定位】✅ 平均位置: ${avgLocation.latitude}, ${avgLocation.longitude}")
                        Log.d("LocationHelper", "【定位】✅ 平均精度: ${avgLocation.accuracy}米")

                        // The timeout or a cancellation may already have completed the
                        // continuation, and resuming twice would throw.
                        if (!continuation.isCompleted) {
                            continuation.resume(avgLocation)
                        }
                    }
                }

                // Only logs the status; unlike onProviderDisabled in the single-fix listener, none
                // of these callbacks ends the request.
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    val statusText = when (status) {
                        LocationProvider.AVAILABLE -> "可用"
                        LocationProvider.OUT_OF_SERVICE -> "服务中断"
                        LocationProvider.TEMPORARILY_UNAVAILABLE -> "暂时不可用"
                        else -> "未知($status)"
                    }
                    Log.d("LocationHelper", "【定位】状态变化: $provider -> $statusText")
                }

                override fun onProviderEnabled(provider: String) {
                    Log.d("LocationHelper", "【定位】Provider启用: $provider")
                }

                override fun onProviderDisabled(provider: String) {
                    Log.w("LocationHelper", "【定位】Provider禁用: $provider")
                }
            }

            // 开始位置更新
            locationManager.requestLocationUpdates(
                provider,
                sampleIntervalMs,  // 最小时间间隔
                0f,                // 最小距离变化
                locationListener,
                Looper.getMainLooper()
            )

            // 总超时
            val handler = Handler(Looper.getMainLooper())
            // The minimum time between updates is sampleIntervalMs, so totalTimeoutMs must leave
            // room for the whole run. For example, 3 samples at 2000 ms need at least about 4000
            // ms after the first fix. On timeout, a partial run returns the single fix with the
            // smallest accuracy radius rather than an average: samples at 12 m and 30 m return the
            // 12 m fix unchanged.
            val timeoutRunnable = object : Runnable {
                override fun run() {
                    if (!continuation.isCompleted) {
                        // 即使未达到采样次数，也返回已有样本中精度最佳的一个
                        if (locations.isNotEmpty()) {
                            Log.w("LocationHelper", "【定位】⏱️ 超时，但已采集${locations.size}个样本，使用最佳样本")
                            // Cannot be null here because the list was just checked to be
                            // non-empty; the null check below only satisfies the type.
                            val bestLocation = locations.minByOrNull { it.accuracy }
                            locationManager.removeUpdates(locationListener)
                            if (bestLocation != null && !continuation.isCompleted) {
                                continuation.resume(bestLocation)
                            }
                        } else {
                            Log.w("LocationHelper", "【定位】⏱️ 请求超时 ($totalTimeoutMs ms)，无样本")
                            locationManager.removeUpdates(locationListener)
                            continuation.resume(null)
                        }
                    }
                }
            }
            // The delay starts when updates are requested, not when the first fix arrives.
            handler.postDelayed(timeoutRunnable, totalTimeoutMs)

            // 取消时清理
            continuation.invokeOnCancellation {
                // When the caller cancels, the listener is unregistered so the provider stops
                // delivering fixes to a finished request.
                locationManager.removeUpdates(locationListener)
                Log.d("LocationHelper", "【定位】请求已取消")
            }

        } catch (e: Exception) {
            Log.e("LocationHelper", "【定位】❌ 请求位置更新失败: ${e.message}", e)
            // Unlike requestSingleLocationUpdate, a SecurityException here is logged and becomes
            // null without tripping the breaker.
            if (!continuation.isCompleted) {
                continuation.resume(null)
            }
        }
    }

    /**
     * 计算位置列表的平均值
     *
     * @param locations 位置列表
     * @return 平均位置
     */
    private fun calculateAverageLocation(locations: List<Location>): Location {
        if (locations.isEmpty()) {
            // Guards direct calls; the sampling listener always passes at least one fix.
            throw IllegalArgumentException("Location列表不能为空")
        }

        if (locations.size == 1) {
            // A single sample comes back as the original object, keeping its own provider, time
            // and other fields, whereas two or more produce a new object.
            return locations[0]
        }

        // 计算经纬度平均值
        val avgLatitude = locations.map { it.latitude }.average()
        val avgLongitude = locations.map { it.longitude }.average()

        // 取最佳精度
        val bestAccuracy = locations.minOf { it.accuracy }

        // 创建新的Location对象
        val avgLocation = Location("averaged").apply {
            latitude = avgLatitude
            longitude = avgLongitude
            accuracy = bestAccuracy
            time = System.currentTimeMillis()
        }

        Log.d("LocationHelper", "【定位】📊 平均计算:")
        Log.d("LocationHelper", "【定位】   样本数: ${locations.size}")
        Log.d("LocationHelper", "【定位】   平均纬度: $avgLatitude")
        Log.d("LocationHelper", "【定位】   平均经度: $avgLongitude")
        Log.d("LocationHelper", "【定位】   最佳精度: ${bestAccuracy}米")

        return avgLocation
    }

    /**
     * 核心方法：请求单次位置更新
     *
     * 1. 设置 minTime=0, minDistance=0 请求即时更新
     * 2. 回调在主线程 Looper 上接收
     * 3. Provider 被禁用时立即返回 null
     * 4. 只接受 onLocationChanged 回调的位置，超时返回 null
     */
    @SuppressLint("MissingPermission")
    private suspend fun requestSingleLocationUpdate(
        provider: String,
        timeoutMs: Long
    ): Location? = suspendCancellableCoroutine { continuation ->

        try {
            // 检查provider是否可用
            if (!locationManager.isProviderEnabled(provider)) {
                // With GPS switched off, getCurrentLocation moves straight on to the network
                // provider without waiting out the 15 s.
                Log.w("LocationHelper", "【定位】Provider [$provider] 不可用")
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }

            Log.d("LocationHelper", "【定位】正在请求 [$provider] 单次位置更新...")
            Log.d("LocationHelper", "【定位】   超时: ${timeoutMs}ms")

            // The first fix wins. Removing updates before resuming stops further callbacks from
            // arriving for a request that is already over.
            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    val accuracy = location.accuracy
                    Log.d("LocationHelper", "【定位】📍 获取到位置:")
                    Log.d("LocationHelper", "【定位】   位置: ${location.latitude}, ${location.longitude}")
                    Log.d("LocationHelper", "【定位】   精度: ${accuracy}米 (${getAccuracyLevel(accuracy)})")

                    // 停止位置更新
                    locationManager.removeUpdates(this)

                    // Guards against the timeout or onProviderDisabled having resumed first on the
                    // same looper.
                    if (!continuation.isCompleted) {
                        continuation.resume(location)
                    }
                }

                // Only logs; a status of OUT_OF_SERVICE does not end the request, which then waits
                // for a fix or the timeout.
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    val statusText = when (status) {
                        LocationProvider.AVAILABLE -> "可用"
                        LocationProvider.OUT_OF_SERVICE -> "服务停止"
                        LocationProvider.TEMPORARILY_UNAVAILABLE -> "暂时不可用"
                        else -> "未知状态($status)"
                    }
                    Log.d("LocationHelper", "【定位】[$provider] 状态变化: $statusText")
                }

                override fun onProviderEnabled(provider: String) {
                    Log.d("LocationHelper", "【定位】[$provider] 已启用")
                }

                override fun onProviderDisabled(provider: String) {
                    Log.w("LocationHelper", "【定位】[$provider] 已禁用")

                    // ⚠️ 关键：Provider被禁用时，立即返回失败，避免一直等待
                    if (!continuation.isCompleted) {
                        locationManager.removeUpdates(this)
                        continuation.resume(null)
                    }
                }
            }

            // 设置 minTime=0, minDistance=0，回调在主线程 Looper 上接收
            locationManager.requestLocationUpdates(
                provider,
                0,    // 最小时间间隔：0毫秒（立即更新）
                0f,   // 最小距离变化：0米（任何移动都触发）
                locationListener,
                Looper.getMainLooper()  // 在主线程接收回调
            )

            // 设置超时
            val handler = Handler(Looper.getMainLooper())
            // If no fix arrives within timeoutMs (15000 for GPS, 10000 for network), the listener
            // is removed and the request resolves to null.
            val timeoutRunnable = object : Runnable {
                override fun run() {
                    if (!continuation.isCompleted) {
                        Log.w("LocationHelper", "【定位】⏱️ 请求超时 ($timeoutMs ms)")
                        locationManager.removeUpdates(locationListener)
                        continuation.resume(null)
                    }
                }
            }
            // Posted after registration, so a SecurityException thrown by requestLocationUpdates
            // skips both the timer and the cancellation handler.
            handler.postDelayed(timeoutRunnable, timeoutMs)

            // 取消时清理
            continuation.invokeOnCancellation {
                // Cancelling the calling coroutine unregisters the listener.
                locationManager.removeUpdates(locationListener)
                Log.d("LocationHelper", "【定位】请求已取消")
            }

        } catch (e: SecurityException) {
            Log.e("LocationHelper", "【定位】❌ 安全异常: ${e.message}", e)
            // 触发熔断；GPS 被拒（如仅有粗略定位权限）时不熔断，网络定位仍可用
            if (provider != LocationManager.GPS_PROVIDER) isLocationUnavailable = true
            if (!continuation.isCompleted) {
                continuation.resume(null)
            }
        } catch (e: Exception) {
            // Any other failure becomes null without touching the breaker.
            Log.e("LocationHelper", "【定位】❌ 请求位置异常: ${e.message}", e)
            if (!continuation.isCompleted) {
                continuation.resume(null)
            }
        }
    }

    /**
     * 分析定位精度等级
     */
    private fun getAccuracyLevel(accuracy: Float): String {
        // Accuracy is a radius in meters, so a smaller value is better, and each bound is
        // inclusive. 10.0 gives the second label, 10.5 the third, and anything above 100 the last.
        return when {
            accuracy <= 5f -> "极高精度 🎯"
            accuracy <= 10f -> "高精度 ✅"
            accuracy <= 20f -> "中等精度 👍"
            accuracy <= 50f -> "低精度 ⚠️"
            accuracy <= 100f -> "很低精度 ❗"
            else -> "极低精度 ❌"
        }
    }

    /**
     * 获取最后已知位置
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(provider: String): Location? {
        // Returns a cached fix without waiting. A disabled provider, no cached fix and a caught
        // exception all yield null and are told apart only in the log; exceptions here never trip
        // the breaker.
        return try {
            val available = locationManager.isProviderEnabled(provider)
            if (available) {
                Log.d("LocationHelper", "【定位】Provider [$provider] 可用，正在获取最后已知位置...")
                val location = locationManager.getLastKnownLocation(provider)
                if (location != null) {
                    Log.d("LocationHelper", "【定位】Provider [$provider] 返回位置: 纬度=${location.latitude}, 经度=${location.longitude}")
                } else {
                    Log.d("LocationHelper", "【定位】Provider [$provider] 返回null（可能从未获取过位置）")
                }
                location
            } else {
                Log.w("LocationHelper", "【定位】Provider [$provider] 不可用，请在系统设置中启用")
                null
            }
        } catch (e: Exception) {
            Log.e("LocationHelper", "【定位】❌ 获取${provider}位置失败: ${e.message}", e)
            null
        }
    }


    /**
     * Reads the runtime grant state on every call, so a change made in system settings is picked
     * up without rebuilding the helper.
     */
    private fun hasLocationPermission(): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either grant is enough. With coarse only, the check passes but the GPS request can still
        // throw SecurityException, which requestSingleLocationUpdate handles without tripping the
        // breaker.
        return fineLocation || coarseLocation
    }

}
