/*
 * Keeps per-task start and end alarms in step with a list of timed tasks that arrives from the
 * React Native bridge. It stores that list, the chosen sound and a set of delivered-alarm keys in
 * private SharedPreferences. Each spec is split into boundaries by taskAlarmBoundaries.
 * reconcileTaskAlarms then returns cancel, keep, schedule, catchUp and acknowledgeKeys
 * collections, and this object acts on each one. Alarms are broadcast PendingIntents identified by
 * task id and phase, so re-creating one for the same pair replaces it. configure, scheduleStored
 * and markDelivered are synchronized, so their preference read-modify-write cycles never
 * interleave.
 */
package com.david.taskscience.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.facebook.react.bridge.ReadableArray

import org.json.JSONArray
import org.json.JSONObject

object TaskAlarmScheduler {
  private const val PREFS = "taskscience_task_alarms"
  private const val KEY_SCHEDULES = "schedules"
  private const val KEY_SOUND = "sound"
  private const val KEY_DELIVERED = "delivered"
  /**
   * Both limits are handed to reconcileTaskAlarms: 5 * 60 * 1000 = 300000 ms and 15 * 1000 = 15000
   * ms.
   */
  private const val CATCH_UP_WINDOW_MS = 5 * 60 * 1000L
  private const val CATCH_UP_MIN_DELAY_MS = 15 * 1000L

  /**
   * The action and extra names form the intent contract that alarm intents carry and
   * TaskScienceTaskAlarmService.start callers pass along.
   */
  const val ACTION_FIRE = "com.david.taskscience.TASK_ALARM_FIRE"
  const val ACTION_SILENCE = "com.david.taskscience.TASK_ALARM_SILENCE"
  const val EXTRA_TASK_ID = "taskAlarmId"
  const val EXTRA_TASK_TITLE = "taskAlarmTitle"
  const val EXTRA_PHASE = "taskAlarmPhase"
  const val EXTRA_TRIGGER_AT = "taskAlarmTriggerAt"
  const val PHASE_START = "start"
  const val PHASE_END = "end"

  /**
   * Replaces the stored schedule with the requested one, and cancels, refreshes or arms alarms to
   * match.
   */
  @Synchronized
  fun configure(context: Context, alarms: ReadableArray?, soundUri: String?) {
    val previousSchedules = storedSpecs(context)
    val requestedSchedules = buildList {
      if (alarms != null) {
        for (index in 0 until alarms.size()) {
          val item = alarms.getMap(index) ?: continue
          val id = item.getString("id")?.trim().orEmpty()
          val title = item.getString("title")?.trim().orEmpty()
          // Bridge numbers come in as doubles, and toLong truncates any fractional milliseconds.
          val startsAt = item.getDouble("startsAtMs").toLong()
          val endsAt = item.getDouble("endsAtMs").toLong()
          // Items with a blank id or no positive duration are dropped, for example startsAtMs 1000
          // with endsAtMs 1000.
          if (id.isBlank() || endsAt <= startsAt) continue
          add(TaskAlarmSpec(id, title.ifBlank { "Task" }, startsAt, endsAt))
        }
      }
    }

    val now = System.currentTimeMillis()
    val deliveredKeys = deliveredKeys(context)
    val reconciliation = reconcileTaskAlarms(
      previousSchedules,
      requestedSchedules,
      deliveredKeys,
      now,
      CATCH_UP_MIN_DELAY_MS,
      CATCH_UP_WINDOW_MS,
    )
    reconciliation.cancel.forEach { cancel(context, it) }
    // The old delivered keys are cut down to those still present in the new schedule, so keys of
    // removed tasks do not pile up in preferences.
    val requestedKeys = taskAlarmBoundaries(requestedSchedules)
      .map { it.deliveryKey }
      .toSet()
    val storedDeliveredKeys = (deliveredKeys intersect requestedKeys) +
      reconciliation.acknowledgeKeys

    // commit writes synchronously, so the new schedule is on disk before any alarm is armed or
    // service started below.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_SCHEDULES, specsJson(requestedSchedules).toString())
      .putString(KEY_SOUND, soundUri ?: "default")
      .putString(KEY_DELIVERED, JSONArray(storedDeliveredKeys.toList()).toString())
      .commit()

    // An existing broadcast for a kept boundary is looked up with FLAG_NO_CREATE, which returns
    // null when none exists.
    reconciliation.keep.forEach { boundary ->
      val alreadyScheduled = pendingIntentOrNull(
        context,
        boundary.id,
        boundary.phase,
      ) != null
      if (alreadyScheduled) {
        // Refresh the existing intents' extras without rescheduling the alarm.
        pendingIntent(context, boundary)
        displayIntent(context, boundary)
      } else {
        schedule(context, boundary)
      }
    }
    reconciliation.schedule.forEach { schedule(context, it) }
    // Catch-up boundaries start the alarm service right away instead of going through
    // AlarmManager.
    reconciliation.catchUp.forEach { alarm ->
      TaskScienceTaskAlarmService.start(
        context,
        alarm.id,
        alarm.title,
        alarm.phase,
      )
    }
  }

