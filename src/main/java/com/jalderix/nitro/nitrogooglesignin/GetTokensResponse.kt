package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JSI struct / C++ struct "GetTokensResponse".
 */
@DoNotStrip
@Keep
data class GetTokensResponse(
  val idToken: String,
  val accessToken: String
)
