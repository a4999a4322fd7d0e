/* STAND-IN for MediaPipe's BaseOptions (MediaPipe is not served here): the model path is kept, not read. */
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }
        fun build() = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
