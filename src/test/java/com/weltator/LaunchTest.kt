/*
 * Launches MainActivity through Robolectric's full start-up and checks the keep-screen-on flag and
 * the main component name. It also checks that each app module is registered under its name, and
 * that the host's React context reports the activity as current.
 */
package com.weltator

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchOpensTheMainComponentWithTheModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("WeltaTor", activity.reactActivityDelegate.mainComponentName)
        assertTrue(module<Any>("PoseDetectionModule") is PoseDetectionModule)
        assertTrue(module<Any>("FileShareModule") is FileShareModule)
        assertTrue(module<Any>("ScreenRecordModule") is ScreenRecordModule)
        val host = (activity.application as MainApplication).reactHost
        assertSame(activity, host.currentReactContext.currentActivity)
    }
}
