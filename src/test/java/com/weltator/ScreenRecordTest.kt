/*
 * Tests the screen-recording flow from permission to finished file under Robolectric. The
 * permission dialog is answered through the activity's result, with a proxy projection binder as
 * the grant. startRecording must then start the service with the grant's extras, and the test runs
 * that service itself from the captured intent. Stopping runs on a second thread while the test
 * polls for the STOP intent and feeds it to the same service instance.
 */
package com.weltator

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.IInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ScreenRecordTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = module<ScreenRecordModule>("ScreenRecordModule")

    /** Asks for the capture permission, and answers the system dialog as the user would. */
    private fun requestPermission(activity: Activity, resultCode: Int, data: Intent?): Any? {
        val promise = TestPromise()
        module.requestPermission(promise)
        // The module's dialog appears as the activity's next start-for-result; receiveResult hands
        // the answer to onActivityResult, which the ReactActivity stub forwards to the host.
        val dialog = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(dialog)
        shadowOf(activity).receiveResult(dialog.intent, resultCode, data)
        return promise.await()
    }

    /** The system's answer to a granted dialog: a binder that stands for the projection. */
    private fun grant(): Intent {
        // Each call on the proxy returns true for a boolean, 0 for an int and null otherwise, so
        // the projection calls made while recording get plain defaults.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IInterface
        val binder = object : Binder() {
            // Returning the proxy here makes AIDL's asInterface use it in-process instead of
            // transacting through the binder.
            override fun queryLocalInterface(descriptor: String) = projection
        }
        return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
    }

    @Test
    fun recordsTheScreenUntilStopped() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, requestPermission(activity, Activity.RESULT_OK, grant()))
        assertEquals(true, call(module::startRecording))

        val start = shadowOf(app).nextStartedService
        assertEquals("com.weltator.SCREEN_RECORD_START", start.action)
        assertEquals(Activity.RESULT_OK, start.getIntExtra("result_code", 0))
        assertNotNull(start.getParcelableExtra<Intent>("data"))
        // Flags 0 and start ID 1; create and startCommand run the START branch with its foreground
        // notification.
        val service = Robolectric.buildService(ScreenRecordService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // React Native calls module methods on a thread of its own; stopRecording waits there.
        val stopped = CompletableFuture<Any?>()
        thread { stopped.complete(call(module::stopRecording)) }
        // Polls every 10 ms, up to 1000 times or about 10 seconds, for the STOP intent; stop stays
        // null if none arrives.
        val stop = (1..1000).firstNotNullOfOrNull {
            Thread.sleep(10)
            shadowOf(app).nextStartedService
        }
        assertEquals("com.weltator.SCREEN_RECORD_STOP", stop?.action)
        // Delivering STOP through the same controller keeps the recorder and file fields that
        // START set.
        service.withIntent(stop).startCommand(0, 2)
        val path = stopped.get() as String
        assertTrue(path.endsWith(".mp4"))
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun recordingNeedsAGrantedPermissionAndAnActivity() {
        // No activity has been created yet, so requestPermission has none to show the dialog from.
        assertEquals(Rejected("NO_ACTIVITY"), call(module::requestPermission))
        assertEquals(Rejected("NO_PERMISSION"), call(module::startRecording))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Rejected("DENIED"), requestPermission(activity, Activity.RESULT_CANCELED, null))
    }
}
