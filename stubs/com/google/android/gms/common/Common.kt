// Stand-ins for Play services' availability check and Google's sign-in button (README).
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.widget.Button
import com.google.android.gms.auth.GoogleAccountsStandIn

object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context) = GoogleAccountsStandIn.playServicesStatus

  fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
    if (errorCode == ConnectionResult.SUCCESS) null
    else AlertDialog.Builder(activity).setMessage("Google Play services are unavailable ($errorCode).").create()

  companion object {
    private val instance = GoogleApiAvailability()

    @JvmStatic
    fun getInstance() = instance
  }
}

// A plain button: its text shows the size and its colours the scheme.
class SignInButton(context: Context) : Button(context) {
  init {
    setSize(SIZE_STANDARD)
    setColorScheme(COLOR_LIGHT)
  }

  fun setSize(size: Int) {
    text = when (size) {
      SIZE_WIDE -> "Sign in with Google"
      SIZE_ICON_ONLY -> "G"
      else -> "Sign in"
    }
  }

  fun setColorScheme(colorScheme: Int) {
    // Any value but COLOR_DARK draws light; there is no COLOR_AUTO here, unlike Play services,
    // which follows the system theme.
    val dark = colorScheme == COLOR_DARK
    setBackgroundColor(if (dark) Color.rgb(66, 133, 244) else Color.WHITE)
    setTextColor(if (dark) Color.WHITE else Color.DKGRAY)
  }

  companion object {
    const val SIZE_STANDARD = 0
    const val SIZE_WIDE = 1
    const val SIZE_ICON_ONLY = 2
    const val COLOR_DARK = 0
    const val COLOR_LIGHT = 1
  }
}
