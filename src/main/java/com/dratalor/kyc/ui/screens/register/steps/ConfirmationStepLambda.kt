package com.dratalor.kyc.ui.screens.register.steps

import android.graphics.Bitmap

import androidx.compose.runtime.Composer

// Restart lambda that re-invokes the confirmation step content with its captured arguments.
class ConfirmationStepLambda(
    val string0: String, val string1: String, val string2: String, val string3: String,
    val string4: String, val string5: String, val float0: Float,
    val bitmap0: Bitmap?, val bitmap1: Bitmap?, val bitmap2: Bitmap?, val bitmap3: Bitmap?,
    val bitmap4: Bitmap?, val bitmap5: Bitmap?, val bitmap6: Bitmap?, val bitmap7: Bitmap?,
    val bitmap8: Bitmap?, val bitmap9: Bitmap?, val bitmap10: Bitmap?, val bitmap11: Bitmap?,
    val bitmap12: Bitmap?,
    val function0: () -> Unit, val boolean0: Boolean,
    val int0: Int, val int1: Int, val int2: Int, val int3: Int
) : (Composer, Int) -> Unit {
    /**
     * Compose calls this to recompose with the captured arguments. Their order must match the
     * confirmationStepContent parameters, since many share a type and a swap would still compile.
     */
    override fun invoke(composer: Composer, changed: Int) {
        confirmationStepContent(
            string0, string1, string2, string3,
            string4, string5, float0,
            bitmap0, bitmap1, bitmap2, bitmap3,
            bitmap4, bitmap5, bitmap6,
            bitmap7, bitmap8, bitmap9,
            bitmap10, bitmap11, bitmap12,
            function0, boolean0, int0, int1, int2, int3,
            composer, changed
        )
    }
}
