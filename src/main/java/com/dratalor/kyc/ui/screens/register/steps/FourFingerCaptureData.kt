/*
 * Groups optional bitmaps for the index, middle, ring and little fingers.
 */
package com.dratalor.kyc.ui.screens.register.steps

import android.graphics.Bitmap

data class FourFingerCaptureData(
    val index: Bitmap?, val middle: Bitmap?, val ring: Bitmap?, val little: Bitmap?
)
