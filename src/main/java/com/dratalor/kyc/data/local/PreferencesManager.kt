package com.dratalor.kyc.data.local

import android.content.Context
import com.dratalor.kyc.R

/**
 * Settings and the registered user, kept on the device
 */
class PreferencesManager(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "kyc_prefs"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * KYC server base URL; the default comes from the server_url resource
     */
    val serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, null) ?: context.getString(R.string.server_url)

    fun saveUser(userId: String, userName: String) {
        prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_USER_NAME, userName).apply()
    }
}
