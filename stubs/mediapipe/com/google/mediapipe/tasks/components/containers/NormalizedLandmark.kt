/* STAND-IN for MediaPipe's NormalizedLandmark (MediaPipe is not served here): x, y in 0..1 of the image. */
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark internal constructor(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y
    fun z() = 0f
}
