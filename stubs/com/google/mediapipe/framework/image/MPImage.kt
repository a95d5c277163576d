// Stand-in for MediaPipe Tasks (tasks-vision), which the Maven registry here doesn't serve; a
// device build takes the real one. Only the members that the app calls. See README.md.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/**
 * Exposes its bitmap, which the real MPImage does not.
 */
class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build() = MPImage(bitmap)
}
