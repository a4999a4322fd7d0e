/*
 * Start screen with a title, a subtitle and two buttons; it holds no state and passes the login
 * and register taps straight to the caller's callbacks.
 */
package com.dratalor.kyc.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dratalor.kyc.R
import com.dratalor.kyc.ui.components.KycButton

/**
 * Navigation stays with the caller: onLogin and onRegister are the only ways out of this screen.
 */
@Composable
fun HomeScreen(onLogin: () -> Unit, onRegister: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // All texts come from string resources, so the tests that look up "Login" and "Register"
        // depend on those resource values.
        Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.welcome_subtitle), style = MaterialTheme.typography.bodyLarge)
        // Both buttons use KycButton's defaults, so they are always enabled and never show
        // loading.
        KycButton(text = stringResource(R.string.btn_login), onClick = onLogin)
        KycButton(text = stringResource(R.string.btn_register), onClick = onRegister)
    }
}
