// Stand-in for React Native's React host: builds one ReactApplicationContext, creates every
// package's native modules and view managers on it, and follows the activity's lifecycle.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<com.facebook.react.bridge.NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

class ReactRootView(context: Context, val jsModuleName: String?) : FrameLayout(context)

class ReactHost(context: Context, packages: List<ReactPackage>) {
  /**
   * Built at once and never null here; React Native's host creates its context only when the
   * instance starts, and gives null before that.
   */
  val currentReactContext = ReactApplicationContext(context)
  val viewManagers: Map<String, ViewManager<*, *>>
  private var backButtonHandler: DefaultHardwareBackBtnHandler? = null

  init {
    packages.flatMap { it.createNativeModules(currentReactContext) }
      .forEach { currentReactContext.nativeModules[it.getName()] = it }
    viewManagers = packages.flatMap { it.createViewManagers(currentReactContext) }.associateBy { it.getName() }
  }

  fun onHostResume(activity: Activity, handler: DefaultHardwareBackBtnHandler) {
    currentReactContext.currentActivity = activity
    backButtonHandler = handler
  }

  fun onHostDestroy(activity: Activity) {
    if (currentReactContext.currentActivity === activity) currentReactContext.currentActivity = null
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    currentReactContext.activityEventListeners.forEach {
      it.onActivityResult(activity, requestCode, resultCode, data)
    }
  }

  // JavaScript has no back handler here, so back goes straight to the activity's default.
  fun onBackPressed(): Boolean {
    val handler = backButtonHandler ?: return false
    handler.invokeDefaultOnBackPressed()
    return true
  }
}
