/*
 * Declares the abstract properties a GoogleSignInButton hybrid view must supply, and bridges
 * onPress to and from C++. Going out, the Kotlin lambda is wrapped in Func_void_java. Coming in,
 * the Func_void received from native code is assigned straight to onPress. createCxxPart pairs
 * each instance with a CxxPart whose native initHybrid creates the C++ half.
 */
package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.views.HybridView

/**
 * A Spec for GoogleSignInButton
 */
@DoNotStrip
@Keep
abstract class HybridGoogleSignInButtonSpec: HybridView() {
  // Methods
  @DoNotStrip
  @Keep
  private fun getOnPress_cxx(): Func_void {
    // Each call creates a new wrapper around whatever onPress holds at that moment.
    return Func_void_java(onPress)
  }

  @DoNotStrip
  @Keep
  private fun setOnPress_cxx(value: Func_void) {
    // Afterwards, calling onPress invokes the Func_void; for Func_void_cxx, that call goes to
    // native code.
    onPress = value
  }

  // Properties
  abstract var colorScheme: GoogleSignInButtonColorScheme

  abstract var size: GoogleSignInButtonNativeSize

  abstract var contentAlignment: GoogleSignInButtonContentAlignment?

  abstract var disabled: Boolean

  @get:Keep
  @get:DoNotStrip
  abstract var onPress: () -> Unit

  override fun toString(): String {
    return "[HybridObject GoogleSignInButton]"
  }

  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // C++ backing part of this HybridObject
  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridGoogleSignInButtonSpec): HybridObject.CxxPart(javaPart) {
    /**
     * Implemented natively; returns the HybridData that ties this object to its C++ counterpart.
     */
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridGoogleSignInButtonSpec"
  }
}
