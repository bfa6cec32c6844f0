// Stand-in for Jetpack's Credential Manager with Google as its only provider (README): it offers
// the stand-in service's accounts, only those already signed in to the client id when the option
// filters by authorized accounts, and picks the first unless the person cancels.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.GoogleAccountsStandIn
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

abstract class CredentialOption

open class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

interface CredentialManagerCallback<R, E> {
  fun onResult(result: R)

  fun onError(e: E)
}

class CredentialManager private constructor() {
  fun getCredentialAsync(
    context: Context,
    request: GetCredentialRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
  ) {
    // This stub accepts exactly one option and raises an error for anything other than a Google
    // option, unlike Jetpack's manager, which takes a list of options for any provider.
    val (clientId, authorizedOnly) = when (val option = request.credentialOptions.single()) {
      is GetGoogleIdOption -> option.serverClientId to option.filterByAuthorizedAccounts
      is GetSignInWithGoogleOption -> option.serverClientId to false
      else -> error("Only Google credentials are offered.")
    }
    val signedIn = GoogleAccountsStandIn.authorized.getOrPut(clientId) { mutableSetOf() }
    val account = GoogleAccountsStandIn.accounts.firstOrNull { !authorizedOnly || it.email in signedIn }
    executor.execute {
      when {
        account == null -> callback.onError(NoCredentialException("No credentials available."))
        GoogleAccountsStandIn.userCancels -> callback.onError(GetCredentialCancellationException("Cancelled."))
        else -> {
          signedIn.add(account.email)
          val idToken = GoogleAccountsStandIn.token("id", account.email, clientId)
          callback.onResult(GetCredentialResponse(GoogleIdTokenCredential(account, idToken)))
        }
      }
    }
  }

  fun clearCredentialStateAsync(
    request: ClearCredentialStateRequest,
    cancellationSignal: CancellationSignal?,
    executor: Executor,
    callback: CredentialManagerCallback<Void?, ClearCredentialException>,
  ) {
    // This stub only reports success and leaves the authorized sets as they were, unlike Jetpack,
    // which clears the providers' stored credential state.
    executor.execute { callback.onResult(null) }
  }

  companion object {
    @JvmStatic
    fun create(context: Context) = CredentialManager()
  }
}
