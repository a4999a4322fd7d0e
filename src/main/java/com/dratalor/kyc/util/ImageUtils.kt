package com.dratalor.kyc.util

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Bitmap helpers for uploads and previews
 */
object ImageUtils {

    /**
     * Encode a bitmap as JPEG at the given quality (0-100)
     */
    fun bitmapToJpegBytes(bitmap: Bitmap, quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }

    /**
     * Scale a bitmap to exactly width x height
     */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        Bitmap.createScaledBitmap(bitmap, width, height, true)
}
