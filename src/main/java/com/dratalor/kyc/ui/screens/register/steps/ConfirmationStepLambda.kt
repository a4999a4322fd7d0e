/*
 * Stores every argument of the confirmation step: text fields, match confidence, nullable captured
 * and processed images, the submit callback, the loading flag and four flag integers. It passes
 * them unchanged to confirmationStepContent, along with the composer and changed value it
 * receives.
 */
package com.dratalor.kyc.ui.screens.register.steps

import android.graphics.Bitmap

import androidx.compose.runtime.Composer

// Restart lambda that re-invokes the confirmation step content with its captured arguments.
class ConfirmationStepLambda(
    val fullName: String, val email: String, val phone: String, val idDocumentType: String,
    val idDocumentNumber: String, val idFullName: String, val faceMatchConfidence: Float,
    val faceImage: Bitmap?, val idFrontImage: Bitmap?, val idBackImage: Bitmap?, val fingerprintImage: Bitmap?,
    val processedFingerprintImage: Bitmap?, val indexFingerImage: Bitmap?, val middleFingerImage: Bitmap?, val ringFingerImage: Bitmap?,
    val littleFingerImage: Bitmap?, val processedIndexFingerImage: Bitmap?, val processedMiddleFingerImage: Bitmap?, val processedRingFingerImage: Bitmap?,
    val processedLittleFingerImage: Bitmap?,
    val onSubmit: () -> Unit, val isLoading: Boolean,
    val changedFlags: Int, val changedFlags1: Int, val changedFlags2: Int, val defaultFlags: Int
) : (Composer, Int) -> Unit {
    /**
     * The Composer and Int signature matches the (Composer, Int) -> Unit type, so an instance can
     * go wherever such a function is expected.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, and many neighbours share a type, so swapping two would still
        // compile but pass wrong data.
        confirmationStepContent(
            fullName, email, phone, idDocumentType,
            idDocumentNumber, idFullName, faceMatchConfidence,
            faceImage, idFrontImage, idBackImage, fingerprintImage,
            processedFingerprintImage, indexFingerImage, middleFingerImage,
            ringFingerImage, littleFingerImage, processedIndexFingerImage,
            processedMiddleFingerImage, processedRingFingerImage, processedLittleFingerImage,
            onSubmit, isLoading, changedFlags, changedFlags1, changedFlags2, defaultFlags,
            composer, changed
        )
    }
}
