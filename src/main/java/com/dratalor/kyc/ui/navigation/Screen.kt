/*
 * Defines each navigation route as an object carrying a route string; Success replaces its message
 * placeholder with an encoded message.
 */
package com.dratalor.kyc.ui.navigation

import java.net.URLEncoder

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Home : Screen("home")
    object Login : Screen("login")
    object Register : Screen("register")

    object Success : Screen("success/{message}") {
        fun createRoute(message: String): String {
            // URLEncoder uses form encoding, so spaces become plus signs.
            val encodedMessage = URLEncoder.encode(message, "UTF-8")
            return "success/$encodedMessage"
        }
    }
}
