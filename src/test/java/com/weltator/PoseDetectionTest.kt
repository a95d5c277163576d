/*
 * Tests PoseDetectionModule's phase detection on synthetic frames, where each landmark is a single
 * marker pixel that the PoseLandmarker stub finds by its colour. A map of landmark positions
 * therefore stands for a pose. Every test first awaits initialize reporting ready. analyze writes
 * the frame as a PNG, checks that the module deleted it, and returns the phase and confidence. The
 * cases cover the top and rack positions, missing shoulders, bent legs, and an analysis still
 * pending when cleanup runs.
 */
package com.weltator

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PoseDetectionTest {
    private val module = module<PoseDetectionModule>("PoseDetectionModule")

    /** Landmark index to its marker's pixel in a 100 x 100 image: arms straight overhead. */
    private val overhead = mapOf(
        11 to (40 to 30), 12 to (60 to 30), 13 to (40 to 15), 14 to (60 to 15), 15 to (40 to 2), 16 to (60 to 2),
        23 to (42 to 60), 24 to (58 to 60), 25 to (42 to 80), 26 to (58 to 80), 27 to (42 to 98), 28 to (58 to 98),
    )

    /** Elbows down, wrists back up at the shoulders. */
    private val rack = overhead + mapOf(13 to (40 to 45), 14 to (60 to 45), 15 to (45 to 32), 16 to (55 to 32))

    @Before
    fun initialize() {
        assertEquals("ready", (call(module::initialize) as Map<*, *>)["status"])
    }

    private fun analyze(markers: Map<Int, Pair<Int, Int>>): Pair<Any?, Any?> {
        val file = frame(markers)
        val result = call { module.analyzeImageFile(file.path, it) } as Map<*, *>
        assertFalse(file.exists())
        return result["phase"] to result["confidence"]
    }

    private fun frame(markers: Map<Int, Pair<Int, Int>>): File {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Opaque red with no green marks a landmark and blue carries its index; landmark 11 at
        // (40, 30) in this 100 x 100 frame becomes x 0.40, y 0.30 in the stub.
        markers.forEach { (index, at) -> bitmap.setPixel(at.first, at.second, Color.rgb(255, 0, index)) }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "frame.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun analyzeImageFileFindsTheJerkPhase() {
        assertEquals("top" to 0.85, analyze(overhead))
        assertEquals("rack" to 0.85, analyze(rack))
        // An analysis asked for before cleanup still runs on the landmarker that it found.
        val pending = TestPromise().also { module.analyzeImageFile(frame(overhead).path, it) }
        assertEquals("cleaned", call(module::cleanup))
        assertEquals("top", (pending.await() as Map<*, *>)["phase"])
    }

    @Test
    fun thePhaseNeedsAClearPoseAndStraightLegs() {
        // The knees swing outward, to 70 and 30 instead of 42 and 58, so hip, knee and ankle no
        // longer line up.
        val bentLegs = overhead + mapOf(25 to (70 to 78), 26 to (30 to 78))
        assertEquals("unknown" to 0.0, analyze(emptyMap()))
        assertEquals("unknown" to 0.0, analyze(overhead - 11 - 12))
        assertEquals("unknown" to 0.0, analyze(bentLegs))
        // Without the ankles the legs are not visible, and count as straight.
        assertEquals("top" to 0.85, analyze(bentLegs - 27 - 28))
    }
}
