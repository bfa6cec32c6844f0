package com.david.taskscience

import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactRootView
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startMountsMainUnderAppThemeWithEveryPackage() {
    val controller = startApp()
    val activity = controller.get()
    val app = activity.application as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ReactRootView
    assertEquals("main", root.jsModuleName)
    assertSame(activity, app.reactHost.currentReactContext.currentActivity)
    assertEquals("TaskScienceReminders", controller.module<com.david.taskscience.reminders.TaskScienceReminderModule>("TaskScienceReminders").getName())
    assertEquals("TaskScienceUpdater", controller.module<com.david.taskscience.updates.TaskScienceUpdaterModule>("TaskScienceUpdater").getName())
    assertTrue("GoogleSignInButton" in app.reactHost.viewManagers)
    assertTrue(activity.isResumed)
    val context = app.reactHost.currentReactContext
    println(
      "Started ${activity.localClassName} (resumed: ${activity.isResumed})" +
        " theme=${activity.resources.getResourceEntryName(R.style.AppTheme)} component=${root.jsModuleName}" +
        " modules=${context.nativeModules.keys} viewManagers=${app.reactHost.viewManagers.keys}",
    )
  }

  @Test
  fun backOnSdk35IsTheDefaultHandling() {
    val activity = startApp().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
