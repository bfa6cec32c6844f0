// Stand-in for Play services' authorization client (README): it grants the requested scopes to
// an account that signed in to the client id, with tokens from the stand-in account service.
package com.google.android.gms.auth.api.identity

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.GoogleAccountsStandIn
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

class AuthorizationRequest(val scopes: List<Scope>, val serverClientId: String?, val account: Account?) {
  class Builder {
    private var scopes = emptyList<Scope>()
    private var serverClientId: String? = null
    private var account: Account? = null

    fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }

    fun requestOfflineAccess(serverClientId: String) = apply { this.serverClientId = serverClientId }

    fun setAccount(account: Account) = apply { this.account = account }

    fun build() = AuthorizationRequest(scopes, serverClientId, account)
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}

class AuthorizationResult(val accessToken: String?, val serverAuthCode: String?)

class RevokeAccessRequest(val account: Account, val scopes: List<Scope>) {
  class Builder {
    private lateinit var account: Account
    private var scopes = emptyList<Scope>()

    fun setAccount(account: Account) = apply { this.account = account }

    fun setScopes(scopes: List<Scope>) = apply { this.scopes = scopes }

    fun build() = RevokeAccessRequest(account, scopes)
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}

class AuthorizationClient {
  fun authorize(request: AuthorizationRequest) = Task {
    val email = request.account?.name ?: error("No account was chosen.")
    val clientId = request.serverClientId
    // An account that has not signed in to the client id fails the task here; Play services
    // instead returns a result with a pending intent for consent.
    check(GoogleAccountsStandIn.authorized[clientId]?.contains(email) == true) {
      "$email has not signed in to this app."
    }
    val scopes = request.scopes.map { it.scopeUri }.sorted()
    val accessToken = GoogleAccountsStandIn.accessTokens.getOrPut("$email $scopes") {
      GoogleAccountsStandIn.token("access", email, scopes)
    }
    AuthorizationResult(accessToken, GoogleAccountsStandIn.token("code", email, clientId, scopes))
  }

  fun revokeAccess(request: RevokeAccessRequest) = Task<Void?> {
    GoogleAccountsStandIn.authorized.values.forEach { it.remove(request.account.name) }
    GoogleAccountsStandIn.accessTokens.keys.removeAll { it.startsWith("${request.account.name} ") }
    null
  }
}

object Identity {
  @JvmStatic
  fun getAuthorizationClient(context: Context) = AuthorizationClient()
}
