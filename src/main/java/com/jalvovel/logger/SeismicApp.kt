/*
 * Sets up the app process: it decides where the single Room database file lives, opens that
 * database lazily, and runs startup cleanup. onCreate asks StorageManager for a base directory,
 * copies any internal database files there through prepareCustomDbDir, and stores the result in
 * customDbDir. The getDatabasePath override then uses customDbDir for every path lookup Room
 * makes. The database getter builds one shared instance under a lock. openDatabase falls back to
 * internal storage if the custom directory fails, and closeDatabase clears the instance so the
 * next read reopens it. customDbDir must be settled before the first database access.
 */
package com.jalvovel.logger

import android.app.Application
import android.os.StrictMode
import android.os.SystemClock
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import com.jalvovel.logger.data.AppDatabase
import com.jalvovel.logger.utils.RecycleBinManager
import com.jalvovel.logger.utils.StorageManager
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration

/**
 * 应用级单例，负责持有 Room 数据库实例
 * 
 * - Room 数据库线程安全，在 Application 级别持有避免重复实例化
 */
class SeismicApp : Application() {
    
    // 用于确保仅创建一个数据库实例，应用级别持有
    @Volatile
    private var dbInstance: AppDatabase? = null
    
    /**
     * Directory holding the database files, or null for the platform's internal database
     * directory; it is read by getDatabasePath and reset to null when opening from it fails.
     */
    private var customDbDir: File? = null
    
    /**
     * Created on first use; that use reads database, so it opens the database on the calling
     * thread if nothing has opened it yet.
     */
    private val recycleBinManager by lazy {
        RecycleBinManager(this, database.stationDao())
    }
    
    /**
     * 重写 getDatabasePath 方法
     * 当使用自定义存储目录时，将数据库文件存放在外部目录
     */
    override fun getDatabasePath(name: String): File {
        // Example: with customDbDir /x, the name seismic_db resolves to /x/seismic_db; with null
        // it stays at the internal location.
        return customDbDir?.let { File(it, name) } ?: super.getDatabasePath(name)
    }
    
