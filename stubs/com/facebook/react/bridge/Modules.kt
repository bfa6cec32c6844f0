// Stand-ins for React Native's native-module bridge: the context modules are created on (its
// current activity and activity-result listeners), the module base class and JavaScript promises.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  /**
   * This is a list, so a listener added twice is called twice; React Native keeps these in a set,
   * where it is held once.
   */
  val activityEventListeners = mutableListOf<ActivityEventListener>()
  val nativeModules = LinkedHashMap<String, NativeModule>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]
}

class ReactApplicationContext(base: Context) : ReactContext(base)

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule
