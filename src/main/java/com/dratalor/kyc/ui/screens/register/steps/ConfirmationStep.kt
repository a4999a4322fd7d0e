/*
 * Final registration screen that lists the personal, ID and face-match data in label/value rows
 * and shows the captured images in rows of thumbnails. Missing values become empty text and
 * missing images are left out. The Submit button hands control back through onSubmit, and
 * isLoading blocks repeated submits.
 */
package com.dratalor.kyc.ui.screens.register.steps

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.ui.components.KycButton

/**
 * Final registration step: shows everything gathered, with its images, and Submit
 */
@Composable
fun ConfirmationStep(
    fullName: String,
    email: String,
    phone: String,
    idDocumentType: String?,
    idDocumentNumber: String?,
    idFullName: String?,
    faceMatchConfidence: Float,
    faceImage: Bitmap?,
    idFrontImage: Bitmap?,
    idBackImage: Bitmap?,
    fingerprintImage: Bitmap?,
    processedFingerprintImage: Bitmap?,
    indexFingerImage: Bitmap?,
    middleFingerImage: Bitmap?,
    ringFingerImage: Bitmap?,
    littleFingerImage: Bitmap?,
    processedIndexFingerImage: Bitmap?,
    processedMiddleFingerImage: Bitmap?,
    processedRingFingerImage: Bitmap?,
    processedLittleFingerImage: Bitmap?,
    onSubmit: () -> Unit,
    isLoading: Boolean
) {
    // Null ID fields are turned into empty strings here, so the rows show a blank value rather
    // than the word null. The arguments follow the parameter order of confirmationStepContent,
    // with all four flag values passed as 0.
    ConfirmationStepLambda(
        fullName, email, phone, idDocumentType.orEmpty(), idDocumentNumber.orEmpty(), idFullName.orEmpty(),
        faceMatchConfidence,
        faceImage, idFrontImage, idBackImage, fingerprintImage, processedFingerprintImage,
        indexFingerImage, middleFingerImage, ringFingerImage, littleFingerImage,
        processedIndexFingerImage, processedMiddleFingerImage, processedRingFingerImage, processedLittleFingerImage,
        onSubmit, isLoading, 0, 0, 0, 0
    ).invoke(currentComposer, 0)
}

/**
 * The confirmation content, composed with the composer it is handed. The four Int flags are
 * Compose's change and default flags of the restart lambda; the content needs none of them.
 */
fun confirmationStepContent(
    fullName: String, email: String, phone: String, idDocumentType: String,
    idDocumentNumber: String, idFullName: String, faceMatchConfidence: Float,
    faceImage: Bitmap?, idFrontImage: Bitmap?, idBackImage: Bitmap?, fingerprintImage: Bitmap?,
    processedFingerprintImage: Bitmap?, indexFingerImage: Bitmap?, middleFingerImage: Bitmap?,
    ringFingerImage: Bitmap?, littleFingerImage: Bitmap?, processedIndexFingerImage: Bitmap?,
    processedMiddleFingerImage: Bitmap?, processedRingFingerImage: Bitmap?,
    processedLittleFingerImage: Bitmap?,
    onSubmit: () -> Unit, isLoading: Boolean,
    changedFlags: Int, changedFlags1: Int, changedFlags2: Int, defaultFlags: Int,
    composer: Composer, changed: Int
) {
    // verticalScroll comes before padding, so the 24dp padding sits inside the scrolling area and
    // scrolls with the content instead of framing a fixed viewport.
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This heading is the text the registration test waits for before checking the
            // gathered values.
            Text("Review & Submit", style = MaterialTheme.typography.headlineSmall)
            InfoRow("Name", fullName)
            InfoRow("Email", email)
            InfoRow("Phone", phone)
            InfoRow("ID type", idDocumentType)
            InfoRow("ID number", idDocumentNumber)
            InfoRow("Name on ID", idFullName)
            // The confidence is scaled to a percentage and truncated, not rounded: 0.876 becomes
            // 87.6 and is shown as "87%", and 0.999 shows as "99%".
            InfoRow("Face match", "${(faceMatchConfidence * 100).toInt()}%")
            // ImageRow skips null bitmaps, so a missing face or ID side leaves no empty slot and
            // the remaining images close up.
            ImageRow(listOf("Face" to faceImage, "ID front" to idFrontImage, "ID back" to idBackImage))
            // The processed image of each finger is shown where the server sent one
            ImageRow(
                listOf(
                    "Fingerprint" to (processedFingerprintImage ?: fingerprintImage),
                    "Index" to (processedIndexFingerImage ?: indexFingerImage),
                    "Middle" to (processedMiddleFingerImage ?: middleFingerImage),
                    "Ring" to (processedRingFingerImage ?: ringFingerImage),
                    "Little" to (processedLittleFingerImage ?: littleFingerImage)
                )
            )
            // While isLoading the button is disabled and shows a spinner, so onSubmit cannot be
            // fired twice during one submission.
            KycButton(text = "Submit", onClick = onSubmit, isLoading = isLoading)
        }
    }
    // A composable lambda is, once compiled, a function of the composer and its change flags
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}

/**
 * The label sits at the left edge and the value at the right edge of a full-width row; an empty
 * value leaves only the label visible.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/**
 * Only pairs with a non-null bitmap are drawn. Each one is a 64dp centre-cropped thumbnail with
 * its label under it.
 */
@Composable
private fun ImageRow(images: List<Pair<String, Bitmap?>>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        images.forEach { (label, bitmap) ->
            if (bitmap != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The label is also the image's content description, which is how the
                    // registration test finds the "Index" thumbnail.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = label,
                        modifier = Modifier.size(64.dp),
                        contentScale = ContentScale.Crop
                    )
                    Text(label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
