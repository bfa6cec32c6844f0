// Stand-in for Nitro's React Native side: its package, the "NitroModules" module that JavaScript
// asks for hybrid objects by name, and the registry that the generated C++ would fill.
package com.jalderix.nitro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.jalderix.nitro.core.HybridObject

object HybridObjectRegistry {
  private val constructors = HashMap<String, () -> HybridObject>()

  fun registerHybridObjectConstructor(name: String, constructor: () -> HybridObject) {
    constructors[name] = constructor
  }

  fun createHybridObject(name: String): HybridObject =
    constructors[name]?.invoke() ?: error("No HybridObject is registered as \"$name\".")
}

class NitroModules(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  init {
    applicationContext = reactContext
  }

  override fun getName() = "NitroModules"

  fun createHybridObject(name: String) = HybridObjectRegistry.createHybridObject(name)

  companion object {
    @JvmStatic
    var applicationContext: ReactApplicationContext? = null
  }
}

class NitroModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(NitroModules(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) =
    emptyList<com.facebook.react.uimanager.ViewManager<*, *>>()
}
