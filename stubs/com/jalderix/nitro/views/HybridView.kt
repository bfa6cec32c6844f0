// Stand-in for Nitro's HybridView: a hybrid object that owns an Android view.
package com.jalderix.nitro.views

import android.view.View
import com.jalderix.nitro.core.HybridObject

abstract class HybridView : HybridObject() {
  abstract val view: View

  open fun afterUpdate() {}
}
