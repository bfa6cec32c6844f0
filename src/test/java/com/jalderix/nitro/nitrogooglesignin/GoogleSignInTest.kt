/*
 * Drives the Nitro sign-in hybrid object and its button view through the app's React host.
 * GoogleAccountsStandIn supplies the accounts, cancellations and Play services status. Its state
 * is global, so init resets it for each test instance. await turns a promise into a Result after
 * idling the main looper, and value() unwraps that Result or throws.
 */
package com.jalderix.nitro.nitrogooglesignin

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import com.david.taskscience.MainApplication
import com.david.taskscience.startApp
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.auth.GoogleAccount
import com.google.android.gms.auth.GoogleAccountsStandIn
import com.google.android.gms.common.ConnectionResult
import com.jalderix.nitro.NitroModules
import com.jalderix.nitro.core.Promise
import com.jalderix.nitro.nitrogooglesignin.views.HybridGoogleSignInButtonManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
  private val app = startApp()
  private val host = (app.get().application as MainApplication).reactHost

  init {
    GoogleAccountsStandIn.reset()
  }

  /**
   * Idling runs any work the promise posted to the main looper. If the promise still has not
   * settled, result!! throws.
   */
  private fun <T> Promise<T>.await(): Result<T> {
    var result: Result<T>? = null
    then { result = Result.success(it) }.catch { result = Result.failure(it) }
    shadowOf(Looper.getMainLooper()).idle()
    return result!!
  }

  private fun <T> Promise<T>.value() = await().getOrThrow()

  @Test
  fun theButtonFollowsItsPropsAndPressesOnlyWhenEnabled() {
    val manager = host.viewManagers.getValue("GoogleSignInButton") as HybridGoogleSignInButtonManager
    val view = manager.createViewInstance(ThemedReactContext(host.currentReactContext, app.get()))
    // views maps the created Android view to the hybrid button object through which props are set.
    val button = manager.views.getValue(view)
    val signInButton = (view as GoogleSignInButtonLayout).signInButton
    var presses = 0
    button.onPress = { presses++ }
    button.colorScheme = GoogleSignInButtonColorScheme.DARK
    button.size = GoogleSignInButtonNativeSize.WIDE
    button.contentAlignment = GoogleSignInButtonContentAlignment.END
    // afterUpdate applies the props set above. The assertions then see the full label for WIDE,
    // the background color for DARK, and end-and-vertical-center gravity for END.
    button.afterUpdate()
    assertEquals("Sign in with Google", signInButton.text)
    assertEquals(Color.rgb(66, 133, 244), (signInButton.background as ColorDrawable).color)
    assertEquals(Gravity.END or Gravity.CENTER_VERTICAL, (signInButton.layoutParams as FrameLayout.LayoutParams).gravity)
    signInButton.performClick()
    button.disabled = true
    signInButton.performClick()
    // Only the click made while enabled counts, and the disabled button is dimmed to 0.55 alpha.
    assertEquals(listOf(1, 0.55f), listOf(presses, signInButton.alpha))
  }

  @Test
  fun signInFlowFromConfigureToRevoke() {
    val modules = host.currentReactContext.getNativeModule("NitroModules") as NitroModules
    val signIn = modules.createHybridObject("NitroGoogleSignin") as HybridNitroGoogleSigninSpec
    // signIn fails before configure has been called.
    assertTrue(signIn.signIn().await().isFailure)
    signIn.configure(OneTapConfigureParams("web-client"))
    signIn.checkPlayServices(true).value()
    // With no accounts, createAccount resolves with the type noSavedCredentialFound instead of
    // rejecting.
    assertEquals("noSavedCredentialFound", signIn.createAccount().value().type)

    GoogleAccountsStandIn.accounts += GoogleAccount("ada@example.com", "Ada Lovelace", "Ada", "Lovelace", null)
    // Only accounts that signed in to this app before are offered to signIn.
    assertEquals("noSavedCredentialFound", signIn.signIn().value().type)
    // createAccount does not limit itself to authorized accounts and authorizes the one it
    // returns, so the next signIn finds it.
    val created = signIn.createAccount().value().data!!
    assertEquals(listOf("ada@example.com", "Ada Lovelace"), listOf(created.user.email, created.user.name))
    assertTrue(created.serverAuthCode is Variant_NullType_String.Second)
    val user = signIn.signIn().value().data!!
    val tokens = signIn.getTokens().value()
    assertEquals(user.idToken, tokens.idToken)
    signIn.clearCachedAccessToken(tokens.accessToken).value()
    // After the cached access token is cleared, getTokens returns a different one.
    assertNotEquals(tokens.accessToken, signIn.getTokens().value().accessToken)
    assertTrue(signIn.requestScopes(arrayOf("calendar")).value().serverAuthCode is Variant_NullType_String.Second)

    GoogleAccountsStandIn.userCancels = true
    // With userCancels set, the explicit sign-in resolves as "cancelled". After signOut, getTokens
    // fails. After revokeAccess, signIn finds no saved credential even with cancelling turned off.
    assertEquals("cancelled", signIn.presentExplicitSignIn().value().type)
    signIn.signOut().value()
    assertTrue(signIn.getTokens().await().isFailure)
    signIn.revokeAccess("ada@example.com").value()
    GoogleAccountsStandIn.userCancels = false
    assertEquals("noSavedCredentialFound", signIn.signIn().value().type)

    GoogleAccountsStandIn.playServicesStatus = ConnectionResult.SERVICE_MISSING
    // Passing true lets a failed check show a dialog, so SERVICE_MISSING both rejects the promise
    // and leaves a dialog showing.
    assertTrue(signIn.checkPlayServices(true).await().isFailure)
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
  }
}
