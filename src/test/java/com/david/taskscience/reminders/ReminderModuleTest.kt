/*
 * Drives the reminder native module the way JavaScript does, through its promise-taking methods,
 * and checks the results in Robolectric's shadow notification, alarm, activity and service
 * managers. installSounds registers a media provider and matching player entries, so sound pickers
 * and title lookups find sounds under the IDs that soundUri builds. Each test first starts the app
 * so that the module exists in the React host. Sound tests must also call installSounds before the
 * module reads any sound. Promises that the module settles before returning are read without
 * await; the others are awaited.
 */
package com.david.taskscience.reminders

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import com.david.taskscience.JsPromise
import com.david.taskscience.module
import com.david.taskscience.startApp
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource.toDataSource
import java.util.Calendar

/**
 * Index 0 becomes ID 1, so soundUri(1) is "Chime" and soundUri(2) is "Bell". The provider rows and
 * the player registrations both take their IDs from this list.
 */
private val titles = listOf("Chime", "Bell")

/**
 * The number becomes the last path segment of the internal audio URI, which is the segment
 * SoundProvider compares against.
 */
fun soundUri(id: Int): Uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "$id")

/** Installs the device's sounds: listed by its media provider, playable by its media player. */
fun installSounds(context: Context) {
  // Registers the provider under the media store authority, so media queries made in this test
  // process reach SoundProvider.
  Robolectric.setupContentProvider(SoundProvider::class.java, MediaStore.AUTHORITY)
  // Each sound gets a MediaInfo of 1000 ms duration and no preparation delay, so the shadow player
  // has an entry for it when a sound URI is set as its data source.
  for (id in 1..titles.size) ShadowMediaPlayer.addMediaInfo(toDataSource(context, soundUri(id)), MediaInfo(1000, 0))
}

/**
 * Answers only URIs under the internal audio collection. Any other URI gets an empty cursor with
 * the same four columns.
 */
class SoundProvider : ContentProvider() {
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    MatrixCursor(arrayOf("_id", "title", "uri", "title_key")).apply {
      if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {
        titles.forEachIndexed { index, title ->
          val id = index + 1L
          // A URI ending in "media" is the whole collection and lists every sound, which is how a
          // title search sees them all. A URI ending in a number returns only that row, so
          // querying soundUri(2) yields just "Bell".
          if (uri.lastPathSegment == "media" || uri.lastPathSegment == "$id") {
            // The "uri" column holds the collection URI, not the row's own URI, and title_key
            // repeats the title unchanged.
            addRow(arrayOf(id, title, MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(), title))
          }
        }
      }
    }

  /**
   * Returning true reports the provider as loaded. The write methods below change nothing and
   * answer with null or zero rows.
   */
  override fun onCreate() = true
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ReminderModuleTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * This is a getter, not a stored value, so each read fetches the shadow of the system service
   * again; the same holds for alarms.
   */
  private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
  private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

  private fun reminder(kind: String, hour: Int, minute: Int) =
    JavaOnlyMap.of("kind", kind, "title", "$kind title", "body", "$kind body", "hour", hour, "minute", minute)

  /**
   * A rejected configure leaves value null, so the cast fails and the test stops with an exception
   * rather than an assertion.
   */
  private fun configure(module: TaskScienceReminderModule, vararg keysAndValues: Any?) =
    JsPromise().also { module.configure(JavaOnlyMap.of(*keysAndValues), it) }.await().value as JavaOnlyMap

  @Test
  fun soundPickersResolveWhatThePersonChose() {
    installSounds(context)
    val app = startApp()
    val module = app.module<TaskScienceReminderModule>("TaskScienceReminders")
    val activity = shadowOf(app.get())
    // Starts a picker and checks that a second picker call is rejected with PICKER_ACTIVE while
    // the first is still open. It then feeds back the result and returns the map the first promise
    // resolved with. The busy check must come before receiveResult, while the first picker is
    // still pending.
    fun pick(alarm: Boolean, resultCode: Int, picked: Uri?): JavaOnlyMap {
      val promise = JsPromise()
      // Alarm picks pass "default" as the current sound and notification picks pass "__none__";
      // none of the assertions checks what happens with that value.
      if (alarm) module.pickAlarmSound("default", promise) else module.pickNotificationSound("__none__", promise)
      val started = activity.nextStartedActivityForResult
      assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.intent.action)
      val busy = JsPromise().also { module.pickNotificationSound(null, it) }
      assertEquals("PICKER_ACTIVE", busy.code)
      // When picked is null the extra is null, and the module reports no sound: uri null and label
      // "None".
      val data = Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
      activity.receiveResult(started.intent, resultCode, data)
      return promise.await().value as JavaOnlyMap
    }

