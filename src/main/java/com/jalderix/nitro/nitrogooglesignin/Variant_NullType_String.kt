package com.jalderix.nitro.nitrogooglesignin

import androidx.annotation.Keep
import com.facebook.proguard.annotations.DoNotStrip
import com.jalderix.nitro.core.NullType

/**
 * Represents the TypeScript variant "NullType | String".
 */
@DoNotStrip
@Keep
sealed class Variant_NullType_String {
  @DoNotStrip
  data class First(@DoNotStrip val value: NullType) : Variant_NullType_String()

  @DoNotStrip
  data class Second(@DoNotStrip val value: String) : Variant_NullType_String()
}
