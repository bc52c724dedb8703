/*
 * MainActivity is the single entry activity, and it prepares everything before the Compose UI
 * starts: the system splash, edge-to-edge bars, the notification permission request and, for a
 * signed-in user, FCM token registration. The Compose content shows an in-app splash first. It
 * then shows a surface holding the navigation graph plus two effects that route notification
 * intents to screens. Notification intents carry the "navigateTo", "problemId" and "replyId"
 * extras. onNewIntent swaps in a newer intent so the effects read the latest one through
 * activity.intent. One effect also updates the login streak and awards reputation bonuses for the
 * signed-in user.
 */
package com.example.crowdsolver

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.fcm.FcmTokenManager
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.domain.service.ReputationService
import com.example.crowdsolver.domain.service.StreakService
import com.example.crowdsolver.navigation.CrowdSolverNavGraph
import com.example.crowdsolver.navigation.Screen
import com.example.crowdsolver.ui.components.SplashScreen
import com.example.crowdsolver.ui.theme.CrowdSolverTheme
import com.example.crowdsolver.utils.NotificationPermissionHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED. The callback only logs the outcome, so a denial changes nothing
     * else here.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Log.d("CrowdSolver", "Notification permission granted: $isGranted")
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Install splash screen before super.onCreate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below Android S this call is skipped, but the Compose SplashScreen further down is
            // still shown on every version.
            installSplashScreen()
        }
        
        super.onCreate(savedInstanceState)
        // The status bar is transparent and the navigation bar is white. Both use the light style,
        // so system icons are drawn dark over the app content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                android.graphics.Color.WHITE,
                android.graphics.Color.WHITE
            )
        )
        
        // Request notification permission
        if (NotificationPermissionHelper.shouldRequestNotificationPermission()) {
            // The prompt is launched only when the helper says this device needs it and the
            // permission is not yet held, so it is not shown again once granted.
            if (!NotificationPermissionHelper.isNotificationPermissionGranted(this)) {
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        
        // Register FCM token
        val authRepository = AuthRepository()
        // A null ID means no one is signed in; token registration is then skipped entirely.
        val currentUserId = authRepository.getCurrentUserId()
        if (currentUserId != null) {
            val fcmTokenManager = FcmTokenManager(FirestoreRepository())
            // This scope is created on the spot and is not tied to the activity, so the
            // registration keeps running even if the activity finishes first.
            CoroutineScope(Dispatchers.IO).launch {
                fcmTokenManager.registerToken(currentUserId)
            }
        }
        
        // Handle notification intent
        handleNotificationIntent(intent)
        
        setContent {
            CrowdSolverTheme {
                // Saved across recreation (rotation), so the splash shows once per start
                var showSplash by rememberSaveable { mutableStateOf(true) }
                
                if (showSplash) {
                    SplashScreen(
                        onSplashComplete = {
                            showSplash = false
                        }
                    )
                } else {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        // The controller exists only after the splash ends, so notification
                        // routing below cannot begin while the splash is visible.
                        val navController = rememberNavController()
                        
                        // Handle navigation from notification intent
                        val context = LocalContext.current
                        // If the context is not a MainActivity, activity is null and both effects
                        // skip intent routing.
                        val activity = context as? MainActivity
                        // Keys of intents already routed, saved across recreation. Each effect claims
                        // the key before its delay, so the same intent is navigated at most once even
                        // though both see it, and not again after a rotation.
                        val processedIntents = rememberSaveable { mutableSetOf<String>() }
                        
                        // Process the activity's intent when the activity becomes available
                        LaunchedEffect(activity) {
                            // Keyed on the activity instance, so this effect runs when this branch
                            // first composes and restarts only if that instance changes.
                            activity?.intent?.let { intent ->
                                val intentKey = getIntentKey(intent)
                                if (intentKey != null && processedIntents.add(intentKey)) {
                                    Log.d("CrowdSolver", "New navigation intent detected: $intentKey")
                                    // The key is already claimed before this 800 ms wait, so the
                                    // other effect skips the same intent while this one waits.
                                    delay(800)
                                    Log.d("CrowdSolver", "Processing navigation intent")
                                    handleNotificationNavigation(intent, navController)
                                }
                            }
                        }
                        
                        // Runs once each time this branch enters composition; after a rotation it
                        // runs again, but processedIntents keeps an already-routed intent from
                        // navigating twice.
                        LaunchedEffect(Unit) {
                            // Process intent on initial launch
                            activity?.intent?.let { intent ->
                                val intentKey = getIntentKey(intent)
                                if (intentKey != null && processedIntents.add(intentKey)) {
                                    delay(800)
                                    Log.d("CrowdSolver", "Processing navigation intent from initial LaunchedEffect")
                                    handleNotificationNavigation(intent, navController)
                                }
                            }
                            
                            // Run streak updates after login
                            val authRepository = AuthRepository()
                            val currentUserId = authRepository.getCurrentUserId()
                            if (currentUserId != null) {
                                val firestoreRepository = FirestoreRepository()
                                val streakService = StreakService(firestoreRepository)
                                val reputationService = ReputationService(firestoreRepository)
                                
                                // Update login streak
                                val streakResult = streakService.updateLoginStreak(currentUserId)
                                if (streakResult.isSuccess) {
                                    val (newStreak, isNewDay) = streakResult.getOrThrow()
                                    // Bonuses are awarded only when StreakService reports a new
                                    // day, so further launches on the same day award nothing here.
                                    if (isNewDay) {
                                        // Award daily login bonus
                                        reputationService.awardDailyLogin(currentUserId)
                                        
                                        // Check for weekly bonus
                                        if (newStreak >= 7) {
                                            reputationService.awardWeeklyActive(currentUserId)
                                        }
                                    }
                                }
                            }
                        }
                        // The graph is composed in the same pass as the effects above, which start
                        // only after this composition is applied.
                        CrowdSolverNavGraph(navController = navController)
                    }
                }
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent) // Update the intent so activity.intent returns the new intent
        // This call only logs the extras; the actual routing happens in the Compose effects, which
        // read the intent just set.
        handleNotificationIntent(intent)
        Log.d("CrowdSolver", "onNewIntent called, intent updated")
    }
    
    override fun onResume() {
        super.onResume()
        // Just log for debugging
        intent?.getStringExtra("navigateTo")?.let { 
            Log.d("CrowdSolver", "onResume: Found navigation intent: $it")
        }
    }
    
    /**
     * Reads two extras and logs them; it neither navigates nor changes any state.
     */
    private fun handleNotificationIntent(intent: Intent) {
        val navigateTo = intent.getStringExtra("navigateTo")
        val problemId = intent.getStringExtra("problemId")
        
        // Log for debugging
        Log.d("CrowdSolver", "Notification intent: navigateTo=$navigateTo, problemId=$problemId")
    }
    
    /**
     * Builds the dedupe key "navigateTo|problemId|replyId", e.g. "problem_detail|p42|" when no
     * replyId is present, or "profile||" for a profile intent. Returns null unless navigateTo is
     * set; handleNotificationNavigation checks the problemId a problem_detail intent needs.
     */
    private fun getIntentKey(intent: Intent?): String? {
        val navigateTo = intent?.getStringExtra("navigateTo")
        val problemId = intent?.getStringExtra("problemId")
        val replyId = intent?.getStringExtra("replyId")
        // A missing problemId or replyId becomes an empty segment, so absent and empty extras
        // produce the same key.
        return if (navigateTo != null) {
            "$navigateTo|${problemId ?: ""}|${replyId ?: ""}"
        } else {
            null
        }
    }
    
    /**
     * Maps the intent's "navigateTo" value to a route: "problem_detail" and "profile" navigate,
     * and anything else is only logged.
     */
    private fun handleNotificationNavigation(intent: Intent, navController: NavController) {
        val navigateTo = intent.getStringExtra("navigateTo")
        val problemId = intent.getStringExtra("problemId")
        val replyId = intent.getStringExtra("replyId")
        
        Log.d("CrowdSolver", "handleNotificationNavigation: navigateTo=$navigateTo, problemId=$problemId, replyId=$replyId")
        Log.d("CrowdSolver", "Intent extras: ${intent.extras?.keySet()}")
        
        when (navigateTo) {
            "problem_detail" -> {
                // A problem_detail intent without a non-empty problemId is dropped with a warning
                // instead of navigating.
                if (problemId != null && problemId.isNotEmpty()) {
                    // With problemId "p42" and no replyId, the plain detail route is built; with
                    // replyId "r7", the WithReplyId route carries both IDs.
                    val route = if (replyId.isNullOrEmpty()) {
                        Screen.ProblemDetail.createRoute(problemId)
                    } else {
                        Screen.ProblemDetail.WithReplyId.createRoute(problemId, replyId)
                    }
                    Log.d("CrowdSolver", "Navigating to: $route")
                    // navigate throws IllegalArgumentException for a route the graph does not
                    // contain; the exception is logged here, not rethrown.
                    try {
                        navController.navigate(route) {
                            // Entries above Home are popped while Home itself stays, so pressing
                            // back from the detail screen returns to Home.
                            popUpTo(Screen.Home.route) { inclusive = false }
                        }
                        Log.d("CrowdSolver", "Navigation successful")
                    } catch (e: Exception) {
                        Log.e("CrowdSolver", "Navigation failed: ${e.message}", e)
                    }
                } else {
                    Log.w("CrowdSolver", "problemId is null or empty, cannot navigate to problem detail")
                }
            }
            "profile" -> {
                try {
                    // Unlike the detail route, nothing is popped here, so the profile screen is
                    // pushed onto whatever stack already exists.
                    navController.navigate(Screen.Profile.route)
                    Log.d("CrowdSolver", "Navigated to profile")
                } catch (e: Exception) {
                    Log.e("CrowdSolver", "Navigation to profile failed: ${e.message}", e)
                }
            }
            else -> {
                // Reached for any value other than the two handled ones; the key check before this
                // call has already excluded a missing navigateTo.
                Log.w("CrowdSolver", "Unknown navigateTo: $navigateTo")
            }
        }
    }
}
