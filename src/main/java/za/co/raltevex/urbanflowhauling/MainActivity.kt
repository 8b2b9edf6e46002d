/*
 * Builds the app's shared objects once at launch and hands them to a Compose navigation graph that
 * picks login or main as its start. One TokenStorage feeds one ApiClient, and the auth, haul and
 * app services all share that client. Login and main replace the whole back stack. The detail
 * routes push onto it and return through a shared back callback that also bumps a refresh counter
 * read by MainShell.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import za.co.raltevex.urbanflowhauling.screens.EarningsScreen
import za.co.raltevex.urbanflowhauling.screens.ExpensesScreen
import za.co.raltevex.urbanflowhauling.screens.LoginScreen
import za.co.raltevex.urbanflowhauling.screens.MaintenanceScreen
import za.co.raltevex.urbanflowhauling.screens.MainShell
import za.co.raltevex.urbanflowhauling.screens.ServiceAreasScreen
import za.co.raltevex.urbanflowhauling.screens.VehicleCheckScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it completes ahead of the first composition.
        Lang.load(applicationContext)
        PushRegistrar.ensureChannel(applicationContext)

        // These are created inside onCreate, so a recreated activity builds a fresh set, and every
        // service below shares this single client.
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
                    client.onSessionExpired = {
                        navController.navigate("login") {
                            // popUpTo(0) drops every earlier entry, so pressing back on login
                            // cannot reveal a screen from the expired session.
                            popUpTo(0)
                        }
                    }
                    // Clearing the hook when the composition leaves means the client never calls
                    // into a NavController that is gone.
                    onDispose { client.onSessionExpired = null }
                }
                AppNav(navController, authService, haulService, appService, client)
            }
        }
    }
}

@Composable
fun AppNav(
    navController: NavHostController,
    authService: AuthService,
    haulService: HaulService,
    haulAppService: HaulAppService,
    apiClient: ApiClient
) {
    // The count outlives recompositions, and each return from a detail route raises it (0 to 1
    // after leaving expenses), so MainShell sees a changed refreshKey.
    val refreshKey = remember { mutableIntStateOf(0) }
    val back: () -> Unit = {
        refreshKey.intValue += 1
        navController.popBackStack()
    }
    // Read during composition, so it only sets the first screen; later moves between login and
    // main go through navigate.
    val startDestination = if (authService.isLoggedIn) "main" else "login"

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            LoginScreen(authService, haulAppService, onSignedIn = {
                navController.navigate("main") { popUpTo(0) }
            })
        }
        composable("main") {
            // Register this device for push notifications when the main screen is shown.
            LaunchedEffect(Unit) {
                // Keyed on Unit, so it runs when the main destination enters composition rather
                // than on each recomposition.
                PushRegistrar.register(apiClient)
            }
            // The logout path forgets the push registration first, then logs out, and only then
            // navigates to login with the stack cleared.
            MainShell(
                haul = haulService,
                app = haulAppService,
                refreshKey = refreshKey.intValue,
                onOpen = { route -> navController.navigate(route) },
                onLoggedOut = {
                    // Forget the push registration before logging out.
                    PushRegistrar.forget()
                    authService.logout()
                    navController.navigate("login") { popUpTo(0) }
                }
            )
        }
        // Each detail route gets the same back callback, so returning from any of them refreshes
        // MainShell.
        composable("vehicle_check") { VehicleCheckScreen(haulAppService, onBack = back) }
        composable("areas") { ServiceAreasScreen(haulAppService, onBack = back) }
        composable("expenses") { ExpensesScreen(haulAppService, haulService, onBack = back) }
        composable("maintenance") { MaintenanceScreen(haulAppService, haulService, onBack = back) }
        composable("earnings") { EarningsScreen(haulAppService, onBack = back) }
    }
}
