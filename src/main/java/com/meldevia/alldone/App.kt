/*
 * Sets up process-wide services when the app starts, in a fixed order: WorkManager, analytics
 * identity, Firebase Performance switched off, the database manager, then the preferences
 * repository. A main-thread coroutine then reads the saved dark-mode choice and applies it only
 * when it differs from the system's current night state. Last, crash reports are tagged with the
 * signed-in user's uid, and the Firebase ID token is force-refreshed and passed to NetworkManager.
 */
package com.meldevia.alldone

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.FirebasePerformance
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its other coroutines. Main
     * dispatcher keeps setDefaultNightMode on the main thread. The scope is never cancelled, so it
     * lives as long as the process.
     */
    private val appCoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Assigned in onCreate before either coroutine reads it; any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userPreferencesRepository: UserPreferencesRepository

    override fun onCreate() {
        super.onCreate()

        // Initialize WorkManager manually, logging errors only.
        val config = Configuration.Builder()
            .setMinimumLoggingLevel(android.util.Log.ERROR)
            .build()

        // WorkManager accepts only one initialize call per process; a second call throws. A process
        // that makes a second App (a test run) keeps the first one's.
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, config)

        // initialize MixPanel
        PlannduAnalytics.initMixPanel(this);


        //identify current user for mixpanel
        val user = firebaseAuth.currentUser
        // A signed-in user without an email is not identified.
        user?.email?.let { email ->
            PlannduAnalytics.identify(email)
        }

        //Disable Firebase Performance tracker
        FirebasePerformance.getInstance().isPerformanceCollectionEnabled = false;


        //Initialize the Firebase backup database manager
        DatabaseManager.initAllDoneDatabase(this)

        userPreferencesRepository = UserPreferencesRepository(this)
        appCoroutineScope.launch {
            // Masking leaves only the night bits, e.g. UI_MODE_NIGHT_YES or UI_MODE_NIGHT_NO.
            val currentNightMode =
                resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            // Null if the flow completes without emitting.
            val savedDarkMode = userPreferencesRepository.isDarkMode.firstOrNull()

            // Return if there is no change in the theme mode.
            if (savedDarkMode == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED
                || ((currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES)
                        == (
                        savedDarkMode
                            == AppCompatDelegate.MODE_NIGHT_YES
                        ))
            ) {
                // Example: system night NO with saved MODE_NIGHT_NO gives false == false, so
                // nothing changes. System night YES with saved MODE_NIGHT_NO gives true != false,
                // so the mode is applied.
                return@launch
            }
            // Set before setDefaultNightMode, which may recreate running activities. This file
            // never resets it.
            isThemeChanging = true
            // The flow is read a second time here. A null result falls back to
            // MODE_NIGHT_UNSPECIFIED.
            AppCompatDelegate.setDefaultNightMode(
                userPreferencesRepository.isDarkMode.firstOrNull()
                    ?: AppCompatDelegate.MODE_NIGHT_UNSPECIFIED
            )
        }
        //setting the current user id for crashlytics
        firebaseAuth.currentUser?.uid?.let { uid ->
            Firebase.crashlytics.setUserId(uid)
        }

        // Passing true forces a server refresh. The listener runs on both success and failure.
        firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task: Task<GetTokenResult?> ->
            appCoroutineScope.launch {
                // The timestamp is written whatever the outcome of the token request.
                userPreferencesRepository.setTokenTimeStamp(System.currentTimeMillis())
            }
            if (task.isSuccessful) {
                val idToken = task.result?.token
                if (idToken != null) {
                    // Only a successful task with a non-null token updates NetworkManager.
                    NetworkManager.setToken(idToken)
                }
            }
        }
    }

    companion object {
        /**
         * Shared across the process with no synchronization.
         */
        var isThemeChanging: Boolean = false
    }

    /**
     * The lazy delegate defers FirebaseAuth.getInstance() until onCreate first reads currentUser.
     */
    private val firebaseAuth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }
}
