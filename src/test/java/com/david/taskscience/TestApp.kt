package com.david.taskscience

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the app as Android does and looks modules up in its React host, as JavaScript would. */
fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * The cast is unchecked, so asking for the wrong T fails only where the result is used, with a
 * ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> ActivityController<MainActivity>.module(name: String): T =
  (get().application as MainApplication).reactHost.currentReactContext.getNativeModule(name) as T

/** The JavaScript side of one call: what it resolved with, or the code it was rejected with. */
class JsPromise : Promise {
  /**
   * Counts down once. A later resolve or reject still overwrites the fields, but await has already
   * returned on the first.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  /**
   * Fails the test after 20 seconds instead of letting it hang on a promise that never settles.
   */
  fun await(): JsPromise = apply { check(settled.await(20, TimeUnit.SECONDS)) { "The promise never settled." } }
}
