// Stand-in for MediaPipe Tasks; see README.md.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

/** A landmark's position as a fraction of the image's width and height. */
class NormalizedLandmark(private val x: Float, private val y: Float, private val visibility: Float) {
  fun x() = x

  fun y() = y

  /**
   * Always present here; the real one can be empty.
   */
  fun visibility(): Optional<Float> = Optional.of(visibility)
}
