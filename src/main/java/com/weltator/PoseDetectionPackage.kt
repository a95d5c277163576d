/*
 * Registers PoseDetectionModule, built on the app's React context, as this package's only native
 * module.
 */
package com.weltator

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class PoseDetectionPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(PoseDetectionModule(reactContext))
}
