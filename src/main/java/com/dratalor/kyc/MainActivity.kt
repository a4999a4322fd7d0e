/*
 * Hosts the whole Compose UI in one activity through a navigation graph that starts at Splash and
 * moves to Home. From Home the user goes to Login or Register, and both end on a Success screen
 * that carries a message in its route. Splash removes itself from the back stack, and Success sits
 * directly above Home, so Back and the Home button both lead there.
 */
package com.dratalor.kyc

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dratalor.kyc.ui.navigation.Screen
import com.dratalor.kyc.ui.screens.home.HomeScreen
import com.dratalor.kyc.ui.screens.login.LoginScreen
import com.dratalor.kyc.ui.screens.register.RegisterScreen
import com.dratalor.kyc.ui.screens.splash.SplashScreen
import com.dratalor.kyc.ui.screens.success.SuccessScreen
import com.dratalor.kyc.ui.theme.KYCTheme
import dagger.hilt.android.AndroidEntryPoint
import java.net.URLDecoder

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            KYCTheme {
                // rememberNavController keeps one controller and its back stack across
                // recompositions, and toSuccess and every screen callback close over it.
                val navController = rememberNavController()
                // Login and registration end on Success, with Home left below it
                val toSuccess = { message: String ->
                    navController.navigate(Screen.Success.createRoute(message)) {
                        // Without inclusive, Home stays and everything above it is cleared; for
                        // example, the stack Home, Register becomes Home, Success.
                        popUpTo(Screen.Home.route)
                    }
                }
                NavHost(navController = navController, startDestination = Screen.Splash.route) {
                    composable(Screen.Splash.route) {
                        SplashScreen(onFinished = {
                            navController.navigate(Screen.Home.route) {
                                // inclusive removes Splash itself, so Back from Home leaves the
                                // app instead of showing the splash again.
                                popUpTo(Screen.Splash.route) { inclusive = true }
                            }
                        })
                    }
                    composable(Screen.Home.route) {
                        HomeScreen(
                            onLogin = { navController.navigate(Screen.Login.route) },
                            onRegister = { navController.navigate(Screen.Register.route) }
                        )
                    }
                    composable(Screen.Login.route) {
                        LoginScreen(
                            onNavigateBack = { navController.popBackStack() },
                            onLoginSuccess = toSuccess
                        )
                    }
                    composable(Screen.Register.route) {
                        RegisterScreen(
                            onNavigateBack = { navController.popBackStack() },
                            onRegistrationComplete = toSuccess
                        )
                    }
                    // The message path argument is read as a string. onHome pops back to the
                    // existing Home entry and keeps it, rather than pushing a new Home.
                    composable(
                        Screen.Success.route,
                        arguments = listOf(navArgument("message") { type = NavType.StringType })
                    ) { entry ->
                        // createRoute encodes with URLEncoder, whose '+' for spaces the route does not undo
                        SuccessScreen(
                            message = URLDecoder.decode(entry.arguments?.getString("message").orEmpty(), "UTF-8"),
                            onHome = { navController.popBackStack(Screen.Home.route, inclusive = false) }
                        )
                    }
                }
            }
        }
    }
}
