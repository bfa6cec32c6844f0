package com.jalderix.nitro.nitrogooglesignin

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.common.SignInButton

private const val BUTTON_HEIGHT_DP = 48

class HybridGoogleSignInButton(context: ThemedReactContext) : HybridGoogleSignInButtonSpec() {
  private val buttonLayout = GoogleSignInButtonLayout(context)
  private val signInButton: SignInButton
    get() = buttonLayout.signInButton

  override var colorScheme: GoogleSignInButtonColorScheme = GoogleSignInButtonColorScheme.LIGHT
    set(value) {
      field = value
      // The mapping is exhaustive over both schemes, so adding a scheme forces a compile error
      // here.
      signInButton.setColorScheme(when (value) {
        GoogleSignInButtonColorScheme.DARK -> SignInButton.COLOR_DARK
        GoogleSignInButtonColorScheme.LIGHT -> SignInButton.COLOR_LIGHT
      })
    }

  override var size: GoogleSignInButtonNativeSize = GoogleSignInButtonNativeSize.STANDARD
    set(value) {
      field = value
      buttonLayout.setButtonSize(value)
    }

  override var contentAlignment: GoogleSignInButtonContentAlignment? =
    GoogleSignInButtonContentAlignment.CENTER
    set(value) {
      field = value
      // A null alignment from JS falls back to centered content, matching the default.
      buttonLayout.setContentAlignment(value ?: GoogleSignInButtonContentAlignment.CENTER)
    }

  override var disabled: Boolean = false
    set(value) {
      field = value
      // Both the button and its wrapping layout are toggled so neither handles touches while
      // disabled.
      signInButton.isEnabled = !value
      buttonLayout.isEnabled = !value
      // Dimming to 0.55 is the only visual cue for the disabled state.
      signInButton.alpha = if (value) 0.55f else 1f
    }

  override var onPress: () -> Unit = {}

  override val view: View get() = buttonLayout

  init {
    // Minimum size is set once up front so the view is never measured smaller than the button
    // needs.
    buttonLayout.minimumHeight = buttonLayout.desiredHeightPx()
    buttonLayout.minimumWidth = buttonLayout.desiredWidthPx()

    signInButton.setOnClickListener {
      // Guards against clicks delivered while disabled, so onPress fires only for an enabled
      // button.
      if (signInButton.isEnabled) {
        onPress()
      }
    }
  }

  /**
   * Size changes are applied after a batch of prop updates, then a layout pass is requested so the
   * new dimensions take effect.
   */
  override fun afterUpdate() {
    buttonLayout.applyButtonSize()
    buttonLayout.requestLayout()
  }
}
