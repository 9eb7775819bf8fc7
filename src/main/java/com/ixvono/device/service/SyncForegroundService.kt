/*
 * Keeps the process in the foreground while a device sync runs: start asks the system to start
 * this service as a foreground service, after which onStartCommand must promptly call
 * startForeground with an ongoing notification. stop ends the service and onDestroy removes the
 * notification.
 */
package com.ixvono.device.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.ixvono.device.R

/**
 * 挂件同步期间的前台服务：显示常驻通知，让进程在后台同步时不被回收。
 */
class SyncForegroundService : Service() {

    companion object {
        const val CHANNEL_ID = "sync"
        const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            context.startForegroundService(Intent(context, SyncForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SyncForegroundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creating the channel on every start is harmless: an existing channel id is updated rather
     * than duplicated.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "设备同步", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("正在同步设备录音")
            .setContentText("同步完成前请保持手机靠近设备")
            .setOngoing(true)
            .build()
        // From Android Q the data-sync foreground type is passed; earlier versions take no type
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the process is killed the system does not restart the service, so a new sync must
        // start it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
