// Stand-in for Google's account and token service behind the sign-in stand-ins (README): the
// device's Google accounts (none until a test adds one), which of them this app may sign in with,
// and tokens derived from the account and the request, never fixed strings.
package com.google.android.gms.auth

import android.net.Uri
import com.google.android.gms.common.ConnectionResult
import java.security.MessageDigest

data class GoogleAccount(
  val email: String,
  val displayName: String?,
  val givenName: String?,
  val familyName: String?,
  val photo: Uri?,
)

object GoogleAccountsStandIn {
  val accounts = mutableListOf<GoogleAccount>()
  // Client id to the emails that signed in to it.
  val authorized = HashMap<String, MutableSet<String>>()
  val accessTokens = HashMap<String, String>()
  var playServicesStatus = ConnectionResult.SUCCESS
  // The person closes the account chooser instead of picking an account.
  var userCancels = false
  private var issued = 0

  fun token(kind: String, vararg request: Any?): String {
    val digest = MessageDigest.getInstance("SHA-256")
      .digest("$kind|${request.joinToString("|")}|${issued++}".toByteArray())
    return kind + "." + digest.joinToString("") { "%02x".format(it) }
  }

  fun reset() {
    accounts.clear()
    authorized.clear()
    accessTokens.clear()
    playServicesStatus = ConnectionResult.SUCCESS
    userCancels = false
  }
}

object GoogleAuthUtil {
  @JvmStatic
  fun clearToken(context: android.content.Context, token: String) {
    // Never blocks or throws here; the Play services call must run off the main thread.
    GoogleAccountsStandIn.accessTokens.values.remove(token)
  }
}
