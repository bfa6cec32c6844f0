package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JSI struct / C++ struct "OneTapResponse": type is "success" (with data),
 * "noSavedCredentialFound" or "cancelled".
 */
@DoNotStrip
@Keep
data class OneTapResponse(
  val type: String,
  val data: OneTapSuccessData?
)
