// Stand-in for MediaPipe Tasks; see README.md.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
  class Builder {
    private var modelAssetPath: String? = null

    fun setModelAssetPath(path: String) = apply { modelAssetPath = path }

    fun build() = BaseOptions(modelAssetPath)
  }

  companion object {
    fun builder() = Builder()
  }
}
