// Stand-in for MediaPipe Tasks' pose landmarker, whose model is native Android inference. It reads
// no model: it finds landmark markers in the image, a pixel of colour rgb(255, 0, i) marking
// landmark i (0 <= i < 33). See README.md.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
  fun landmarks() = landmarks
}

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) {
  private var closed = false

  /** Finds at most one pose; a landmark without a marker has visibility 0. */
  fun detect(image: MPImage): PoseLandmarkerResult {
    check(!closed) { "PoseLandmarker is closed" }
    val bitmap = image.bitmap
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val found = arrayOfNulls<NormalizedLandmark>(LANDMARKS)
    for ((offset, pixel) in pixels.withIndex()) {
      val index = pixel and 0xff
      if (pixel and 0xffffff00.toInt() == 0xffff0000.toInt() && index < LANDMARKS) {
        found[index] = NormalizedLandmark(
            (offset % width).toFloat() / width, (offset / width).toFloat() / height, 1f)
      }
    }
    if (found.all { it == null }) return PoseLandmarkerResult(emptyList())
    val pose = found.map { it ?: NormalizedLandmark(0f, 0f, 0f) }
    // The three confidence minimums are never read, so nothing is filtered by them as MediaPipe
    // does; only numPoses limits the result.
    return PoseLandmarkerResult(listOf(pose).take(options.numPoses))
  }

  fun close() {
    closed = true
  }

  class PoseLandmarkerOptions private constructor(builder: Builder) {
    val baseOptions = builder.baseOptions
    val runningMode = builder.runningMode
    val numPoses = builder.numPoses
    val minPoseDetectionConfidence = builder.minPoseDetectionConfidence
    val minPosePresenceConfidence = builder.minPosePresenceConfidence
    val minTrackingConfidence = builder.minTrackingConfidence

    class Builder {
      internal var baseOptions: BaseOptions? = null
      internal var runningMode = RunningMode.IMAGE
      internal var numPoses = 1
      internal var minPoseDetectionConfidence = 0.5f
      internal var minPosePresenceConfidence = 0.5f
      internal var minTrackingConfidence = 0.5f

      fun setBaseOptions(value: BaseOptions) = apply { baseOptions = value }

      fun setRunningMode(value: RunningMode) = apply { runningMode = value }

      fun setNumPoses(value: Int) = apply { numPoses = value }

      fun setMinPoseDetectionConfidence(value: Float) = apply { minPoseDetectionConfidence = value }

      fun setMinPosePresenceConfidence(value: Float) = apply { minPosePresenceConfidence = value }

      fun setMinTrackingConfidence(value: Float) = apply { minTrackingConfidence = value }

      fun build() = PoseLandmarkerOptions(this)
    }

    companion object {
      fun builder() = Builder()
    }
  }

  companion object {
    private const val LANDMARKS = 33

    /**
     * Ignores the context and the model path, whereas MediaPipe loads the model asset here and
     * fails when it is missing.
     */
    fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)
  }
}
