// Stand-in for React Native's entry point: records that React Native was loaded, since its
// native libraries cannot load on this JVM.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
