package com.jalderix.nitro.nitrogooglesignin

import android.accounts.Account
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.RevokeAccessRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.NullType
import com.jalderix.nitro.core.Promise

/**
 * Google sign-in through Credential Manager; the server auth code and access tokens come from
 * Play services' authorization for the signed-in account.
 */
class HybridNitroGoogleSignin : HybridNitroGoogleSigninSpec() {
  private var params: OneTapConfigureParams? = null
  private var signedIn: OneTapSuccessData? = null

  private val context
    get() = NitroModules.applicationContext ?: error("Nitro has no application context.")

  private val webClientId: String
    get() = params?.webClientId ?: error("Call configure() before signing in.")

  override fun configure(params: OneTapConfigureParams) {
    this.params = params
  }

  override fun checkPlayServices(showErrorResolutionDialog: Boolean?): Promise<Unit> = promise { promise ->
    val availability = GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(context)
    if (status == ConnectionResult.SUCCESS) {
      promise.resolve(Unit)
      return@promise
    }
    val activity = context.currentActivity
    if (showErrorResolutionDialog == true && activity != null) {
      availability.getErrorDialog(activity, status, PLAY_SERVICES_REQUEST)?.show()
    }
    promise.reject(IllegalStateException("Google Play services are not available ($status)."))
  }

  // Only accounts that already signed in to this app are offered.
  override fun signIn() = requestCredential {
    GetGoogleIdOption.Builder().setServerClientId(webClientId).setFilterByAuthorizedAccounts(true).build()
  }

  override fun createAccount() = requestCredential {
    GetGoogleIdOption.Builder().setServerClientId(webClientId).setFilterByAuthorizedAccounts(false).build()
  }

  override fun presentExplicitSignIn() = requestCredential {
    GetSignInWithGoogleOption.Builder(webClientId).build()
  }

  override fun signOut(): Promise<Unit> = promise { promise ->
    CredentialManager.create(context).clearCredentialStateAsync(
      ClearCredentialStateRequest(),
      null,
      context.mainExecutor,
      object : CredentialManagerCallback<Void?, ClearCredentialException> {
        override fun onResult(result: Void?) {
          signedIn = null
          promise.resolve(Unit)
        }

        override fun onError(e: ClearCredentialException) = promise.reject(e)
      },
    )
  }

  override fun revokeAccess(emailOrUniqueId: String?): Promise<Unit> = promise { promise ->
    val email = emailOrUniqueId ?: signedInUser().user.email
    Identity.getAuthorizationClient(context)
      .revokeAccess(
        RevokeAccessRequest.builder()
          .setAccount(Account(email, ACCOUNT_TYPE))
          .setScopes(DEFAULT_SCOPES.map(::Scope))
          .build(),
      )
      .addOnSuccessListener {
        if (signedIn?.user?.email == email) signedIn = null
        promise.resolve(Unit)
      }
      .addOnFailureListener(promise::reject)
  }

  override fun getTokens(): Promise<GetTokensResponse> = promise { promise ->
    val user = signedInUser()
    authorize(user.user.email, DEFAULT_SCOPES)
      .addOnSuccessListener { promise.resolve(GetTokensResponse(user.idToken, it.accessToken.orEmpty())) }
      .addOnFailureListener(promise::reject)
  }

  override fun requestScopes(scopes: Array<String>): Promise<OneTapAuthorizationResult> = promise { promise ->
    authorize(signedInUser().user.email, scopes.toList())
      .addOnSuccessListener { promise.resolve(OneTapAuthorizationResult(serverAuthCode(it))) }
      .addOnFailureListener(promise::reject)
  }

  override fun clearCachedAccessToken(accessTokenString: String): Promise<Unit> = promise { promise ->
    GoogleAuthUtil.clearToken(context, accessTokenString)
    promise.resolve(Unit)
  }

  private fun requestCredential(option: () -> CredentialOption): Promise<OneTapResponse> = promise { promise ->
    val activity = context.currentActivity ?: error("Open the app before signing in.")
    CredentialManager.create(activity).getCredentialAsync(
      activity,
      GetCredentialRequest(listOf(option())),
      null,
      activity.mainExecutor,
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          val credential = GoogleIdTokenCredential.createFrom(result.credential.data)
          val user = OneTapUser(
            credential.id,
            credential.displayName,
            credential.givenName,
            credential.familyName,
            credential.profilePictureUri?.toString(),
          )
          // The server auth code comes from authorizing the new account's default scopes.
          authorize(credential.id, DEFAULT_SCOPES)
            .addOnSuccessListener { authorization ->
              val data = OneTapSuccessData(user, credential.idToken, serverAuthCode(authorization))
              signedIn = data
              promise.resolve(OneTapResponse("success", data))
            }
            .addOnFailureListener(promise::reject)
        }

        override fun onError(e: GetCredentialException) = when (e) {
          is NoCredentialException -> promise.resolve(OneTapResponse("noSavedCredentialFound", null))
          is GetCredentialCancellationException -> promise.resolve(OneTapResponse("cancelled", null))
          else -> promise.reject(e)
        }
      },
    )
  }

  private fun authorize(email: String, scopes: List<String>): Task<AuthorizationResult> =
    Identity.getAuthorizationClient(context).authorize(
      AuthorizationRequest.builder()
        .setRequestedScopes(scopes.map(::Scope))
        .requestOfflineAccess(webClientId)
        .setAccount(Account(email, ACCOUNT_TYPE))
        .build(),
    )

  private fun signedInUser() = signedIn ?: error("No user is signed in.")

  private fun serverAuthCode(authorization: AuthorizationResult) =
    authorization.serverAuthCode?.let { Variant_NullType_String.Second(it) }
      ?: Variant_NullType_String.First(NullType)

  // A failure before the request is sent, such as a missing configure(), rejects the promise.
  private fun <T> promise(start: (Promise<T>) -> Unit): Promise<T> {
    val promise = Promise<T>()
    runCatching { start(promise) }.onFailure(promise::reject)
    return promise
  }

  companion object {
    private const val ACCOUNT_TYPE = "com.google"
    private const val PLAY_SERVICES_REQUEST = 9001
    private val DEFAULT_SCOPES = listOf("openid", "email", "profile")
  }
}
