package com.weltator

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.TimeUnit

private const val TAG = "ScreenRecord"

/**
 * ScreenRecordModule
 *
 * Bridge-Brücke zwischen React Native (TypeScript) und dem nativen
 * ScreenRecordService.
 *
 * Nutzt ActivityEventListener für das Ergebnis des Permission-Dialogs.
 *
 * Ablauf im TypeScript:
 *   1. requestPermission()                         → System-Dialog, Result wird gespeichert
 *   2. startRecording()                            → startet den Service mit der gespeicherten Permission
 *   3. stopRecording()                             → stoppt die Aufnahme und liefert den Dateipfad
 */
class ScreenRecordModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    private var permissionPromise: Promise? = null

    // Permission-Daten aus onActivityResult, gespeichert für startRecording().
    private var storedResultCode: Int = -1
    private var storedResultData: Intent? = null

    init {
        // The listener is registered once, for the lifetime of the module.
        reactContext.addActivityEventListener(this)
    }

    override fun getName() = "ScreenRecordModule"

    @ReactMethod
    fun requestPermission(promise: Promise) {
        Log.d(TAG, "requestPermission called")
        val activity = reactContext.currentActivity
        if (activity == null) {
            Log.e(TAG, "requestPermission: no activity")
            promise.reject("NO_ACTIVITY", "No foreground activity available")
            return
        }
        // A second call before the result arrives settles the first promise, which the new one
        // replaces.
        permissionPromise?.reject("CANCELLED", "Replaced by a new requestPermission() call")
        this.permissionPromise = promise
        val manager = activity.getSystemService(MediaProjectionManager::class.java)
        val intent = manager.createScreenCaptureIntent()
        activity.startActivityForResult(intent, REQUEST_CODE)
        Log.d(TAG, "requestPermission: launched system dialog")
    }

    // ── startRecording ────────────────────────────────────────────────────────
    // Startet den ScreenRecordService mit den in onActivityResult gespeicherten
    // Permission-Daten. requestPermission() muss vorher erfolgreich gewesen sein.

    @ReactMethod
    fun startRecording(promise: Promise) {
        Log.d(TAG, "startRecording called, hasData=${storedResultData != null}")
        val data = storedResultData
        if (data == null) {
            Log.e(TAG, "startRecording: no stored permission data")
            promise.reject("NO_PERMISSION", "Call requestPermission() first")
            return
        }
        // Alten resultQueue-Eintrag wegräumen bevor neue Aufnahme startet
        ScreenRecordService.resultQueue.clear()
        val appContext = reactContext.applicationContext
        val intent = Intent(appContext, ScreenRecordService::class.java).apply {
            action = ScreenRecordService.ACTION_START
            putExtra("result_code", storedResultCode)
            putExtra("data", data)
        }
        // From API 26 on, a background start must use startForegroundService, and the service then
        // has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
        promise.resolve(true)
    }

    // ── stopRecording ─────────────────────────────────────────────────────────
    // Sendet ACTION_STOP an den Service und wartet blockierend (max. STOP_TIMEOUT_S)
    // auf den Dateipfad in der resultQueue.

    @ReactMethod
    @Throws(InterruptedException::class)
    fun stopRecording(promise: Promise) {
        Log.d(TAG, "stopRecording called")
        val appContext = reactContext.applicationContext
        val intent = Intent(appContext, ScreenRecordService::class.java).apply {
            action = ScreenRecordService.ACTION_STOP
        }
        appContext.startService(intent)
        Log.d(TAG, "stopRecording: ACTION_STOP sent, waiting for queue...")

        // Reset storedPermission — neue requestPermission() nötig für nächste Aufnahme
        storedResultData = null
        storedResultCode = -1

        // This blocks the calling bridge thread for up to 8 seconds while waiting for the service.
        val path = ScreenRecordService.resultQueue
            .poll(STOP_TIMEOUT_S, TimeUnit.SECONDS)
            ?: run {
                Log.e(TAG, "stopRecording: TIMEOUT after ${STOP_TIMEOUT_S}s")
                promise.reject("TIMEOUT", "Screen recording did not finish within ${STOP_TIMEOUT_S}s")
                return
            }
        Log.d(TAG, "stopRecording: got path=$path")
        promise.resolve(path)
    }

    // ── onActivityResult (MediaProjection-Permission) ─────────────────────────

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Results for other request codes belong to other callers and are left alone.
        if (requestCode != REQUEST_CODE) return
        Log.d(TAG, "onActivityResult: resultCode=$resultCode dataNull=${data == null}")
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Permission speichern; der Service startet erst in startRecording()
            storedResultCode = resultCode
            storedResultData = data
            Log.d(TAG, "onActivityResult: permission granted, stored data")
            permissionPromise?.resolve(true)
        } else {
            Log.e(TAG, "onActivityResult: permission denied or no data")
            permissionPromise?.reject("DENIED", "Screen recording permission denied by user")
        }
        permissionPromise = null
    }

    override fun onNewIntent(intent: Intent) {}

    companion object {
        /**
         * This code must not clash with any other startActivityForResult request made by the same
         * activity.
         */
        private const val REQUEST_CODE = 2001
        // Maximale Wartezeit auf den Aufnahmepfad in Sekunden.
        private const val STOP_TIMEOUT_S = 8L
    }
}
