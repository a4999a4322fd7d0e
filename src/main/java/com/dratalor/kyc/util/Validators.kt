package com.dratalor.kyc.util

import android.util.Patterns

/**
 * True for an address of the form name@domain.tld
 */
fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(trim()).matches()

/**
 * True for 9 to 15 digits, with an optional leading + and spaces or dashes between them
 */
fun String.isValidPhone(): Boolean {
    val digits = trim().removePrefix("+").replace(" ", "").replace("-", "")
    return digits.length in 9..15 && digits.all { it.isDigit() }
}
