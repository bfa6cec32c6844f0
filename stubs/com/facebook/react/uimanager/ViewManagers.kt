// Stand-ins for React Native's view managers and the themed context views are created in.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ThemedReactContext(
  val reactApplicationContext: ReactApplicationContext,
  base: Context,
) : ReactContext(base)

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  abstract fun createViewInstance(reactContext: ThemedReactContext): T
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any?>()
