/*
 * Renders a stateless form step that collects a full name, email and phone number. Every value and
 * change handler comes from the caller, so typed text goes up through the callbacks and returns as
 * new parameters. Validation is recomputed from those parameters on each recomposition. It drives
 * both the per-field error text and whether Continue can be pressed.
 */
package com.dratalor.kyc.ui.screens.register.steps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.dratalor.kyc.ui.components.KycButton
import com.dratalor.kyc.ui.components.KycTextField
import com.dratalor.kyc.util.isValidEmail
import com.dratalor.kyc.util.isValidPhone

@Composable
fun PersonalInfoStep(
    fullName: String,
    email: String,
    phone: String,
    onFullNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onContinue: () -> Unit,
    isLoading: Boolean
) {
    // A name passes only with at least two characters that are not all whitespace. isNotBlank
    // rejects a two-space name that the length check alone would accept. Continue stays disabled
    // until all three checks pass.
    val isFormValid = fullName.isNotBlank() && fullName.length >= 2 && email.isValidEmail() && phone.isValidPhone()
    val scrollState = rememberScrollState()

    // imePadding comes before verticalScroll, so the keyboard inset pads outside the scrolling
    // area and the lower fields can still be scrolled into view above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(24.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Personal Information",
            style = MaterialTheme.typography.headlineSmall
        )

        Text(
            text = "Please enter your details as they appear on your ID",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Errors show only once text has been entered, so an empty field is never flagged, while a
        // single character such as "A" shows "Name too short". A whitespace-only name of two or
        // more characters shows no error here, yet isFormValid still keeps Continue disabled.
        KycTextField(
            value = fullName,
            onValueChange = onFullNameChange,
            label = "Full Name",
            placeholder = "Enter your full name",
            isError = fullName.isNotEmpty() && fullName.length < 2,
            errorMessage = if (fullName.isNotEmpty() && fullName.length < 2) "Name too short" else null
        )

        KycTextField(
            value = email,
            onValueChange = onEmailChange,
            label = "Email Address",
            placeholder = "Enter your email",
            keyboardType = KeyboardType.Email,
            isError = email.isNotEmpty() && !email.isValidEmail(),
            errorMessage = if (email.isNotEmpty() && !email.isValidEmail()) "Invalid email" else null
        )

        KycTextField(
            value = phone,
            onValueChange = onPhoneChange,
            label = "Phone Number",
            placeholder = "Enter your phone number",
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
            isError = phone.isNotEmpty() && !phone.isValidPhone(),
            errorMessage = if (phone.isNotEmpty() && !phone.isValidPhone()) "Invalid phone" else null
        )

        Spacer(modifier = Modifier.height(16.dp))

        // onContinue is handed over unchanged, with no revalidation at this level. How a loading
        // button looks or reacts is left to KycButton, which gets isLoading separately from
        // enabled.
        KycButton(
            text = "Continue",
            onClick = onContinue,
            enabled = isFormValid,
            isLoading = isLoading
        )

        Spacer(modifier = Modifier.height(32.dp))
    }
}
