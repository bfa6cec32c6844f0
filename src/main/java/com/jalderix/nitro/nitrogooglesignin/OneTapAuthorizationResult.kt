/*
 * Immutable value holding the optional server auth code that requestScopes resolves with. equals
 * uses Objects.deepEquals and hashCode uses contentDeepHashCode over the same field, so equal
 * values hash alike. The static fromCpp lets native code build an instance.
 */
package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JSI struct / C++ struct "OneTapAuthorizationResult".
 */
@DoNotStrip
@Keep
data class OneTapAuthorizationResult(
  val serverAuthCode: Variant_NullType_String?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapAuthorizationResult) return false
    // The field may be null; two nulls compare equal.
    return Objects.deepEquals(serverAuthCode, other.serverAuthCode)
  }

  override fun hashCode(): Int {
    // Hashes a one-element array so it agrees with equals.
    return arrayOf<Any?>(serverAuthCode).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(serverAuthCode: Variant_NullType_String?): OneTapAuthorizationResult {
      // Kept and static so native code can call it by name without an instance.
      return OneTapAuthorizationResult(serverAuthCode)
    }
  }
}