    /**
     * 获取数据库实例
     * 线程安全，使用 Double-Check Locking 确保单例
     */
    val database: AppDatabase
        get() = dbInstance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two instances.
            dbInstance ?: openDatabase().also { dbInstance = it }
        }

    /**
     * A close error is only logged; dbInstance is cleared either way, so the next database read
     * opens a fresh instance using whatever customDbDir is at that time.
     */
    fun closeDatabase() {
        synchronized(this) {
            try {
                dbInstance?.close()
            } catch (e: Exception) {
                Log.w("SeismicApp", "close database failed: ${e.message}")
            }
            dbInstance = null
        }
    }
    
    /**
     * 初始化数据库
     * 优先使用自定义存储目录，如果不可用则回退到内部存储
     * 
     * - 使用 WAL 日志模式
     * - 失败回退保证可用性
     */
    private fun openDatabase(): AppDatabase {
        val customDir = customDbDir
        if (customDir != null) {
            try {
                return buildAndOpenDatabase(customDir)
            } catch (e: Exception) {
                Log.e("SeismicApp", "自定义存储目录数据库初始化失败，回退到内部存储: ${e.message}", e)
                // Cleared so this open and later getDatabasePath calls resolve to internal
                // storage.
                customDbDir = null
            }
        }
        return buildAndOpenDatabase(null)
    }

    private fun buildAndOpenDatabase(dir: File?): AppDatabase {
        // Set before building because Room is given only the name seismic_db and resolves the file
        // through getDatabasePath, which reads this field.
        customDbDir = dir
        val dbPath = getDatabasePath("seismic_db")
        Log.d("SeismicApp", "Initializing database at: ${dbPath.absolutePath}")

        val db = Room.databaseBuilder(
            this,
            AppDatabase::class.java,
            "seismic_db"
        )
            .addMigrations(*AppDatabase.MIGRATIONS)
            .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
            .build()
        db.openHelper.writableDatabase.execSQL("PRAGMA foreign_keys=ON;")

        Log.d("SeismicApp", "Database initialized with WAL mode.")
        Log.d("SeismicApp", "Foreign keys enabled.")
        return db
    }
    
    /**
     * 准备自定义数据库目录
     * 将内部存储的数据库文件复制到自定义目录
     * 
     * - 复制失败时清理目标文件并返回 null，不阻断主流程
     */
    private fun prepareCustomDbDir(baseDir: File): File? {
        val target = File(baseDir, "seismic_db")
        // If a copy already exists in the custom directory, it is used as is. If there is no
        // internal database, the custom directory starts fresh. Both cases return baseDir without
        // copying.
        if (target.exists()) return baseDir
        try {
            val internalDb = super.getDatabasePath("seismic_db")
            if (!internalDb.exists()) return baseDir
            if (!baseDir.exists() && !baseDir.mkdirs()) throw IOException("cannot create storage dir: ${baseDir.absolutePath}")
            // The main file and its WAL and shared-memory side files are copied, so committed
            // pages still held only in the WAL come along.
            listOf("", "-wal", "-shm").forEach { suffix ->
                val src = File("${internalDb.path}$suffix")
                if (src.exists()) {
                    val dst = File("${target.path}$suffix")
                    src.copyTo(dst, overwrite = true)
                }
            }
            // Only the main file's length is compared; for example, an internal 8192-byte file
            // copied as 4096 bytes throws and takes the cleanup path.
            if (target.length() != internalDb.length()) throw IOException("database copy size mismatch")
            Log.d("SeismicApp", "Migrated internal database to custom storage: ${baseDir.absolutePath}")
            return baseDir
        } catch (e: Exception) {
            Log.e("SeismicApp", "准备自定义存储数据库失败，回退内部存储: ${e.message}", e)
            // Removes any partly copied files, so a later start does not treat a half copy as an
            // existing database.
            listOf("", "-wal", "-shm").forEach { suffix ->
                File("${target.path}$suffix").delete()
            }
            return null
        }
    }

    /**
     * Only in debug builds; disk and network use on the calling thread and unclosed resources are
     * logged, never fatal.
     */
    private fun enableStrictModeIfDebug() {
        if (!BuildConfig.DEBUG) return
        try {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog()
                    .build()
            )
            StrictMode.setVmPolicy(
                StrictMode.VmPolicy.Builder()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build()
            )
            Log.d("SeismicApp", "StrictMode enabled (debug build)")
        } catch (e: Exception) {
            Log.w("SeismicApp", "StrictMode init failed: ${e.message}")
        }
    }
    
    /**
     * 应用入口
     */
    override fun onCreate() {
        super.onCreate()
        
        enableStrictModeIfDebug()
        
        // A null base directory or a failed copy leaves customDbDir null, which means internal
        // storage.
        val autoExternal = StorageManager.getBaseDir(this)?.let { prepareCustomDbDir(it) }
        customDbDir = autoExternal
        if (autoExternal != null) {
            Log.d("SeismicApp", "Using custom storage: ${autoExternal.absolutePath}")
        } else {
            Log.d("SeismicApp", "Using internal storage")
        }
        
        // 配置 HTTP 请求与 osmdroid（地图库）的 User-Agent
        System.setProperty("http.agent", "Mozilla/5.0 Tianditu/1.0")
        
        val config = Configuration.getInstance()
        config.load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        // Assigned after load, so this value replaces any user agent the load set.
        config.userAgentValue = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36"
        
        // Runs on the main thread and is the first database use in onCreate, so the open and any
        // fallback happen here.
        recycleBinManager.cleanupOldStations()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Stations are cleaned before records; a failure is logged and does not affect
                // startup.
                database.stationDao().deleteOrphanStations()
                database.recordDao().deleteOrphanRecords()
                Log.d("SeismicApp", "orphan cleanup finished")
            } catch (e: Exception) {
                Log.w("SeismicApp", "orphan cleanup failed: ${e.message}")
            }
        }
        
        // Measured from when the companion was initialised; for example, 1000 ms then 1350 ms
        // gives 350 ms.
        val elapsed = SystemClock.elapsedRealtime() - processStartMs
        Log.d("SeismicApp", "onCreate finished, elapsed=${elapsed}ms")
    }
    
    companion object {
        // 记录进程启动时间，用于统计 onCreate 耗时
        @JvmField
        var processStartMs: Long = 0
        
        /**
         * Runs when the class is first initialised, which comes before onCreate.
         */
        init {
            processStartMs = SystemClock.elapsedRealtime()
        }
    }
}
