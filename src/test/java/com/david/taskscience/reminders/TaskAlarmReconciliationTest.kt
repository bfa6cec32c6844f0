/*
 * Checks the pure reconcileTaskAlarms function. It compares the task specs armed before with the
 * next ones and sorts each start and end boundary into lists to keep, schedule and cancel, plus
 * past boundaries to catch up. reconcile fixes the three numeric arguments, so every case uses one
 * clock.
 */
package com.david.taskscience.reminders

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskAlarmReconciliationTest {
  private fun spec(id: String, startsAt: Long, endsAt: Long) = TaskAlarmSpec(id, "Task", startsAt, endsAt)

  private fun reconcile(previous: List<TaskAlarmSpec>, next: List<TaskAlarmSpec>, delivered: Set<String> = emptySet()) =
    reconcileTaskAlarms(previous, next, delivered, 10_000, 1_000, 5_000)

  @Test
  fun futureBoundariesAreKeptScheduledOrCancelledByTriggerTime() {
    val result = reconcile(
      listOf(spec("a", 20_000, 30_000), spec("b", 20_000, 30_000), spec("gone", 20_000, 30_000)),
      listOf(spec("a", 20_000, 30_000), spec("b", 25_000, 30_000), spec("new", 40_000, 50_000)),
    )
    // Boundaries that did not change are kept. b's start moved to 25000, so the old one is
    // cancelled and the new one scheduled, while b's end is kept. "gone" is cancelled and "new" is
    // scheduled.
    assertEquals(listOf("a:start", "a:end", "b:end"), result.keep.map { it.identityKey })
    assertEquals(listOf("b:start", "new:start", "new:end"), result.schedule.map { it.identityKey })
    assertEquals(listOf("b:start", "gone:start", "gone:end"), result.cancel.map { it.identityKey })
  }

  @Test
  fun pastBoundariesAreCaughtUpInsideTheWindowOncePerTask() {
    // With now 10000, min delay 1000 and window 5000, triggers from 5000 to 9000 qualify.
    val armed = listOf(spec("edges", 5_000, 9_000), spec("outside", 4_999, 9_001), spec("done", 6_000, 7_000))
    val result = reconcile(armed, armed, delivered = setOf("done:end:7000"))
    // Each task catches up at most one boundary, its latest one that qualifies. edges catches up
    // its end at 9000 and only acknowledges its start at 5000. done's end was already delivered,
    // so its start is caught up. outside misses the window by 1 ms on each side.
    assertEquals(listOf("done:start:6000", "edges:end:9000"), result.catchUp.map { it.deliveryKey })
    assertEquals(setOf("edges:start:5000", "edges:end:9000", "done:start:6000"), result.acknowledgeKeys)
    // A boundary that was never armed unchanged is not caught up.
    assertTrue(reconcile(emptyList(), armed).catchUp.isEmpty())
  }
}
