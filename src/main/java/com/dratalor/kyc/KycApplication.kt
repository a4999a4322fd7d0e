/*
 * Application class that gets its injection and its singleton component from Hilt_KycApplication.
 */
package com.dratalor.kyc

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class KycApplication : Hilt_KycApplication()
