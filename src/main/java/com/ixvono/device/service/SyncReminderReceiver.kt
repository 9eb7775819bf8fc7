/*
 * Schedules a one-shot wake-up alarm 24 hours ahead and, when it fires, posts a notification
 * asking the user to sync. Tapping the notification opens the app's launch activity when one
 * exists.
 */
package com.ixvono.device.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixvono.device.R

/**
 * 同步提醒：[schedule24h] 定一个 24 小时后的闹钟，到点由本接收器发出"该同步了"的通知。
 */
class SyncReminderReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "sync_reminder"
        const val NOTIFICATION_ID = 1002
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val INTERVAL_MS = 24 * 60 * 60 * 1000L

        /** 重新定时：已有的提醒闹钟被替换为 24 小时后。 */
        fun schedule24h(context: Context) {
            // The same request code 0 and the same intent each time make the PendingIntent match
            // the pending one, so set replaces the earlier alarm instead of adding one; set may be
            // deferred by the system, so the time is not exact.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(context, SyncReminderReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS, pi)
        }
    }

    /**
     * onReceive itself does not schedule the next reminder.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "同步提醒", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("该同步录音了")
            .setContentText("距上次同步已超过 24 小时，请连接设备同步数据")
            .setAutoCancel(true)
        // Without a launch intent the notification is posted with no tap action.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
        }
        // Posting without notification permission throws SecurityException, which is logged as a
        // warning instead of crashing the receiver.
        try {
            nm.notify(NOTIFICATION_ID, builder.build())
        } catch (e: SecurityException) {
            AppLogger.w("SyncReminder", "无通知权限: ${e.message}")
        }
    }
}
