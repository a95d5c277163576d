// Stand-in for MediaPipe Tasks; see README.md.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode {
  /**
   * Only IMAGE here; the real enum also has VIDEO and LIVE_STREAM.
   */
  IMAGE,
}
