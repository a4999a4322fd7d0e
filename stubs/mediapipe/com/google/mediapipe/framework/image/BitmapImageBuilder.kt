/* STAND-IN for MediaPipe's image classes (MediaPipe is not served here): only what the app calls. */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
