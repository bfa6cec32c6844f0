package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JavaScript callback `() => void`; C++ and Kotlin both call it as a `() -> Unit`.
 */
@Keep
@DoNotStrip
fun interface Func_void : () -> Unit {
  override fun invoke()
}

/**
 * Wraps a Kotlin lambda so it can be handed to C++ as a Func_void.
 */
@Keep
@DoNotStrip
class Func_void_java(private val function: () -> Unit) : Func_void {
  @DoNotStrip
  @Keep
  override fun invoke() = function()
}
