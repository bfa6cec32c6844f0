package com.jalderix.nitro.nitrogooglesignin.views

import android.view.View
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.jalderix.nitro.nitrogooglesignin.HybridGoogleSignInButton

/**
 * Creates the "GoogleSignInButton" native view; props set from C++ reach the hybrid view that
 * views maps each created view to.
 */
class HybridGoogleSignInButtonManager : SimpleViewManager<View>() {
  val views = HashMap<View, HybridGoogleSignInButton>()

  override fun getName(): String = "GoogleSignInButton"

  override fun createViewInstance(reactContext: ThemedReactContext): View {
    val hybridView = HybridGoogleSignInButton(reactContext)
    views[hybridView.view] = hybridView
    return hybridView.view
  }
}
