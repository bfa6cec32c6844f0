// Stand-ins for React Native's default new-architecture entry point and activity delegate.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null
  val fabricEnabled = true
}

/**
 * fabricEnabled is stored but nothing reads it, unlike React Native.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  val fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
