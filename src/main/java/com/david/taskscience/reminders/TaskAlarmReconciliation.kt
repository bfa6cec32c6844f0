/*
 * Compares the previous and next task schedules and sorts each start and end boundary into cancel,
 * keep, schedule or late delivery. Boundaries are matched by identityKey, so a moved trigger time
 * becomes a cancel plus a new schedule. A missed boundary is caught up only if it was already
 * scheduled, falls inside the time window and was not delivered yet.
 */
package com.david.taskscience.reminders

data class TaskAlarmReconciliation(
  val cancel: List<TaskAlarmBoundary>,
  val keep: List<TaskAlarmBoundary>,
  val schedule: List<TaskAlarmBoundary>,
  val catchUp: List<TaskAlarmBoundary>,
  val acknowledgeKeys: Set<String>
)

fun taskAlarmBoundaries(specs: List<TaskAlarmSpec>): List<TaskAlarmBoundary> =
  specs.flatMap { spec ->
    listOf(
      TaskAlarmBoundary(spec.id, spec.title, "start", spec.startsAtMs),
      TaskAlarmBoundary(spec.id, spec.title, "end", spec.endsAtMs)
    )
  }

fun reconcileTaskAlarms(
  previous: List<TaskAlarmSpec>,
  next: List<TaskAlarmSpec>,
  deliveredKeys: Set<String>,
  nowMs: Long,
  catchUpMinDelayMs: Long,
  catchUpWindowMs: Long
): TaskAlarmReconciliation {
  // associateBy keeps the last boundary when an identityKey repeats.
  val previousBoundaries = taskAlarmBoundaries(previous).associateBy { it.identityKey }
  val nextBoundaries = taskAlarmBoundaries(next)
  val nextByKey = nextBoundaries.associateBy { it.identityKey }

  // Cancels a previous boundary that is gone from next or has a new time.
  val cancel = previousBoundaries.values.filter { boundary ->
    nextByKey[boundary.identityKey]?.triggerAtMs != boundary.triggerAtMs
  }

  val keep = mutableListOf<TaskAlarmBoundary>()
  val schedule = mutableListOf<TaskAlarmBoundary>()
  val catchUp = mutableListOf<TaskAlarmBoundary>()

  nextBoundaries.forEach { boundary ->
    val existingPlatformTrigger = previousBoundaries[boundary.identityKey]?.triggerAtMs == boundary.triggerAtMs
    if (boundary.triggerAtMs > nowMs) {
      if (existingPlatformTrigger) {
        keep.add(boundary)
      } else {
        schedule.add(boundary)
      }
      return@forEach
    }

    // For example, with now 10000, min delay 1000 and window 5000, a trigger from 5000 to 9000
    // qualifies. Past boundaries whose time changed go nowhere.
    if (
      existingPlatformTrigger &&
      boundary.triggerAtMs <= nowMs - catchUpMinDelayMs &&
      boundary.triggerAtMs >= nowMs - catchUpWindowMs &&
      !deliveredKeys.contains(boundary.deliveryKey)
    ) {
      catchUp.add(boundary)
    }
  }

  // One catch-up notification per task: its latest due boundary.
  val latestCatchUpPerTask = catchUp.groupBy { it.id }
    .values
    .mapNotNull { group -> group.maxByOrNull { it.triggerAtMs } }
    .sortedBy { it.triggerAtMs }

  // Holds every catch-up key, including boundaries dropped by the per-task collapse.
  val acknowledgeKeys = catchUp.map { it.deliveryKey }.toSet()

  return TaskAlarmReconciliation(cancel, keep, schedule, latestCatchUpPerTask, acknowledgeKeys)
}