  /**
   * Re-arms alarms from the stored schedule by passing it as both the previous and the requested
   * list.
   */
  @Synchronized
  fun scheduleStored(context: Context) {
    val now = System.currentTimeMillis()
    val storedSchedules = storedSpecs(context)
    val deliveredKeys = deliveredKeys(context)
    val reconciliation = reconcileTaskAlarms(
      storedSchedules,
      storedSchedules,
      deliveredKeys,
      now,
      CATCH_UP_MIN_DELAY_MS,
      CATCH_UP_WINDOW_MS,
    )
    // Every future boundary is set again, and setting the same PendingIntent replaces any alarm
    // already registered for it.
    taskAlarmBoundaries(storedSchedules)
      .filter { it.triggerAtMs > now }
      .forEach { schedule(context, it) }
    if (reconciliation.acknowledgeKeys.isNotEmpty()) {
      // Delivered keys are read again rather than reusing the local copy, and the union is stored.
      storeDeliveredKeys(context, deliveredKeys(context) + reconciliation.acknowledgeKeys)
    }
    reconciliation.catchUp.forEach { alarm ->
      TaskScienceTaskAlarmService.start(
        context,
        alarm.id,
        alarm.title,
        alarm.phase,
      )
    }
  }

  /**
   * Only alarms are cancelled; the stored schedule and delivered keys stay in preferences.
   */
  fun cancelStored(context: Context) {
    taskAlarmBoundaries(storedSpecs(context)).forEach { cancel(context, it) }
  }

  /**
   * Counts boundaries that are still in the future and still have a live broadcast PendingIntent.
   */
  fun scheduledCount(context: Context): Int {
    val now = System.currentTimeMillis()
    return taskAlarmBoundaries(storedSpecs(context))
      .count { boundary ->
        boundary.triggerAtMs > now &&
          pendingIntentOrNull(context, boundary.id, boundary.phase) != null
      }
  }

