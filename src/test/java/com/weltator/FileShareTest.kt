/*
 * Checks FileShareModule under Robolectric, calling each method through the call helper, which
 * awaits what the promise settles to. shareFile must resolve null and start a chooser around a
 * SEND intent whose content URI reads back the fixture's bytes. The two save methods must resolve
 * with the path of a copy in a public folder that the media scanner has been given. A missing
 * source makes all three methods reject with NOT_FOUND.
 */
package com.weltator

import android.content.Intent
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = module<FileShareModule>("FileShareModule")
    private val bytes = byteArrayOf(1, 2, 3, 4)
    /**
     * JUnit builds a new instance for each test, so the four-byte fixture is written again into
     * the cache folder before each one.
     */
    private val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(bytes) }

    @Test
    fun shareFileOffersTheFileThroughTheFileProvider() {
        assertNull(call { module.shareFile(file.path, "video/mp4", it) })

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        // Without this flag the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Reading through the content resolver proves that the provider maps the URI back to the
        // fixture file.
        assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    /**
     * path is Any? because call returns it; a rejection fails the first assert, before the cast is
     * reached.
     */
    private fun assertCopiedTo(dir: File, path: Any?) {
        assertEquals(File(dir, file.name).absolutePath, path)
        assertArrayEquals(bytes, File(path as String).readBytes())
        assertTrue(path in ShadowMediaScannerConnection.getSavedPaths())
    }

    @Test
    fun saveToGalleryCopiesIntoDcimKbSport() {
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        assertCopiedTo(File(dcim, "KBSport"), call { module.saveToGallery(file.path, it) })
    }

    @Test
    fun saveToDownloadsCopiesIntoDownloads() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertCopiedTo(downloads, call { module.saveToDownloads(file.path, it) })
    }

    @Test
    fun aMissingFileIsNotFound() {
        val missing = File(app.cacheDir, "missing.mp4").path
        assertEquals(Rejected("NOT_FOUND"), call { module.shareFile(missing, "video/mp4", it) })
        assertEquals(Rejected("NOT_FOUND"), call { module.saveToGallery(missing, it) })
        assertEquals(Rejected("NOT_FOUND"), call { module.saveToDownloads(missing, it) })
    }
}
