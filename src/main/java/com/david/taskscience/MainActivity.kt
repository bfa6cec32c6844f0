package com.david.taskscience

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme)
    // Passing null instead of savedInstanceState discards saved view state, so the React root is
    // rebuilt fresh after process death rather than restoring stale native views.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * wrapped in an Expo [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  @Suppress("DEPRECATION")
  override fun invokeDefaultOnBackPressed() {
    // Android 12 and above already moves root activities to the back on Back, so the manual
    // handling is limited to R and earlier.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // On Android 11 and below, move the task to the back instead of finishing the root activity.
      if (!moveTaskToBack(false)) {
        // If the task cannot be moved to the back, fall back to the default behaviour, which
        // finishes the activity.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
