/*
 * Starts the React Native runtime and exposes one shared React host, built on first access.
 * onCreate sets the release level before loading React Native, then notifies Expo lifecycle
 * listeners. Configuration changes go to the same dispatcher.
 */
package com.david.taskscience

import android.app.Application
import android.content.res.Configuration
import com.david.taskscience.reminders.TaskScienceReminderPackage
import com.david.taskscience.updates.TaskScienceUpdaterPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  /**
   * Built once, on the first read of reactHost. The app's two packages are added to the autolinked
   * list before the host is created.
   */
  private val reactHostInstance by lazy {
    val packageList = PackageList(this).packages.apply {
      add(TaskScienceReminderPackage())
      add(TaskScienceUpdaterPackage())
    }
    ExpoReactHostFactory.getDefaultReactHost(applicationContext, packageList)
  }

  override val reactHost: ReactHost
    get() = reactHostInstance

  override fun onCreate() {
    super.onCreate()
    // Uppercasing gives "STABLE". An unmatched name would fall back to STABLE instead of throwing.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
