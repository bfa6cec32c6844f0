/*
 * Handles a reminder broadcast: it ignores intents without a "kind" extra, posts that kind's
 * reminder while swallowing errors, then reschedules it even if posting failed.
 */
package com.david.taskscience.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TaskScienceReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val kind = intent.getStringExtra("kind") ?: return
    runCatching {
      ReminderScheduler.postScheduledReminder(context, kind)
    }
    ReminderScheduler.schedule(context, kind)
  }
}
