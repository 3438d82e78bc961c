package com.jalvovel.logger.rtk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.jalvovel.logger.R

/**
 * RTK 连接期间的前台保活服务：RtkBleService 连接成功时启动，断开或放弃重连时停止。
 */
class RtkForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "rtk_link"
        private const val NOTIFICATION_ID = 4401

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, RtkForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RtkForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.rtk_connected), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.rtk_connected))
            .setContentText(getString(R.string.rtk_connected_receiving))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
        return START_STICKY
    }
}
