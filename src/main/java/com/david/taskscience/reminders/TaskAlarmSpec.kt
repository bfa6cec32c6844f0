/*
 * Holds one task's id, title and start and end times in milliseconds.
 */
package com.david.taskscience.reminders

data class TaskAlarmSpec(
  val id: String,
  val title: String,
  val startsAtMs: Long,
  val endsAtMs: Long,
)