    val chime = soundUri(1)
    // The label comes from the provider's title column for ID 1.
    assertEquals("Chime", pick(alarm = false, Activity.RESULT_OK, chime)["label"])
    assertEquals(chime.toString(), pick(alarm = false, Activity.RESULT_OK, chime)["uri"])
    val silent = pick(alarm = false, Activity.RESULT_OK, null)
    assertEquals(listOf(null, "None"), listOf(silent["uri"], silent["label"]))
    // The system default alarm URI is reported back as the string "default" with its own label,
    // not as the URI itself.
    val default = pick(alarm = true, Activity.RESULT_OK, Settings.System.DEFAULT_ALARM_ALERT_URI)
    assertEquals(listOf("default", "Default alarm sound"), listOf(default["uri"], default["label"]))
    assertEquals("cancelled", pick(alarm = true, Activity.RESULT_CANCELED, null)["status"])

    // Once the activity is destroyed there is nothing to launch a picker from. The call rejects
    // with NO_ACTIVITY before returning, so it is read without await.
    app.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", JsPromise().also { module.pickAlarmSound(null, it) }.code)
  }

  @Test
  fun soundsResolveByTitle() {
    installSounds(context)
    val module = startApp().module<TaskScienceReminderModule>("TaskScienceReminders")
    // The title match ignores surrounding spaces and letter case: "  bell " finds "Bell", whose
    // URI is soundUri(2).
    val bell = JsPromise().also { module.resolveAlarmSound("  bell ", it) }.value as JavaOnlyMap
    assertEquals(soundUri(2).toString(), bell["uri"])
    assertEquals(true, bell["matched"])
    // A title with no match falls back to "default" with matched set to false.
    val none = JsPromise().also { module.resolveNotificationSound("Gong", it) }.value as JavaOnlyMap
    assertEquals(listOf("default", false), listOf(none["uri"], none["matched"]))
  }

  @Test
  fun configureArmsEachKindAtItsNextTimeAndHoldsTheStatus() {
    val app = startApp()
    val module = app.module<TaskScienceReminderModule>("TaskScienceReminders")
    // Allowing exact alarms is what gives the evening alarm an exact window below.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // Reminders carry only an hour and a minute. Zeroing seconds and milliseconds lets these
    // calendars equal the trigger times to the millisecond.
    val now = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    // A minute ago is tomorrow's; two minutes on is today's, or tomorrow's just before midnight.
    val passed = (now.clone() as Calendar).apply { add(Calendar.MINUTE, -1) }
    val coming = (now.clone() as Calendar).apply { add(Calendar.MINUTE, 2) }
    val diagnostics = configure(
      module,
      "notificationSoundUri", soundUri(1).toString(),
      "reminders", JavaOnlyArray.of(
        reminder("morning", passed[Calendar.HOUR_OF_DAY], passed[Calendar.MINUTE]),
        reminder("evening", coming[Calendar.HOUR_OF_DAY], coming[Calendar.MINUTE]),
      ),
      "status", JavaOnlyMap.of("title", "Focus", "body", "Writing"),
    )
    // Keys each scheduled alarm by the "kind" extra of its PendingIntent, so each assertion below
    // reads one reminder's alarm.
    val armed = alarms.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.getStringExtra("kind") }
    assertEquals(passed.timeInMillis + 24 * 60 * 60 * 1000L, armed.getValue("morning").triggerAtMs)
    assertEquals(coming.timeInMillis, armed.getValue("evening").triggerAtMs)
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, armed.getValue("evening").windowLengthMs)
    // Two reminders are scheduled, exact alarms are allowed, and the status notification is
    // active.
    assertEquals(listOf(2, true, true), listOf(diagnostics["scheduledReminders"], diagnostics["exactAlarmsAllowed"], diagnostics["statusActive"]))
    // Exactly one reminder channel, found by its id prefix, must exist, and it must carry the
    // configured sound.
    val channel = notifications.notificationChannels.single { it.id.startsWith("taskscience_reminders_") }
    assertEquals(soundUri(1), channel.sound)

    // The status service runs in the foreground with the status notification.
    val started = shadowOf(app.get().application).nextStartedService
    assertEquals(TaskScienceReminderService::class.java.name, started.component!!.className)
    // Builds the service from the intent that was actually started and runs one start command,
    // which must put it in the foreground.
    val service = Robolectric.buildService(TaskScienceReminderService::class.java, started).create().startCommand(0, 1).get()
    assertEquals(7527, shadowOf(service).lastForegroundNotificationId)
    assertEquals("Focus", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

    // The armed alarm fires: the kind's reminder is posted and the next one armed.
    alarms.fireAlarm(armed.getValue("evening"))
    // Idling the main looper runs the work that the fired alarm posted, so the notification and
    // the re-arm are done before the checks.
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertTrue("evening title" in notifications.allNotifications.map { it.extras.getString("android.title") })
    // There are still two alarms: evening has been re-armed for its next time, next to morning.
    assertEquals(2, alarms.scheduledAlarms.size)

    // Dropped kinds, the old sound's channel and the status all go.
    val after = configure(module, "notificationSoundUri", "__none__", "reminders", JavaOnlyArray.of(reminder("morning", 8, 0)), "status", null)
    assertEquals(listOf(1, false), listOf(after["scheduledReminders"], after["statusActive"]))
    assertEquals(listOf("morning"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("kind") })
    // The single remaining channel has no sound, so the channel that played soundUri(1) is gone
    // rather than kept next to a new one.
    assertNull(notifications.notificationChannels.single { it.id.startsWith("taskscience_reminders_") }.sound)
    // A null status stops the foreground service.
    assertEquals(TaskScienceReminderService::class.java.name, shadowOf(app.get().application).nextStoppedService.component!!.className)
    assertNull(ReminderScheduler.activeStatusNotification(context))
  }

  @Test
  fun testAndImmediateNotificationsPostTheKind() {
    val module = startApp().module<TaskScienceReminderModule>("TaskScienceReminders")
    // Configure must run first: the test and immediate notifications use the title and body of the
    // configured kind. "rest" was never configured, so it is rejected.
    configure(module, "reminders", JavaOnlyArray.of(reminder("focus", 9, 30)))
    JsPromise().also { module.sendTestNotification("focus", it) }.await()
    val test = notifications.allNotifications.single()
    assertEquals(listOf("focus title", "Test notification"), listOf(test.extras.getString("android.title"), test.extras.getString("android.subText")))
    JsPromise().also { module.sendImmediateNotification("focus", it) }.await()
    // There is still exactly one notification, so the immediate one takes the place of the test
    // one, and it has no "Test notification" subtext.
    assertEquals("focus body", notifications.allNotifications.single().extras.getString("android.text"))
    assertNull(notifications.allNotifications.single().extras.getString("android.subText"))
    assertEquals("IMMEDIATE_NOTIFICATION_FAILED", JsPromise().also { module.sendImmediateNotification("rest", it) }.code)
  }

  @Test
  fun settingsShortcutsOpenThisAppsSettings() {
    val app = startApp()
    val module = app.module<TaskScienceReminderModule>("TaskScienceReminders")
    JsPromise().also { module.openNotificationSettings(it) }.await()
    val settings = shadowOf(app.get()).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
    assertEquals(context.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // With permission granted, the call resolves true. Without it, the call resolves false and
    // opens the system exact-alarm screen.
    assertEquals(true, JsPromise().also { module.requestExactAlarmAccess(it) }.value)
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals(false, JsPromise().also { module.requestExactAlarmAccess(it) }.value)
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app.get()).nextStartedActivity.action)
    app.pause().stop().destroy()
    assertEquals("NO_ACTIVITY", JsPromise().also { module.requestExactAlarmAccess(it) }.code)
  }
}
