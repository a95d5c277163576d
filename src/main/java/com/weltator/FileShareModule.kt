/*
 * Exposes three promise-based methods to JavaScript, each taking the path of an existing file. One
 * hands the file to the system share chooser through a FileProvider content URI; the other two
 * copy it into public DCIM/KBSport or Downloads and resolve with the copy's absolute path. Each
 * method checks that the file exists first and rejects with NOT_FOUND, and any exception becomes a
 * rejection with that method's own code. No state is kept between calls.
 */
package com.weltator

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

/**
 * FileShareModule — ShareSheet + Gallery + Downloads
 */
class FileShareModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript looks the module up by this exact string, so renaming it breaks the callers.
     */
    override fun getName() = "FileShareModule"

    @ReactMethod
    fun shareFile(filePath: String, mimeType: String, promise: Promise) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                promise.reject("NOT_FOUND", "File not found: $filePath")
                return
            }
            // getUriForFile throws if the file lies outside the paths set up for this authority,
            // and that surfaces as SHARE_ERROR.
            val uri: Uri = FileProvider.getUriForFile(
                reactContext,
                "${reactContext.packageName}.fileprovider",
                file
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the app the user picks could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // startActivity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
            // chooser intent gets the flag too.
            val chooser = Intent.createChooser(shareIntent, "Share").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(chooser)
            // Resolves once the chooser is launched, not when sharing finishes or is cancelled.
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message ?: "Unknown error", e)
        }
    }

    /**
     * Kopiert eine Datei in das öffentliche Gallery-Verzeichnis
     * (DCIM/KBSport) und gibt den neuen Pfad zurück.
     */
    @ReactMethod
    fun saveToGallery(srcPath: String, promise: Promise) {
        try {
            val srcFile = File(srcPath)
            if (!srcFile.exists()) {
                promise.reject("NOT_FOUND", "File not found: $srcPath")
                return
            }

            // Ziel: DCIM/KBSport/<Dateiname der Quelle>
            val dcimDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM
            )
            // The mkdirs result is ignored; if the folder cannot be made, copyTo throws and the
            // call rejects with GALLERY_ERROR.
            val kbDir = File(dcimDir, "KBSport").also { it.mkdirs() }
            // The source's name is kept, so copying a.mp4 twice replaces the first
            // DCIM/KBSport/a.mp4 instead of adding a second file.
            val destFile = File(kbDir, srcFile.name)

            srcFile.copyTo(destFile, overwrite = true)

            // MediaScanner benachrichtigen damit Galerie-App die Datei erkennt
            MediaScannerConnection.scanFile(
                reactContext,
                arrayOf(destFile.absolutePath),
                null
            ) { _, _ -> }

            // The scan callback is empty, so the promise resolves before the gallery has indexed
            // the file.
            promise.resolve(destFile.absolutePath)
        } catch (e: Exception) {
            promise.reject("GALLERY_ERROR", e.message ?: "Unknown error", e)
        }
    }

    /**
     * Kopiert eine Datei in den Downloads-Ordner.
     * Gibt den neuen Pfad zurück.
     */
    @ReactMethod
    fun saveToDownloads(srcPath: String, promise: Promise) {
        try {
            val srcFile = File(srcPath)
            if (!srcFile.exists()) {
                promise.reject("NOT_FOUND", "File not found: $srcPath")
                return
            }

            val downloadsDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            ).also { it.mkdirs() }

            // Files land directly in the Downloads root, with no app subfolder as in
            // saveToGallery.
            val destFile = File(downloadsDir, srcFile.name)
            srcFile.copyTo(destFile, overwrite = true)

            MediaScannerConnection.scanFile(
                reactContext,
                arrayOf(destFile.absolutePath),
                null
            ) { _, _ -> }

            promise.resolve(destFile.absolutePath)
        } catch (e: Exception) {
            promise.reject("DOWNLOAD_ERROR", e.message ?: "Unknown error", e)
        }
    }
}
