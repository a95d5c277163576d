package com.weltator

import android.graphics.BitmapFactory
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker.PoseLandmarkerOptions
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.atan2

class PoseDetectionModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * A single thread runs detections one after another, so the shared landmarker never handles
     * two images at once.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val TAG = "PoseDetection"

    private var poseLandmarker: PoseLandmarker? = null

    override fun getName() = "PoseDetectionModule"

    @ReactMethod
    fun initialize(promise: Promise) {
        try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("pose_landmarker_lite.task")
                .build()

            val options = PoseLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.IMAGE)
                .setNumPoses(1)
                .setMinPoseDetectionConfidence(0.5f)
                .setMinPosePresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .build()

            // The landmarker is replaced without closing the old one, so calling initialize again
            // does not release the previous instance.
            val landmarker = PoseLandmarker.createFromOptions(reactContext, options)
            // Set on the analysis thread, after the detections and cleanup asked for before.
            analysisExecutor.execute { poseLandmarker = landmarker }

            Log.d(TAG, "✅ MediaPipe initialized")

            val result = Arguments.createMap().apply {
                putString("status", "ready")
            }
            promise.resolve(result)

        } catch (e: Exception) {
            Log.e(TAG, "❌ Init failed", e)
            promise.reject("INIT_ERROR", e.message, e)
        }
    }

    // ── BILDDATEI-ANALYSE ───────────────────────────────────────────
    // Empfängt einen absoluten Dateipfad, dekodiert das Bild, analysiert die
    // Pose synchron auf dem Analyse-Executor (detect im IMAGE-Modus) und
    // löscht die Temp-Datei danach wieder.
    // Ergebnis wird per Promise zurückgegeben.

    @ReactMethod
    fun analyzeImageFile(path: String, promise: Promise) {
        // This work runs on the executor, and the promise is always settled from that thread.
        analysisExecutor.execute {
            try {
                val file = File(path)
                // The bitmap is decoded before the file is deleted, so decoding must stay ahead of
                // the delete.
                val bitmap = BitmapFactory.decodeFile(path)

                // Temp-Datei sofort löschen — egal ob Dekodieren erfolgreich war
                try { file.delete() } catch (_: Exception) {}

                if (bitmap == null) {
                    // An unreadable image resolves with "unknown" instead of rejecting, the same
                    // as a failed detection.
                    promise.resolve(buildResult("unknown", 0.0))
                    return@execute
                }

                val mpImage: MPImage = BitmapImageBuilder(bitmap).build()

                // detect() im IMAGE-Modus: blockiert bis fertig
                val result = poseLandmarker?.detect(mpImage)
                // Recycling is safe here only because detect has already returned in IMAGE mode.
                bitmap.recycle()

                val phase = if (result != null && result.landmarks().isNotEmpty()) {
                    analyzeJerkPose(result.landmarks()[0])
                } else {
                    "unknown"
                }
                // 0.85 is a fixed value for any recognised phase, not a score produced by the
                // model.
                val confidence = if (phase == "unknown") 0.0 else 0.85

                Log.d(TAG, "📍 Phase: $phase (${(confidence * 100).toInt()}%)")
                promise.resolve(buildResult(phase, confidence))

            } catch (e: Exception) {
                Log.e(TAG, "analyzeImageFile error", e)
                // Errors resolve with "unknown" instead of rejecting, so JavaScript never sees an
                // exception here.
                promise.resolve(buildResult("unknown", 0.0))
            }
        }
    }

    private fun buildResult(phase: String, confidence: Double): WritableMap {
        return Arguments.createMap().apply {
            putString("phase", phase)
            putDouble("confidence", confidence)
        }
    }

    // ── JERK PHASE DETECTION ─────────────────────────────────────────
    //
    // Vollständiger Landmark-Index (33 Landmarks):
    //  0  nose          1  left eye (inner)    2  left eye          3  left eye (outer)
    //  4  right eye (i) 5  right eye           6  right eye (outer)
    //  7  left ear       8  right ear
    //  9  mouth (l)     10  mouth (r)
    // 11  left shoulder 12  right shoulder
    // 13  left elbow    14  right elbow
    // 15  left wrist    16  right wrist
    // 17  left pinky    18  right pinky
    // 19  left index    20  right index
    // 21  left thumb    22  right thumb
    // 23  left hip      24  right hip
    // 25  left knee     26  right knee
    // 27  left ankle    28  right ankle
    // 29  left heel     30  right heel
    // 31  left foot idx 32  right foot idx
    //
    // REFERENZ:
    // • bodyScale   — größter Hüft-minus-Schulter-Y-Abstand beider Seiten,
    //                 mindestens 0.1; normiert die Über-Kopf-Schwelle.
    //
    // PHASEN:
    //
    // TOP: mindestens ein Arm gestreckt (> 140°), mindestens ein Handgelenk
    //      deutlich über der Schulter UND Beine gestreckt (> 140°).
    //
    // RACK: Beine gestreckt, mindestens ein Arm gebeugt (< 120°)
    //       und kein Handgelenk über Kopf.
    //
    // UNKNOWN: Alles dazwischen oder schlechte Sichtbarkeit.

    private fun analyzeJerkPose(landmarks: List<NormalizedLandmark>): String {
        try {
            // Schulter
            val lShoulder = landmarks[11]
            val rShoulder = landmarks[12]
            // Ellbogen
            val lElbow    = landmarks[13]
            val rElbow    = landmarks[14]
            // Handgelenk
            val lWrist    = landmarks[15]
            val rWrist    = landmarks[16]
            // Hüfte
            val lHip      = landmarks[23]
            val rHip      = landmarks[24]
            // Knie
            val lKnee     = landmarks[25]
            val rKnee     = landmarks[26]
            // Knöchel
            val lAnkle    = landmarks[27]
            val rAnkle    = landmarks[28]

            // ── Schritt 1: Mindest-Visibility prüfen ─────────────────
            // Bei niedriger Sichtbarkeit sollten wir nicht raten.
            val shoulderVis = maxOf(
                lShoulder.visibility().orElse(0f), rShoulder.visibility().orElse(0f)
            )
            val hipVis = maxOf(
                lHip.visibility().orElse(0f), rHip.visibility().orElse(0f)
            )
            // Image y grows downward, so hip minus shoulder is positive when the person is
            // upright.
            if (shoulderVis < 0.4f || hipVis < 0.3f) return "unknown"

            // ── Schritt 2: Arm-Winkel beider Seiten ─────────────────

            val lArmAngle  = calculateAngle(lShoulder, lElbow, lWrist)
            val rArmAngle  = calculateAngle(rShoulder, rElbow, rWrist)

            // ── Schritt 3: Bein-Winkel (nur bei sichtbarem Knie und Knöchel) ──
            val lLegVis = lKnee.visibility().orElse(0f) > 0.3f &&
                          lAnkle.visibility().orElse(0f) > 0.3f
            val rLegVis = rKnee.visibility().orElse(0f) > 0.3f &&
                          rAnkle.visibility().orElse(0f) > 0.3f

            // A leg that cannot be seen counts as straight, at 180°, so it never blocks TOP or
            // RACK.
            val lLegAngle = if (lLegVis) calculateAngle(lHip, lKnee, lAnkle) else 180f
            val rLegAngle = if (rLegVis) calculateAngle(rHip, rKnee, rAnkle) else 180f

            // Jede sichtbare Seite muss gestreckt sein; ohne sichtbare Beine gilt als gestreckt.
            val legsExtended = when {
                lLegVis && rLegVis -> lLegAngle > 140 && rLegAngle > 140
                lLegVis -> lLegAngle > 140
                rLegVis -> rLegAngle > 140
                else -> true
            }

            // ── Schritt 4: Handgelenk über Kopf? ──────────
            // Schwelle relativ zur Körpergröße (Schulter-Hüft-Abstand).
            val bodyScale = maxOf(
                lHip.y()   - lShoulder.y(),
                rHip.y()   - rShoulder.y()
            ).coerceAtLeast(0.1f)
            
            // Example: shoulder y 0.30 and hip y 0.60 give bodyScale 0.30 and clearance 0.105, so
            // the wrist must have y below 0.195.
            val overheadClearance = bodyScale * 0.35f
            val lWristCleared = lWrist.y() < lShoulder.y() - overheadClearance
            val rWristCleared = rWrist.y() < rShoulder.y() - overheadClearance
            val anyWristCleared = lWristCleared || rWristCleared

            // ── Schritt 5: Arme hochgestreckt? ─────────────────────────
            // Mindestens eine Seite: Arm-Winkel > 140°
            val armExtended = lArmAngle > 140 || rArmAngle > 140

            // ── Schritt 6: Armbeugung erkennen ─────────────────────────────
            // RACK: Arm-Winkel < 120° (mindestens eine Seite gebeugt)
            val armBent = lArmAngle < 120 || rArmAngle < 120

            Log.d(TAG, "L-arm=${lArmAngle.toInt()}° R-arm=${rArmAngle.toInt()}° " +
                  "L-leg=${lLegAngle.toInt()}°(vis=$lLegVis) R-leg=${rLegAngle.toInt()}°(vis=$rLegVis) " +
                  "bodyScale=${bodyScale.format(2)} clearOH=${overheadClearance.format(2)} " +
                  "L-wristCOH=${lWristCleared} R-wristCOH=${rWristCleared} " +
                  "legsExt=$legsExtended armBent=$armBent armExt=$armExtended")

            // ── Phase: TOP ────────────────────
            if (armExtended && anyWristCleared && legsExtended) {
                return "top"
            }

            // ── Phase: RACK ────────────────────
            if (legsExtended && armBent && !anyWristCleared) {
                return "rack"
            }

            return "unknown"

        } catch (e: Exception) {
            Log.e(TAG, "analyzeJerkPose error", e)
        }
        return "unknown"
    }

    /**
     * The format uses the default locale, so the decimal separator in these logs may be a comma.
     */
    private fun Float.format(decimals: Int): String =
        "%.${decimals}f".format(this)

    private fun calculateAngle(
        a: NormalizedLandmark,
        b: NormalizedLandmark,
        c: NormalizedLandmark
    ): Float {
        // Each atan2 gives the direction of one limb segment from the joint b, and their
        // difference is the angle at the joint.
        val radians = atan2((c.y() - b.y()).toDouble(), (c.x() - b.x()).toDouble()) -
                      atan2((a.y() - b.y()).toDouble(), (a.x() - b.x()).toDouble())

        var angle = abs(radians * 180.0 / Math.PI)
        // This folds the reflex angle, so the result always lies between 0° and 180°. Example:
        // 300° becomes 60°.
        if (angle > 180.0) angle = 360.0 - angle

        return angle.toFloat()
    }

    @ReactMethod
    fun cleanup(promise: Promise?) {
        // Closed on the analysis thread, so no detect is using the landmarker at that moment.
        analysisExecutor.execute {
            try {
                poseLandmarker?.close()
                poseLandmarker = null
                Log.d(TAG, "🧹 Cleaned up")
            } catch (e: Exception) {
                Log.e(TAG, "Cleanup error", e)
            }
            promise?.resolve("cleaned")
        }
    }

    // The bridge calls this on teardown, e.g. on reload; the thread ends after its queue.
    override fun invalidate() {
        analysisExecutor.shutdown()
    }

    // Required for NativeEventEmitter (kept for compatibility, not used)
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}
}