  fun soundUri(context: Context): String =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_SOUND, "default") ?: "default"

  /**
   * Starts the alarm service directly with a fixed "test" id, with no AlarmManager entry and no
   * stored state.
   */
  fun test(context: Context) {
    TaskScienceTaskAlarmService.start(
      context,
      "test",
      "Task alarm test",
      PHASE_START,
    )
  }

  @Synchronized
  fun markDelivered(
    context: Context,
    id: String,
    phase: String,
    triggerAtMs: Long,
  ) {
    // A triggerAtMs of zero or less falls back to the stored boundary's time. If no stored
    // boundary matches, nothing is recorded.
    val scheduledAt = triggerAtMs.takeIf { it > 0L }
      ?: taskAlarmBoundaries(storedSpecs(context))
        .firstOrNull { it.id == id && it.phase == phase }
        ?.triggerAtMs
      ?: return
    // The boundary is built only to derive its deliveryKey.
    val key = TaskAlarmBoundary(id, "Task", phase, scheduledAt).deliveryKey
    storeDeliveredKeys(context, deliveredKeys(context) + key)
  }

  private fun schedule(context: Context, boundary: TaskAlarmBoundary) {
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    val pendingIntent = pendingIntent(context, boundary)
    // With exact-alarm permission, setAlarmClock uses the activity intent as the alarm's display
    // target. Otherwise the alarm falls back to the inexact setAndAllowWhileIdle.
    if (ReminderScheduler.canScheduleExactAlarms(context)) {
      alarmManager.setAlarmClock(
        AlarmManager.AlarmClockInfo(
          boundary.triggerAtMs,
          displayIntent(context, boundary),
        ),
        pendingIntent,
      )
    } else {
      alarmManager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        boundary.triggerAtMs,
        pendingIntent,
      )
    }
  }

  private fun cancel(context: Context, boundary: TaskAlarmBoundary) {
    val pendingIntent = pendingIntentOrNull(context, boundary.id, boundary.phase)
      ?: return
    context.getSystemService(AlarmManager::class.java).cancel(pendingIntent)
    // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null, which
    // lets configure treat the boundary as unscheduled.
    pendingIntent.cancel()
  }

  /**
   * PendingIntent matching ignores extras but compares action and data, so the id/phase URI keeps
   * each alarm distinct. That is also why pendingIntentOrNull can pass default title and trigger
   * values.
   */
  private fun alarmIntent(
    context: Context,
    id: String,
    title: String = "Task",
    phase: String,
    triggerAtMs: Long = 0L,
  ): Intent =
    Intent(context, TaskScienceTaskAlarmReceiver::class.java)
      .setAction(ACTION_FIRE)
      .setData(
        Uri.parse("taskscience://alarm/${Uri.encode(id)}/$phase"),
      )
      .putExtra(EXTRA_TASK_ID, id)
      .putExtra(EXTRA_TASK_TITLE, title)
      .putExtra(EXTRA_PHASE, phase)
      .putExtra(EXTRA_TRIGGER_AT, triggerAtMs)

  /**
   * FLAG_UPDATE_CURRENT overwrites the extras of a matching intent, which is how configure
   * refreshes titles and trigger times in place.
   */
  private fun pendingIntent(context: Context, boundary: TaskAlarmBoundary): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      requestCode(boundary.id, boundary.phase),
      alarmIntent(
        context,
        boundary.id,
        boundary.title,
        boundary.phase,
        boundary.triggerAtMs,
      ),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  private fun pendingIntentOrNull(context: Context, id: String, phase: String): PendingIntent? =
    PendingIntent.getBroadcast(
      context,
      requestCode(id, phase),
      alarmIntent(context, id, phase = phase),
      PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )

  /**
   * The "display-" prefix gives the activity intent a request code of its own, apart from the
   * broadcast's.
   */
  private fun displayIntent(context: Context, boundary: TaskAlarmBoundary): PendingIntent =
    PendingIntent.getActivity(
      context,
      requestCode(boundary.id, "display-${boundary.phase}"),
      TaskScienceTaskAlarmActivity.intent(context, boundary.id, boundary.title, boundary.phase),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  /**
   * Masking the sign bit keeps the code non-negative. Distinct pairs can hash alike, but the data
   * URI still tells their broadcasts apart.
   */
  private fun requestCode(id: String, phase: String): Int =
    "$id:$phase".hashCode() and 0x7fffffff

  private fun storedSpecs(context: Context): List<TaskAlarmSpec> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_SCHEDULES, "[]") ?: "[]"
    // Malformed stored JSON is treated as an empty schedule. Entries without an id are skipped,
    // and missing times read as 0.
    val values = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    return (0 until values.length()).mapNotNull { index ->
      val item = values.optJSONObject(index) ?: return@mapNotNull null
      val id = item.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
      TaskAlarmSpec(
        id = id,
        title = item.optString("title", "Task"),
        startsAtMs = item.optLong("startsAtMs"),
        endsAtMs = item.optLong("endsAtMs"),
      )
    }
  }

  private fun specsJson(specs: List<TaskAlarmSpec>): JSONArray =
    JSONArray().apply {
      specs.forEach { spec ->
        put(
          JSONObject()
            .put("id", spec.id)
            .put("title", spec.title)
            .put("startsAtMs", spec.startsAtMs)
            .put("endsAtMs", spec.endsAtMs),
        )
      }
    }

  private fun deliveredKeys(context: Context): Set<String> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_DELIVERED, "[]") ?: "[]"
    // Blank or non-string entries are dropped, and duplicates collapse in the set.
    val values = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    return (0 until values.length())
      .mapNotNull { values.optString(it).takeIf(String::isNotBlank) }
      .toSet()
  }

  private fun storeDeliveredKeys(context: Context, keys: Set<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_DELIVERED, JSONArray(keys.toList()).toString())
      .commit()
  }
}
