/*
 * Runs a foreground service that shows ReminderScheduler's status notification, and stops itself
 * when no such notification is active. On Android 14 and later it declares the special-use
 * foreground service type.
 */
package com.david.taskscience.reminders

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class TaskScienceReminderService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = ReminderScheduler.activeStatusNotification(this)
    if (notification == null) {
      stopSelf()
      return START_NOT_STICKY
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        ReminderScheduler.STATUS_NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
      )
    } else {
      startForeground(ReminderScheduler.STATUS_NOTIFICATION_ID, notification)
    }
    // Sticky, so the system may recreate the service after killing it.
    return START_STICKY
  }
}
