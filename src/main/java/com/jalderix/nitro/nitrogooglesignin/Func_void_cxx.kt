package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import dalvik.annotation.optimization.FastNative

/**
 * Represents the JSI C++ version of the Kotlin function 'Func_void'.
 * This is a hybrid class,
 * which means we can pass this class through C++.
 */
@Keep
@DoNotStrip
internal class Func_void_cxx: Func_void {
  /**
   * Holds the native peer; the C++ side owns the actual function, so this object must stay
   * reachable while the callback may still be invoked.
   */
  private val mHybridData: HybridData

  /**
   * Only constructed from C++, which supplies the hybrid data; keeping the name unstripped lets
   * JNI find it.
   */
  @DoNotStrip
  private constructor(hybridData: HybridData) {
    mHybridData = hybridData
  }

  override fun invoke() {
    // Call 'Func_void.invoke()' on the C++ side
    return invoke_cxx()
  }

  /**
   * Runs the native function directly on the calling thread.
   */
  @FastNative
  private external fun invoke_cxx()
}
