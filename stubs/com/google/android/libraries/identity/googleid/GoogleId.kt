// Stand-ins for Google's Credential Manager options and the Google ID token credential.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import com.google.android.gms.auth.GoogleAccount

class GetGoogleIdOption(val serverClientId: String, val filterByAuthorizedAccounts: Boolean) : CredentialOption() {
  class Builder {
    private var serverClientId = ""
    private var filterByAuthorizedAccounts = true

    fun setServerClientId(serverClientId: String) = apply { this.serverClientId = serverClientId }

    fun setFilterByAuthorizedAccounts(filter: Boolean) = apply { filterByAuthorizedAccounts = filter }

    fun build() = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts)
  }
}

class GetSignInWithGoogleOption(val serverClientId: String) : CredentialOption() {
  class Builder(private val serverClientId: String) {
    fun build() = GetSignInWithGoogleOption(serverClientId)
  }
}

class GoogleIdTokenCredential private constructor(data: Bundle) : CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data) {
  /**
   * Without an id or idToken this throws NullPointerException; the library's createFrom throws
   * GoogleIdTokenParsingException instead.
   */
  val id = data.getString("id")!!
  val idToken = data.getString("idToken")!!
  val displayName = data.getString("displayName")
  val givenName = data.getString("givenName")
  val familyName = data.getString("familyName")
  val profilePictureUri = data.getString("photo")?.let(android.net.Uri::parse)

  internal constructor(account: GoogleAccount, idToken: String) : this(
    Bundle().apply {
      putString("id", account.email)
      putString("idToken", idToken)
      putString("displayName", account.displayName)
      putString("givenName", account.givenName)
      putString("familyName", account.familyName)
      putString("photo", account.photo?.toString())
    },
  )

  companion object {
    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

    @JvmStatic
    fun createFrom(data: Bundle) = GoogleIdTokenCredential(data)
  }
}
