package com.jalderix.nitro.nitrogooglesignin

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.jalderix.nitro.HybridObjectRegistry
import com.jalderix.nitro.nitrogooglesignin.views.HybridGoogleSignInButtonManager

/**
 * Registers the sign-in hybrid object, which JavaScript creates by name through Nitro, and the
 * sign-in button's view manager.
 */
class NitroGoogleSigninPackage : ReactPackage {
  init {
    HybridObjectRegistry.registerHybridObjectConstructor("NitroGoogleSignin") { HybridNitroGoogleSignin() }
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(HybridGoogleSignInButtonManager())
}
