/*
 * Exposes Android reminder features to React Native JavaScript under the name
 * "TaskScienceReminders". It opens the system ringtone picker, maps sound titles to ringtone URIs,
 * and passes configuration, test and settings requests on to other classes. Each picker call
 * stores its promise in one shared field and starts an activity for result. The activity listener
 * registered at construction settles that promise when the result comes back. The scheduler
 * methods delegate to ReminderScheduler and TaskAlarmScheduler and answer with ReminderScheduler
 * diagnostics; any thrown error becomes a rejection with a method-specific code.
 */
package com.david.taskscience.reminders

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.Settings
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class TaskScienceReminderModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Holds the promise of the one picker now open. It is non-null from launch until the listener
   * handles the result, and while it is set, openSoundPicker refuses a second picker.
   */
  private var soundPickerPromise: Promise? = null

  private val activityListener: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      // Results for other request codes are ignored, and so is a picker result that arrives with
      // no pending promise.
      if (requestCode != SOUND_PICKER_REQUEST && requestCode != ALARM_SOUND_PICKER_REQUEST) return
      val promise = soundPickerPromise ?: return
      // Cleared before resolving, so a new picker may open once this one is settled.
      soundPickerPromise = null

      if (resultCode != Activity.RESULT_OK) {
        promise.resolve(Arguments.createMap().apply { putString("status", "cancelled") })
        return
      }

      // Android 13 and later have a typed getParcelableExtra; older versions use the untyped call
      // with a safe cast, so an extra that is not a Uri yields null.
      val picked = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
      } else {
        @Suppress("DEPRECATION")
        data?.getParcelableExtra<Parcelable>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) as? Uri
      }

      // The returned request code picks the default URI and label to compare against; for example,
      // code 7519 is checked against the default alarm URI.
      val alarmPicker = requestCode == ALARM_SOUND_PICKER_REQUEST
      val defaultUri = if (alarmPicker) {
        Settings.System.DEFAULT_ALARM_ALERT_URI
      } else {
        Settings.System.DEFAULT_NOTIFICATION_URI
      }

      promise.resolve(
        Arguments.createMap().apply {
          putString("status", "selected")
          // A null picked URI, whether the user chose silent or the extra was absent, is reported
          // as a null uri with the label "None".
          if (picked == null) {
            putNull("uri")
            putString("label", "None")
          } else if (picked == defaultUri) {
            putString("uri", "default")
            putString("label", if (alarmPicker) "Default alarm sound" else "Default notification sound")
          } else {
            putString("uri", picked.toString())
            // If the title lookup throws or returns a blank title, the label falls back to
            // "Selected sound".
            val title = runCatching {
              RingtoneManager.getRingtone(reactApplicationContext, picked)?.getTitle(reactApplicationContext)
            }.getOrNull()
            putString("label", title?.takeIf { it.isNotBlank() } ?: "Selected sound")
          }
        }
      )
    }
  }

  init {
    // Registered once per module instance, so the listener receives activity results for as long
    // as the module lives.
    reactContext.addActivityEventListener(activityListener)
  }

  override fun getName(): String = "TaskScienceReminders"

  @ReactMethod
  fun pickNotificationSound(existingUri: String?, promise: Promise) {
    openSoundPicker(existingUri, alarm = false, promise = promise)
  }

  @ReactMethod
  fun pickAlarmSound(existingUri: String?, promise: Promise) {
    openSoundPicker(existingUri, alarm = true, promise = promise)
  }

  /**
   * Rejects with NO_ACTIVITY when no activity is in the foreground. It rejects with PICKER_ACTIVE
   * when a picker is already pending; in that case the first caller's promise is left in place.
   */
  private fun openSoundPicker(existingUri: String?, alarm: Boolean, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Open TaskScience before choosing a sound.")
      return
    }
    if (soundPickerPromise != null) {
      promise.reject("PICKER_ACTIVE", "The sound picker is already open.")
      return
    }

    // "__none__" means silent, "default" maps to the system default sound
    val existing = when (existingUri) {
      null, "__none__" -> null
      "default" -> if (alarm) Settings.System.DEFAULT_ALARM_ALERT_URI else Settings.System.DEFAULT_NOTIFICATION_URI
      else -> Uri.parse(existingUri)
    }
    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
      putExtra(
        RingtoneManager.EXTRA_RINGTONE_TYPE,
        if (alarm) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION
      )
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      // The silent entry is offered only for notification sounds, not for alarms.
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, !alarm)
      putExtra(
        RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
        if (alarm) Settings.System.DEFAULT_ALARM_ALERT_URI else Settings.System.DEFAULT_NOTIFICATION_URI
      )
      // A null value here leaves no current selection highlighted in the picker.
      putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)
      putExtra(
        RingtoneManager.EXTRA_RINGTONE_TITLE,
        if (alarm) "TaskScience alarm sound" else "TaskScience reminder sound"
      )
    }

    // Stored just before launch so the listener can find it when the result returns.
    soundPickerPromise = promise
    activity.startActivityForResult(
      intent,
      if (alarm) ALARM_SOUND_PICKER_REQUEST else SOUND_PICKER_REQUEST
    )
  }

  @ReactMethod
  fun resolveNotificationSound(label: String, promise: Promise) {
    resolveSound(label, alarm = false, promise)
  }

  @ReactMethod
  fun resolveAlarmSound(label: String, promise: Promise) {
    resolveSound(label, alarm = true, promise)
  }

  /**
   * Lists installed ringtones of the requested type and compares each title with the label,
   * trimmed and ignoring case, so " Chime " matches "chime". The first match resolves with its uri
   * and matched true. If nothing matches, it resolves with uri "default" and matched false. Any
   * thrown error rejects with SOUND_RESOLUTION_FAILED.
   */
  private fun resolveSound(label: String, alarm: Boolean, promise: Promise) {
    try {
      val manager = RingtoneManager(reactApplicationContext).apply {
        setType(if (alarm) RingtoneManager.TYPE_ALARM else RingtoneManager.TYPE_NOTIFICATION)
      }
      val cursor = manager.getCursor()
      try {
        // Find the installed ringtone whose title matches the label, ignoring case
        for (position in 0 until cursor.count) {
          if (!cursor.moveToPosition(position)) continue
          // Rows with no URI are skipped, and so are rows the cursor cannot move to.
          val uri = manager.getRingtoneUri(position) ?: continue
          val title = runCatching {
            RingtoneManager.getRingtone(reactApplicationContext, uri)?.getTitle(reactApplicationContext)
          }.getOrNull()
          if (title?.trim()?.equals(label.trim(), ignoreCase = true) == true) {
            promise.resolve(Arguments.createMap().apply {
              putString("uri", uri.toString())
              putBoolean("matched", true)
            })
            return
          }
        }
      } finally {
        // Runs both on the early return after a match and when the loop finds nothing.
        cursor.close()
      }
      promise.resolve(Arguments.createMap().apply {
        putString("uri", "default")
        putBoolean("matched", false)
      })
    } catch (error: Throwable) {
      promise.reject("SOUND_RESOLUTION_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun configure(config: ReadableMap, promise: Promise) {
    try {
      ReminderScheduler.configure(reactApplicationContext, config)
      // A missing or null taskAlarms entry is passed as null, and a missing or null
      // taskAlarmSoundUri becomes "default".
      TaskAlarmScheduler.configure(
        reactApplicationContext,
        if (config.hasKey("taskAlarms") && !config.isNull("taskAlarms")) {
          config.getArray("taskAlarms")
        } else {
          null
        },
        if (config.hasKey("taskAlarmSoundUri") && !config.isNull("taskAlarmSoundUri")) {
          config.getString("taskAlarmSoundUri")
        } else {
          "default"
        }
      )
      // Resolves only after both schedulers are configured. If TaskAlarmScheduler throws,
      // ReminderScheduler has already taken the new config even though the call rejects with
      // CONFIGURE_FAILED.
      promise.resolve(ReminderScheduler.diagnostics(reactApplicationContext))
    } catch (error: Throwable) {
      promise.reject("CONFIGURE_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun sendTestTaskAlarm(promise: Promise) {
    try {
      TaskAlarmScheduler.test(reactApplicationContext)
      promise.resolve(ReminderScheduler.diagnostics(reactApplicationContext))
    } catch (error: Throwable) {
      promise.reject("TEST_TASK_ALARM_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun sendTestNotification(kind: String, promise: Promise) {
    try {
      ReminderScheduler.postTestNotification(reactApplicationContext, kind)
      promise.resolve(ReminderScheduler.diagnostics(reactApplicationContext))
    } catch (error: Throwable) {
      promise.reject("TEST_NOTIFICATION_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun sendImmediateNotification(kind: String, promise: Promise) {
    try {
      ReminderScheduler.postImmediateTransition(reactApplicationContext, kind)
      promise.resolve(ReminderScheduler.diagnostics(reactApplicationContext))
    } catch (error: Throwable) {
      promise.reject("IMMEDIATE_NOTIFICATION_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    promise.resolve(ReminderScheduler.diagnostics(reactApplicationContext))
  }

  @ReactMethod
  fun openNotificationSettings(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Open TaskScience before changing notification access.")
      return
    }

    try {
      val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
      }
      activity.startActivity(intent)
      // Resolves as soon as the settings screen is launched, not when the user comes back from it.
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("NOTIFICATION_SETTINGS_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun requestExactAlarmAccess(promise: Promise) {
    // Before Android 12 there is no exact-alarm permission to request, so true is returned at
    // once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      promise.resolve(true)
      return
    }
    if (ReminderScheduler.canScheduleExactAlarms(reactApplicationContext)) {
      promise.resolve(true)
      return
    }

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "Open TaskScience before allowing exact reminders.")
      return
    }

    try {
      activity.startActivity(
        Intent(
          Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:${reactApplicationContext.packageName}")
        )
      )
      // false means the settings screen was opened but access is not yet granted; the caller has
      // to check again later.
      promise.resolve(false)
    } catch (error: Throwable) {
      promise.reject("EXACT_ALARM_SETTINGS_FAILED", error.message, error)
    }
  }

  companion object {
    /**
     * Separate request codes let the shared listener tell which picker finished.
     */
    private const val SOUND_PICKER_REQUEST = 7514
    private const val ALARM_SOUND_PICKER_REQUEST = 7519
  }
}
