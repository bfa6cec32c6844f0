/*
 * Abstract contract for the Google sign-in module that native code calls through the kept,
 * unstripped methods. configure is the only synchronous method and returns Unit. Every other
 * operation returns a Promise that completes with Unit or with a result struct, such as
 * OneTapResponse, GetTokensResponse or OneTapAuthorizationResult. As with the button spec,
 * createCxxPart attaches a CxxPart whose native initHybrid builds the C++ side.
 */
package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.jni.HybridData
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.HybridObject
import com.jalderix.nitro.core.Promise

/**
 * A Spec for NitroGoogleSignin
 */
@DoNotStrip
@Keep
abstract class HybridNitroGoogleSigninSpec: HybridObject() {
  // Methods
  @DoNotStrip
  @Keep
  abstract fun configure(params: OneTapConfigureParams): Unit

  @DoNotStrip
  @Keep
  abstract fun checkPlayServices(showErrorResolutionDialog: Boolean?): Promise<Unit>

  @DoNotStrip
  @Keep
  abstract fun signIn(): Promise<OneTapResponse>

  @DoNotStrip
  @Keep
  abstract fun createAccount(): Promise<OneTapResponse>

  @DoNotStrip
  @Keep
  abstract fun presentExplicitSignIn(): Promise<OneTapResponse>

  @DoNotStrip
  @Keep
  abstract fun signOut(): Promise<Unit>

  @DoNotStrip
  @Keep
  abstract fun revokeAccess(emailOrUniqueId: String?): Promise<Unit>

  @DoNotStrip
  @Keep
  abstract fun getTokens(): Promise<GetTokensResponse>

  /**
   * The completed result carries only an optional server auth code, as OneTapAuthorizationResult
   * defines.
   */
  @DoNotStrip
  @Keep
  abstract fun requestScopes(scopes: Array<String>): Promise<OneTapAuthorizationResult>

  @DoNotStrip
  @Keep
  abstract fun clearCachedAccessToken(accessTokenString: String): Promise<Unit>

  override fun toString(): String {
    return "[HybridObject NitroGoogleSignin]"
  }

  /**
   * Called to build the native half; the returned CxxPart holds this instance as its Java part.
   */
  override fun createCxxPart(): CxxPart {
    return CxxPart(this)
  }

  // C++ backing part of this HybridObject
  @DoNotStrip
  @Keep
  protected open class CxxPart(javaPart: HybridNitroGoogleSigninSpec): HybridObject.CxxPart(javaPart) {
    external override fun initHybrid(): HybridData
  }

  companion object {
    protected const val TAG = "HybridNitroGoogleSigninSpec"
  }
}
