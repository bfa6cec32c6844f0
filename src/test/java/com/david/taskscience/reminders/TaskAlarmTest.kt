/*
 * Runs task alarms end to end. configure sends tasks with start and end times, and the module arms
 * one alarm per boundary in the shadow AlarmManager. A fire broadcast starts the alarm service,
 * which rings a looping player and shows a full-screen screen whose Silence stops it, and boot
 * re-arms the alarms. armed() maps each alarm to its trigger time by the path after "alarm/" in
 * its intent data. startedAlarm() drains started services until it finds the alarm service. JUnit
 * creates a new instance for each test, so the app, the module and now are fresh each time.
 */
package com.david.taskscience.reminders

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.shadows.util.DataSource.toDataSource

@RunWith(RobolectricTestRunner::class)
class TaskAlarmTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
  /**
   * All task times and expected trigger times in one test share this single reading of the clock.
   */
  private val now = System.currentTimeMillis()
  private val hour = 60 * 60 * 1000L
  private val app = startApp()
  private val module = app.module<TaskScienceReminderModule>("TaskScienceReminders")

  private fun task(id: String, startsAt: Long, endsAt: Long) =
    JavaOnlyMap.of("id", id, "title", "Task $id", "startsAtMs", startsAt.toDouble(), "endsAtMs", endsAt.toDouble())

  /**
   * Every configure also sets the task alarm sound to soundUri(2), which the ringing test checks
   * on the player.
   */
  private fun configure(vararg tasks: JavaOnlyMap) = JsPromise().also {
    module.configure(JavaOnlyMap.of("taskAlarms", JavaOnlyArray.of(*tasks), "taskAlarmSoundUri", soundUri(2).toString()), it)
  }.await().value as JavaOnlyMap

  private fun armed() = alarms.scheduledAlarms.associate {
    shadowOf(it.operation).savedIntent.data.toString().substringAfter("alarm/") to it.triggerAtMs
  }

  /**
   * generateSequence stops at the first null. So this takes every started service up to the alarm
   * one and gives null when none is left. A later call sees only services started after this one.
   */
  private fun startedAlarm(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
    .firstOrNull { it.component?.className == TaskScienceTaskAlarmService::class.java.name }

  @Test
  fun configureArmsKeepsMovesCancelsAndCatchesUp() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val b = task("b", now + 3 * hour, now + 4 * hour)
    // Four alarms remain from two tasks: the task with a blank id and the one that ends before it
    // starts add none, leaving the start and end of a and b.
    val first = configure(task("a", now + hour, now + 2 * hour), b, task(" ", now + hour, now + 2 * hour), task("c", now + hour, now))
    assertEquals(4.0, (first["scheduledTaskAlarms"] as Int).toDouble(), 0.0)
    // With exact alarms allowed, every boundary is armed as an alarm clock.
    assertTrue(alarms.scheduledAlarms.all { it.alarmClockInfo != null })

    // b moves by two hours, so both of its boundaries are re-armed at the new times while a's stay
    // where they were.
    configure(task("a", now + hour, now + 2 * hour), task("b", now + 5 * hour, now + 6 * hour))
    assertEquals(mapOf("a/start" to now + hour, "a/end" to now + 2 * hour, "b/start" to now + 5 * hour, "b/end" to now + 6 * hour), armed())
    assertEquals(2, configure(task("a", now + hour, now + 2 * hour))["scheduledTaskAlarms"])
    assertEquals(setOf("a/start", "a/end"), armed().keys)

    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    configure(task("a", now + hour, now + 2 * hour), b)
    // Without exact-alarm permission, the re-armed start of b carries no alarm clock info.
    assertNull(alarms.scheduledAlarms.single { armed()["b/start"] == it.triggerAtMs }.alarmClockInfo)

    // A start armed a minute ago that never fired is caught up by the next configure, once.
    val late = task("late", now - 60_000, now + hour)
    // The first configure only arms the start a minute in the past, and nothing starts. The second
    // finds it armed unchanged and past, so it starts the alarm service with phase "start". The
    // third finds it already delivered.
    configure(late)
    assertNull(startedAlarm())
    configure(late)
    assertEquals("start", startedAlarm()!!.getStringExtra(TaskAlarmScheduler.EXTRA_PHASE))
    configure(late)
    assertNull(startedAlarm())
  }

  @Test
  fun aFiredAlarmRingsUntilSilenced() {
    installSounds(context)
    val late = task("late", now - 60_000, now + hour)
    configure(late)
    // Sends by hand the fire broadcast that the late task's start alarm would deliver.
    context.sendBroadcast(
      Intent(context, TaskScienceTaskAlarmReceiver::class.java).setAction(TaskAlarmScheduler.ACTION_FIRE)
        .putExtra(TaskAlarmScheduler.EXTRA_TASK_ID, "late").putExtra(TaskAlarmScheduler.EXTRA_TASK_TITLE, "Task late")
        .putExtra(TaskAlarmScheduler.EXTRA_PHASE, "start").putExtra(TaskAlarmScheduler.EXTRA_TRIGGER_AT, now - 60_000),
    )
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val fired = startedAlarm()!!
    // Delivered, so it is not caught up again.
    configure(late)
    assertNull(startedAlarm())

    var player: MediaPlayer? = null
    // The listener captures the player that the service creates, so its data source, looping and
    // audio usage can be checked.
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    val service = Robolectric.buildService(TaskScienceTaskAlarmService::class.java, fired).create().startCommand(0, 1)
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals(toDataSource(context, soundUri(2)), shadowOf(player).dataSource)
    assertTrue(player!!.isLooping && player!!.isPlaying)
    assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)

    // The full-screen alarm shows the task and whether it starts; its Silence stops the ringing.
    val screen = Robolectric.buildActivity(TaskScienceTaskAlarmActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent).setup().get()
    // The content holds one group whose first three children are the title, the phase text and the
    // Silence button, in that order.
    val views = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    assertEquals(listOf("Task late", "Starts now", "Silence"), (0..2).map { (views.getChildAt(it) as TextView).text.toString() })
    views.getChildAt(2).performClick()
    assertTrue(screen.isFinishing)
    // Silence finishes the screen and sends ACTION_SILENCE to the alarm service. The
    // notification's only action carries the same action, and delivering it makes the service stop
    // itself.
    assertEquals(TaskAlarmScheduler.ACTION_SILENCE, startedAlarm()!!.action)
    val silence = shadowOf(notification.actions.single().actionIntent).savedIntent
    assertEquals(TaskAlarmScheduler.ACTION_SILENCE, silence.action)
    service.withIntent(silence).startCommand(0, 2)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    service.destroy()
    // Destroying the service releases the player, which leaves it in the END state.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
  }

  @Test
  fun testAlarmRingsTheTestTask() {
    JsPromise().also { module.sendTestTaskAlarm(it) }.await()
    assertEquals("Task alarm test", startedAlarm()!!.getStringExtra(TaskAlarmScheduler.EXTRA_TASK_TITLE))
  }

  @Test
  fun bootRearmsEveryFutureBoundary() {
    configure(task("a", now + hour, now + 2 * hour))
    // Cancelling every alarm mimics a reboot, which loses them. The boot broadcast is limited to
    // this package, and idling the looper runs its receiver.
    alarms.scheduledAlarms.forEach { context.getSystemService(AlarmManager::class.java).cancel(it.operation) }
    context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals(mapOf("a/start" to now + hour, "a/end" to now + 2 * hour), armed())
  }
}
