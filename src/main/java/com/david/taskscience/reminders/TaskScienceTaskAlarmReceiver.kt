package com.david.taskscience.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TaskScienceTaskAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      // Alarms do not survive a reboot, so the stored ones are armed again.
      Intent.ACTION_BOOT_COMPLETED -> TaskAlarmScheduler.scheduleStored(context)
      TaskAlarmScheduler.ACTION_FIRE -> {
        val id = intent.getStringExtra(TaskAlarmScheduler.EXTRA_TASK_ID) ?: return
        val phase = intent.getStringExtra(TaskAlarmScheduler.EXTRA_PHASE) ?: return
        // Stored first, so a configure right after this does not catch the same boundary up.
        TaskAlarmScheduler.markDelivered(
          context,
          id,
          phase,
          intent.getLongExtra(TaskAlarmScheduler.EXTRA_TRIGGER_AT, 0L),
        )
        TaskScienceTaskAlarmService.start(
          context,
          id,
          intent.getStringExtra(TaskAlarmScheduler.EXTRA_TASK_TITLE) ?: "Task",
          phase,
        )
      }
    }
  }
}
