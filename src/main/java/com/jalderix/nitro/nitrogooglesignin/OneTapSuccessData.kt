/*
 * Immutable value combining the signed-in user, the ID token and an optional server auth code.
 * equals compares all three fields with Objects.deepEquals, and hashCode hashes the same three
 * fields in the same order, keeping the two consistent. Native code builds instances through the
 * static fromCpp.
 */
package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import java.util.Objects
import kotlin.jvm.JvmStatic

/**
 * Represents the JSI struct / C++ struct "OneTapSuccessData".
 */
@DoNotStrip
@Keep
data class OneTapSuccessData(
  val user: OneTapUser,
  val idToken: String,
  val serverAuthCode: Variant_NullType_String?
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is OneTapSuccessData) return false
    // The && chain stops at the first differing field; only serverAuthCode may be null.
    return Objects.deepEquals(user, other.user) &&
      Objects.deepEquals(idToken, other.idToken) &&
      Objects.deepEquals(serverAuthCode, other.serverAuthCode)
  }

  override fun hashCode(): Int {
    // Includes exactly the fields equals compares, so equal objects give equal hashes.
    return arrayOf<Any?>(user, idToken, serverAuthCode).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    @DoNotStrip
    @Keep
    private fun fromCpp(
      user: OneTapUser,
      idToken: String,
      serverAuthCode: Variant_NullType_String?
    ): OneTapSuccessData {
      // Passes the arguments through unchanged in constructor order.
      return OneTapSuccessData(user, idToken, serverAuthCode)
    }
  }
}
