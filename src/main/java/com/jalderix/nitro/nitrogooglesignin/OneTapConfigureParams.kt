package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JSI struct / C++ struct "OneTapConfigureParams".
 */
@DoNotStrip
@Keep
data class OneTapConfigureParams(
  val webClientId: String
)
