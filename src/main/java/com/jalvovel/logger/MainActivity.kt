/*
 * Main entry activity: it applies the saved locale to the base context, shows the Compose UI, and
 * logs startup timings measured from process start. A ZIP opened from outside the app is copied
 * into the cache on the IO dispatcher. Its entry names are then checked, and only a project
 * archive is handed to ExternalZipOpen; a full backup or any other file gets a dialog instead.
 * After onCreate, a bound RTK Bluetooth device is connected in the background after a fixed delay.
 */
package com.jalvovel.logger

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.jalvovel.logger.rtk.RtkBinding
import com.jalvovel.logger.rtk.RtkBleService
import com.jalvovel.logger.utils.ExternalZipOpen
import com.jalvovel.logger.utils.LocaleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context?) {
        // With a null newBase there are no preferences, so the context is passed on unwrapped.
        val prefs = newBase?.getSharedPreferences("user_preferences", MODE_PRIVATE)
        val wrapped = if (prefs != null) {
            // prefs can only be non-null when newBase is non-null, so the !! here cannot throw.
            LocaleHelper.wrapContext(newBase!!, prefs)
        } else {
            newBase
        }
        super.attachBaseContext(wrapped)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("StartupTrace", "MainActivity.onCreate begin, since process start=${sinceProcessStartMs()}ms")

        // A recreate (language change) keeps the intent: its ZIP was already taken.
        if (savedInstanceState == null) handleExternalZip(intent)

        setContent {
            MainAppContent()
        }

        Log.d("StartupTrace", "MainActivity.onCreate end, since process start=${sinceProcessStartMs()}ms")
        // First frame callback for precise first-frame timing
        Choreographer.getInstance().postFrameCallback {
            Log.d("StartupTrace", "first frame callback, since process start=${sinceProcessStartMs()}ms")
            try {
                reportFullyDrawn()
            } catch (e: Exception) {
                Log.w("StartupTrace", "reportFullyDrawn failed: ${e.message}")
            }
        }
        // This runs on every onCreate, including recreates after a language change, so it may be
        // called again while a connection already exists.
        autoConnectRtkBinding()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later recreate sees this intent, which onCreate then
        // skips because savedInstanceState is non-null.
        setIntent(intent)
        handleExternalZip(intent)
    }

    /**
     * 处理外部 zip 打开：复制到缓存 → 校验 → 提交给 ExternalZipOpen。
     * 校验失败则弹提示让用户改用 App 内「导入项目」。
     */
    private fun handleExternalZip(intent: Intent?) {
        val uri = ExternalZipOpen.extractUri(intent)
        if (uri == null) {
            android.util.Log.d("MainActivity", "external zip: no uri, action=${intent?.action}")
            return
        }
        android.util.Log.d("MainActivity", "external zip uri=$uri")

        lifecycleScope.launch {
            var tempFile: java.io.File? = null
            val cacheFile = withContext(Dispatchers.IO) {
                try {
                    // tempFile is set before any stream is opened, so every failure path below can
                    // remove the partly written copy. The millisecond timestamp keeps separate
                    // opens from sharing a file name.
                    val target = java.io.File(cacheDir, "external_open_${System.currentTimeMillis()}.zip").also { tempFile = it }
                    val stream = when (uri.scheme) {
                        "file" -> {
                            // A file URI with no path yields null, which leads to the read-failure
                            // dialog.
                            val path = uri.path ?: return@withContext null
                            java.io.FileInputStream(java.io.File(path))
                        }
                        else -> contentResolver.openInputStream(uri)
                    } ?: return@withContext null
                    stream.use { input ->
                        target.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    target
                } catch (e: Exception) {
                    android.util.Log.w("MainActivity", "external zip copy failed: ${e.message}")
                    // 复制异常时删除可能已部分写入的临时文件，避免缓存目录残留
                    tempFile?.delete()
                    null
                }
            }
            // A null result covers a missing path, a null stream and any copy exception; in each
            // case the cache copy is deleted before the dialog.
            if (cacheFile == null) {
                // 无论是找不到文件、权限被拒还是拷贝异常退出，都可能留下缓存文件，先清理
                tempFile?.delete()
                // Only the file-scheme case uses a string resource for its message; other schemes
                // get a fixed text.
                val isFileScheme = uri.scheme == "file"
                runOnUiThread {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("无法打开文件")
                        .setMessage(
                            if (isFileScheme) getString(R.string.external_zip_file_read_failed)
                            else "无法打开文件：读取文件失败"
                        )
                        .setPositiveButton("知道了", null)
                        .show()
                }
                return@launch
            }
            android.util.Log.d("MainActivity", "external zip copied: ${cacheFile.absolutePath}")

            // 整库备份文件特殊检测（manifest.json + db/）→ 引导去设置页备份恢复。
            var isBackup = false
            var isProject = false
            try {
                // Only entry names are read, not their contents. For example, an archive with
                // manifest.json and db/main.db is a backup, and one with project_info.json is a
                // project.
                java.util.zip.ZipFile(cacheFile).use { zip ->
                    val names = zip.entries().asSequence().map { it.name }.toSet()
                    isBackup = "manifest.json" in names && names.any { it.startsWith("db/") }
                    isProject = "project_info.json" in names
                }
            } catch (e: Exception) {
                // A file that cannot be opened as a ZIP drops into the not-a-project branch below.
                isProject = false
            }

            when {
                // Backup is checked first, so an archive holding both manifest.json with db/
                // entries and project_info.json is treated as a backup. Rejected copies are
                // deleted, while a submitted copy stays in the cache for ExternalZipOpen.
                isBackup -> {
                    cacheFile.delete()
                    runOnUiThread {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("无法打开文件")
                            .setMessage("这是整库备份文件，请到 设置 → 备份恢复 中使用")
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                }
                !isProject -> {
                    cacheFile.delete()
                    runOnUiThread {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("无法打开文件")
                            .setMessage("无法打开：不是有效的 SeisLog 项目文件。可改用 App 内「导入项目」")
                            .setPositiveButton("知道了", null)
                            .show()
                    }
                }
                else -> {
                    // 提交缓存文件的 file:// Uri
                    ExternalZipOpen.submit(Uri.fromFile(cacheFile))
                }
            }
        }
    }

    /**
     * Milliseconds elapsed between SeismicApp.processStartMs and now, used only in the startup
     * logs.
     */
    private fun sinceProcessStartMs(): Long = SystemClock.elapsedRealtime() - SeismicApp.processStartMs

    /**
     * 启动时自动连接已绑定的 RTK 设备。
     * 延迟 2 秒执行。
     */
    private fun autoConnectRtkBinding() {
        val binding = RtkBinding(this)
        val mac = binding.deviceId
        // An empty deviceId means no device is bound, so nothing is connected.
        if (mac.isEmpty()) return

        val service = RtkBleService.getInstance(this)
        // The binding is registered with the service before the connection check, so an already
        // connected service still learns the bound address and name.
        service.setBound(mac, binding.deviceName)

        // 已连接则无需操作
        if (service.isConnected) return

        lifecycleScope.launch {
            // The coroutine belongs to lifecycleScope, so it is cancelled if the activity is
            // destroyed within these 2000 ms. A connect failure is logged and does not reach the
            // caller.
            delay(2000)
            android.util.Log.d("StartupTrace", "RTK autoConnect begin, since process start=${sinceProcessStartMs()}ms")
            try {
                service.autoConnectToTarget(mac)
            } catch (e: Exception) {
                android.util.Log.w("MainActivity", "RTK autoConnect failed: ${e.message}")
            }
        }
    }
}
