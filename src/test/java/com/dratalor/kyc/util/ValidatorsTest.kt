/*
 * Checks the email and phone String extensions: an email needs a name, an @ and a domain, with no
 * spaces; a phone needs 9 to 15 digits, with separators allowed and no letters.
 */
package com.dratalor.kyc.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidatorsTest {

    @Test
    fun emailNeedsNameAtDomain() {
        assertTrue("ana.lima@example.com".isValidEmail())
        assertFalse("ana.lima@".isValidEmail())
        assertFalse("ana lima@example.com".isValidEmail())
    }

    @Test
    fun phoneNeedsNineToFifteenDigits() {
        assertTrue("+84 912-345-678".isValidPhone())
        assertFalse("12345678".isValidPhone())
        assertFalse("0912 345 67a".isValidPhone())
    }
}
