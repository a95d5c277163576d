// Stand-in for React Native's bridge package; see README.md.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

/** A map that JavaScript receives as an object. */
class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    put(key, value)
  }

  fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}

object Arguments {
  /**
   * Gives a plain HashMap, which tests read as a Map; React Native's createMap gives a
   * native-backed map that is not one.
   */
  @JvmStatic fun createMap() = WritableMap()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set

  internal val nativeModules = HashMap<String, NativeModule>()
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners.add(listener)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}

abstract class ReactContextBaseJavaModule(
    protected val reactApplicationContext: ReactApplicationContext
) : NativeModule
