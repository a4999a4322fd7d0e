/*
 * Turns a CameraX YUV frame into an upright Bitmap for the analyzers. imageProxyToBitmap packs the
 * three planes in Y, V, U order into an NV21 array, JPEG-encodes it and decodes the result;
 * correctBitmapOrientation then turns that by the frame's rotationDegrees.
 */
package com.dratalor.kyc.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

// Frame-to-Bitmap helpers shared by FourFingerAnalyzer and FaceAnalyzer.

private const val TAG = "FrameBitmaps"

/**
 * Apply rotation correction to bitmap for MediaPipe processing
 */
internal fun correctBitmapOrientation(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
    // Zero rotation hands back the same bitmap, not a copy.
    if (rotationDegrees == 0) return bitmap
    
    val matrix = Matrix()
    matrix.postRotate(rotationDegrees.toFloat())
    
    // A 90 or 270 turn swaps the sides, so 640x480 comes out as 480x640.
    return Bitmap.createBitmap(
        bitmap, 0, 0,
        bitmap.width, bitmap.height,
        matrix, true
    )
}

internal fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
    return try {
        val planes = imageProxy.planes
        val yBuffer: ByteBuffer = planes[0].buffer
        val uBuffer: ByteBuffer = planes[1].buffer
        val vBuffer: ByteBuffer = planes[2].buffer

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        // Sizes come from each buffer's remaining bytes, so row or pixel strides are copied as
        // they stand.
        val nv21 = ByteArray(ySize + uSize + vSize)
        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, imageProxy.width, imageProxy.height, null)
        val out = ByteArrayOutputStream()
        // Quality 80 over the whole frame.
        yuvImage.compressToJpeg(Rect(0, 0, imageProxy.width, imageProxy.height), 80, out)

        val imageBytes = out.toByteArray()
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    } catch (e: Exception) {
        // Callers get null and skip the frame.
        Log.e(TAG, "Error converting ImageProxy to Bitmap: ${e.message}")
        null
    }
}
