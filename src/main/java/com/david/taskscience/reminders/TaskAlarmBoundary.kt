/*
 * One task alarm point; deliveryKey extends identityKey with the trigger time.
 */
package com.david.taskscience.reminders

data class TaskAlarmBoundary(
  val id: String,
  val title: String,
  val phase: String,
  val triggerAtMs: Long
) {
  val identityKey: String = "$id:$phase"
  val deliveryKey: String = "$identityKey:$triggerAtMs"
}
