package com.david.taskscience.reminders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The full-screen alarm: the task's title, whether it starts or ends now, and Silence.
 */
class TaskScienceTaskAlarmActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Shown over the lock screen, as an alarm clock is.
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    val title = TextView(this).apply {
      text = intent.getStringExtra(TaskAlarmScheduler.EXTRA_TASK_TITLE) ?: "Task"
      textSize = 32f
      setTextColor(Color.WHITE)
    }
    val phase = TextView(this).apply {
      text = phaseText(intent.getStringExtra(TaskAlarmScheduler.EXTRA_PHASE))
      textSize = 20f
      setTextColor(Color.WHITE)
    }
    val silence = Button(this).apply {
      text = "Silence"
      setOnClickListener {
        startService(
          Intent(this@TaskScienceTaskAlarmActivity, TaskScienceTaskAlarmService::class.java)
            .setAction(TaskAlarmScheduler.ACTION_SILENCE),
        )
        finish()
      }
    }
    setContentView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(title)
        addView(phase)
        addView(silence)
      },
    )
  }

  companion object {
    fun phaseText(phase: String?): String =
      if (phase == TaskAlarmScheduler.PHASE_END) "Ends now" else "Starts now"

    fun intent(context: Context, id: String, title: String, phase: String): Intent =
      Intent(context, TaskScienceTaskAlarmActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(TaskAlarmScheduler.EXTRA_TASK_ID, id)
        .putExtra(TaskAlarmScheduler.EXTRA_TASK_TITLE, title)
        .putExtra(TaskAlarmScheduler.EXTRA_PHASE, phase)
  }
}
