/*
 * Records the screen as a foreground service that is driven by start intents, never by binding. A
 * START intent first puts the service in the foreground, which recent Android versions require
 * before a media projection may be obtained. It then builds a projection, a MediaRecorder and a
 * virtual display that mirrors the screen into the recorder's input surface. The four fields carry
 * that state from START to STOP. STOP tears it down, queues the file's path and ends the service,
 * while a STOP with no recording queues nothing.
 */
package com.weltator

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import java.io.File
import java.util.concurrent.LinkedBlockingQueue

private const val TAG = "ScreenRecordService"

/**
 * Records the screen in the foreground into an .mp4 in the app's Movies folder. START begins a
 * recording with the capture dialog's result; STOP ends it and puts the file's path into
 * [resultQueue], where ScreenRecordModule waits for it.
 */
class ScreenRecordService : Service() {

    /**
     * virtualDisplay is set as soon as the display is created, the other three only after the
     * recorder has started; stopRecording clears all four.
     */
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing.
        when (intent?.action) {
            ACTION_START -> {
                startInForeground()
                startRecording(intent)
            }
            ACTION_STOP -> stopRecording()
        }
        // The system won't recreate the service after killing its process, so a recording lost
        // that way is not resumed.
        return START_NOT_STICKY
    }

    private fun startInForeground() {
        // Notification channels exist from Android 8 (API 26); creating the same channel again on
        // each START is allowed.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("Screen recording")
            .setOngoing(true)
            .build()
        // From Android 10 (API 29) the foreground type is given explicitly, marking this as a
        // media-projection service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startRecording(intent: Intent) {
        val metrics = resources.displayMetrics
        // getExternalFilesDir gives null when shared storage is unavailable, and the !! then
        // throws; mkdirs does nothing if the folder exists.
        val dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.also { it.mkdirs() }
        val file = File(dir, "recording_${System.currentTimeMillis()}.mp4")
        // The result code and data intent are what the capture dialog returned, carried in the
        // START intent's extras; a missing code reads as 0.
        @Suppress("DEPRECATION")
        val mediaProjection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent.getIntExtra("result_code", 0), intent.getParcelableExtra("data"))
        // Android 14 refuses a virtual display to a projection without a registered callback.
        mediaProjection.registerCallback(object : MediaProjection.Callback() {}, Handler(Looper.getMainLooper()))

        // MediaRecorder needs this order: source, then output format, then encoder, size and file,
        // with prepare last, after which its surface exists.
        @Suppress("DEPRECATION")
        val mediaRecorder = MediaRecorder().apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(metrics.widthPixels, metrics.heightPixels)
            setOutputFile(file.absolutePath)
            prepare()
        }
        // The display has the recorder's size and the screen's density and draws straight into the
        // recorder's surface, which is valid only after prepare.
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ScreenRecord", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.surface, null, null
        )
        // Encoding starts only once the display feeds the surface.
        mediaRecorder.start()
        projection = mediaProjection
        recorder = mediaRecorder
        outputFile = file
        Log.d(TAG, "recording to ${file.absolutePath}")
    }

    /**
     * The recorder is stopped first so the MP4 is finalised before its input display and the
     * projection are released.
     */
    private fun stopRecording() {
        recorder?.run {
            stop()
            release()
        }
        virtualDisplay?.release()
        projection?.stop()
        // A path is queued only when a recording had started, and the put on this unbounded queue
        // doesn't wait for a reader.
        outputFile?.let { resultQueue.put(it.absolutePath) }
        recorder = null
        virtualDisplay = null
        projection = null
        outputFile = null
        // Removes the notification together with the foreground state before the service stops
        // itself.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * resultQueue lives in the companion, so the service and the module share one queue for the
     * whole process without binding.
     */
    companion object {
        const val ACTION_START = "com.weltator.SCREEN_RECORD_START"
        const val ACTION_STOP = "com.weltator.SCREEN_RECORD_STOP"
        private const val CHANNEL_ID = "screen_record"
        private const val NOTIFICATION_ID = 1

        /** Paths of finished recordings, taken by ScreenRecordModule.stopRecording. */
        val resultQueue = LinkedBlockingQueue<String>()
    }
}
