/*
 * Wraps Google's SignInButton in a FrameLayout and exposes it as the hybrid view that the spec's
 * properties drive. Setting the color scheme, alignment or disabled flag changes the button at
 * once. A new size is only stored until afterUpdate calls applyButtonSize and then requestLayout.
 * Height comes from a fixed 48 dp, and minimum width is the button's measured width, never less
 * than that height. Taps reach onPress only while the button is enabled.
 */
package com.jalderix.nitro.nitrogooglesignin

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.common.SignInButton
import kotlin.math.roundToInt

/**
 * Converted by desiredHeightPx, e.g. 48 × density 2.625 = 126 px.
 */
private const val BUTTON_HEIGHT_DP = 48

/**
 * Holds the SignInButton and places it by the content alignment; a new size waits for
 * applyButtonSize, which runs once per batch of prop updates.
 */
class GoogleSignInButtonLayout(context: Context) : FrameLayout(context) {
  val signInButton = SignInButton(context)
  private var buttonSize = GoogleSignInButtonNativeSize.STANDARD

  init {
    // The width wraps the button's content. Gravity.CENTER matches the CENTER default of
    // contentAlignment before any alignment is set.
    addView(signInButton, LayoutParams(LayoutParams.WRAP_CONTENT, desiredHeightPx(), Gravity.CENTER))
  }

  fun setButtonSize(size: GoogleSignInButtonNativeSize) {
    // Only records the size; SignInButton.setSize is not called until applyButtonSize runs.
    buttonSize = size
  }

  fun applyButtonSize() {
    signInButton.setSize(when (buttonSize) {
      GoogleSignInButtonNativeSize.STANDARD -> SignInButton.SIZE_STANDARD
      GoogleSignInButtonNativeSize.WIDE -> SignInButton.SIZE_WIDE
      GoogleSignInButtonNativeSize.ICON_ONLY -> SignInButton.SIZE_ICON_ONLY
    })
    // The minimum width is measured after setSize, so it reflects the new size's content.
    minimumWidth = desiredWidthPx()
  }

  fun setContentAlignment(alignment: GoogleSignInButtonContentAlignment) {
    (signInButton.layoutParams as LayoutParams).gravity = when (alignment) {
      GoogleSignInButtonContentAlignment.START -> Gravity.START or Gravity.CENTER_VERTICAL
      GoogleSignInButtonContentAlignment.CENTER -> Gravity.CENTER
      GoogleSignInButtonContentAlignment.END -> Gravity.END or Gravity.CENTER_VERTICAL
    }
    // Needed so the FrameLayout re-places the button with the new gravity.
    signInButton.requestLayout()
  }

  /**
   * roundToInt rounds to the nearest pixel, e.g. 48 × 3.3 = 158.4 gives 158.
   */
  fun desiredHeightPx(): Int = (BUTTON_HEIGHT_DP * resources.displayMetrics.density).roundToInt()

  // An icon-only button is never narrower than it is tall.
  fun desiredWidthPx(): Int {
    // Measuring with UNSPECIFIED yields the button's natural width, independent of this layout's
    // current bounds.
    signInButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
    return maxOf(signInButton.measuredWidth, desiredHeightPx())
  }
}

class HybridGoogleSignInButton(context: ThemedReactContext) : HybridGoogleSignInButtonSpec() {
  private val buttonLayout = GoogleSignInButtonLayout(context)
  private val signInButton: SignInButton
    get() = buttonLayout.signInButton

  /**
   * A Kotlin property initializer bypasses the setter, so the button keeps its own scheme until a
   * value is assigned.
   */
  override var colorScheme: GoogleSignInButtonColorScheme = GoogleSignInButtonColorScheme.LIGHT
    set(value) {
      field = value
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
      // A null alignment is placed as CENTER, while the field keeps null.
      buttonLayout.setContentAlignment(value ?: GoogleSignInButtonContentAlignment.CENTER)
    }

  override var disabled: Boolean = false
    set(value) {
      field = value
      // Both the button and its container are disabled, and the button is dimmed to 55% opacity.
      signInButton.isEnabled = !value
      buttonLayout.isEnabled = !value
      signInButton.alpha = if (value) 0.55f else 1f
    }

  override var onPress: () -> Unit = {}

  override val view: View get() = buttonLayout

  init {
    // These minimums use the default STANDARD size; afterUpdate recomputes the width once a size
    // is applied.
    buttonLayout.minimumHeight = buttonLayout.desiredHeightPx()
    buttonLayout.minimumWidth = buttonLayout.desiredWidthPx()

    signInButton.setOnClickListener {
      if (signInButton.isEnabled) {
        // onPress is read at click time, so a handler assigned later through the setter is the one
        // called.
        onPress()
      }
    }
  }

  override fun afterUpdate() {
    // Applies the pending size first, because requestLayout must see the new minimum width.
    buttonLayout.applyButtonSize()
    buttonLayout.requestLayout()
  }
}
