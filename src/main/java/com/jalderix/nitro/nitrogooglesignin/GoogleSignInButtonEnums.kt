package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JS enum "GoogleSignInButtonColorScheme".
 */
@DoNotStrip
@Keep
enum class GoogleSignInButtonColorScheme { LIGHT, DARK }

/**
 * Represents the JS enum "GoogleSignInButtonNativeSize", one per SignInButton size.
 */
@DoNotStrip
@Keep
enum class GoogleSignInButtonNativeSize { STANDARD, WIDE, ICON_ONLY }

/**
 * Represents the JS enum "GoogleSignInButtonContentAlignment": where the layout places the button.
 */
@DoNotStrip
@Keep
enum class GoogleSignInButtonContentAlignment { START, CENTER, END }
