package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip

/**
 * Represents the JSI struct / C++ struct "OneTapUser".
 */
@DoNotStrip
@Keep
data class OneTapUser(
  val email: String,
  val name: String?,
  val givenName: String?,
  val familyName: String?,
  val photo: String?
)
