// Stand-ins for Expo's host pieces: the activity delegate wrapper, the application lifecycle
// dispatcher (it records the application it was told of) and the React host factory.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed() = delegate.onBackPressed()
}

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set
  @JvmStatic
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  /**
   * Does nothing here; Expo's dispatcher passes the change on to its packages' lifecycle
   * listeners.
   */
  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) =
    ReactHost(context, packageList)
}
