package za.co.raltevex.urbanflowhauling

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.navigation.compose.rememberNavController
import za.co.raltevex.urbanflowhauling.data.ApiClient
import za.co.raltevex.urbanflowhauling.data.TokenStorage
import za.co.raltevex.urbanflowhauling.i18n.Lang
import za.co.raltevex.urbanflowhauling.service.AuthService
import za.co.raltevex.urbanflowhauling.service.HaulAppService
import za.co.raltevex.urbanflowhauling.service.HaulService
import za.co.raltevex.urbanflowhauling.service.PushRegistrar
import za.co.raltevex.urbanflowhauling.ui.HaulingTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it finishes before any screen is composed.
        Lang.load(applicationContext)
        PushRegistrar.ensureChannel(applicationContext)

        // One token store and one client are shared by every service and by AppNav.
        val tokens = TokenStorage(applicationContext)
        val client = ApiClient(tokens)
        val authService = AuthService(client, tokens)
        val haulService = HaulService(client)
        val appService = HaulAppService(client)

        setContent {
            HaulingTheme {
                val navController = rememberNavController()
                // When the session expires, clear the back stack and return
                // to the login screen.
                DisposableEffect(Unit) {
                    // Keyed on Unit, so the callback is set once, not on every recomposition.
                    client.setOnSessionExpired {
                        navController.navigate("login") {
                            popUpTo(0)
                        }
                    }
                    // Clearing the callback on dispose stops the client from keeping a reference
                    // to this navController.
                    onDispose { client.setOnSessionExpired(null) }
                }
                AppNav(navController, authService, haulService, appService, client)
            }
        }
    }
}
