// Stand-in for React Native's defaults package; see README.md.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

object DefaultNewArchitectureEntryPoint {
  /**
   * Fixed true here; in React Native it stays false until load() enables it.
   */
  val fabricEnabled: Boolean = true
}

object DefaultReactHost {
  /** Makes the React context and registers every package's modules under their names. */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    val reactContext = ReactApplicationContext(context)
    for (module in packageList.flatMap { it.createNativeModules(reactContext) }) {
      reactContext.nativeModules[module.getName()] = module
    }
    return ReactHost(reactContext)
  }
}

class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
