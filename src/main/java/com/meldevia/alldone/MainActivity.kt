/*
 * Hosts the app's single-activity navigation shell: a navigation host, a bottom bar with four tabs
 * and a floating create button. onCreate applies the chosen colour theme, wires the views to the
 * NavController, and starts work on deep links, sign-in state, visit counting and preference
 * flows. A destination-change listener decides which chrome is visible for each screen and logs a
 * screen view. MainViewModel supplies the bottom-bar flows and the task and collaboration
 * operations. The auth listener is registered only between onStart and onStop.
 */
package com.meldevia.alldone

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.extensions.FlowObserver
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.FeedbackManager
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.ui.settings.feedback.SlackFeedback
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.util.TranslationManager
import com.meldevia.alldone.util.ratingdialog.AppRating
import com.meldevia.alldone.util.ratingdialog.preferences.RatingThreshold
import com.meldevia.alldone.widget.TasksWidgetProvider
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    /**
     * Created in setupAuthListener but registered with FirebaseAuth only in onStart and removed in
     * onStop, so sign-out redirects happen only while the activity is visible.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    private lateinit var createButton: FloatingActionButton
    private lateinit var bottomAppBar: BottomNavigationView
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Kept so setNavigation and onDestroy can remove the exact instance that was added.
     */
    private var destinationListener: NavController.OnDestinationChangedListener? = null
    /**
     * Built in onCreate before any flow is observed or deep link is handled, because both of those
     * read it.
     */
    lateinit var mainViewModel: MainViewModel
    private val userPreferences by lazy { UserPreferencesRepository(this) }
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }

    // Cached theme mode flags, read from preferences once
    private var lastGreen: Boolean? = null
    private var lastYellow: Boolean? = null

    /**
     * runBlocking makes the caller wait for the first emission of each preference flow. Green is
     * checked before yellow, so green wins when both are on. For example, with green false and
     * yellow true, the first call stores both values and applies the yellow style. Later calls
     * reuse the cached values, so this instance never sees later preference changes.
     */
    override fun getTheme(): Resources.Theme {
        val currentTheme = super.getTheme()
        
        // Read theme preferences before returning the theme
        runBlocking launch@{
            // Check the cached value first
            if (lastGreen == true) {
                currentTheme.applyStyle(R.style.AllDoneTheme_GREEN, true)
                return@launch
            }
            
            // Then collect from preferences if we haven't checked yet
            if (lastGreen == null) {
                lastGreen = userPreferences.isGreenMode.firstOrNull() ?: false
            }
            
            // Apply theme if green mode is enabled
            if (lastGreen == true) {
                currentTheme.applyStyle(R.style.AllDoneTheme_GREEN, true)
                return@launch
            }
            
            // Same for yellow mode
            if (lastYellow == true) {
                currentTheme.applyStyle(R.style.AllDoneTheme_YELLOW, true)
                return@launch
            }
            
            if (lastYellow == null) {
                lastYellow = userPreferences.isYellowMode.firstOrNull() ?: false
            }
            
            if (lastYellow == true) {
                currentTheme.applyStyle(R.style.AllDoneTheme_YELLOW, true)
                return@launch
            }
        }
        return currentTheme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate and the layout is inflated before
        // setupUI, which looks up views and the nav host.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        
        mainViewModel = MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(this))
        setupUI()
        getDynamicLinks()
        setupAuthListener()
        trackUserVisit()
        // Runs after setupUI because its collectors write to bottomAppBar, and it also needs
        // mainViewModel.
        observePreferences()
        // On a rooted device the dialog cannot be dismissed, and OK closes the activity. The
        // rating prompt is skipped in that case.
        if (CommonUtils.isRooted()) {
            PlannduAnalytics.log(event = "rooted_device")
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.rooted_device))
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ -> finish() }
                .show()
        } else {
            showAppRating(savedInstanceState)
        }
    }

    private fun setupUI() {
        createButton = findViewById(R.id.create_button)
        bottomAppBar = findViewById(R.id.bottom_app_bar)
        coordinatorLayout = findViewById(R.id.coordinator_layout)
        
        setNavigation()
        setBottomAppBar()
        
        // clickDebounce guards against repeated taps pushing several copies of the add-task
        // screen.
        createButton.clickDebounce {
            PlannduAnalytics.log(event = "create_tasks")
            navController().navigate(R.id.addTaskFragment)
        }
    }

    private fun setupAuthListener() {
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val currentDestination = navController().currentDestination?.id
            // A null current destination is not in the list, so the check still runs. For example,
            // signing out while on tasksFragment sends the user to mainFragment, while signing out
            // on loginFragment does nothing.
            if (currentDestination !in listOf(R.id.loginFragment, R.id.mainFragment, R.id.signUpFragment)) {
                if (firebaseAuth.currentUser == null) {
                    navController().navigate(R.id.mainFragment)
                }
            }
        }
    }

    private fun trackUserVisit() {
        // Runs on the IO dispatcher inside lifecycleScope, so it is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            userPreferences.addUserVisit()
        }
    }

    private fun observePreferences() {
        lifecycleScope.launch {
            userPreferences.userWaitingMessages.collect { waitingMessages ->
                bottomAppBar.getOrCreateBadge(R.id.bottom_profile).number = waitingMessages
                bottomAppBar.getBadge(R.id.bottom_profile)?.isVisible = waitingMessages > 0
            }
        }

        // Each bottom-bar flow is passed to FlowObserver together with this activity; the view
        // updates happen in its onEach.
        FlowObserver(
            this,
            mainViewModel.bottomBarVisibilityFlow.onEach { 
                bottomAppBar.setVisibility(if (it) View.VISIBLE else View.GONE)
            },
            { }
        )
        
        FlowObserver(
            this,
            mainViewModel.bottomBarSelectionFlow.onEach { position -> 
                bottomAppBar.menu.getItem(position).isChecked = true
            },
            { }
        )

    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen broadcasts a widget update to TasksWidgetProvider for every placed
        // widget id, so home-screen lists pick up changes made here. With no widgets, the id array
        // is empty.
        val intent = Intent(this, TasksWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        val ids = AppWidgetManager.getInstance(application)
            .getAppWidgetIds(ComponentName(application, TasksWidgetProvider::class.java))
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        sendBroadcast(intent)
    }

    private fun showAppRating(savedInstanceState: Bundle?) {
        // Only a fresh launch qualifies: a recreated activity has saved state. Once the shared
        // flag is set, the prompt is not tried again.
        if (savedInstanceState == null && !LastOpenedItemHelper.annoyingPopupOpened) {
            try {
                val rateNow = AppRating.Builder(this)
                    .setMinimumLaunchTimes(5)
                    .setMinimumDays(7)
                    .setMinimumLaunchTimesToShowAgain(5)
                    .setMinimumDaysToShowAgain(10)
                    .setRatingThreshold(RatingThreshold.FOUR)
                    .setCancelable(true)
                    .setShowOnlyFullStars(true)
                    .setIconDrawable(ContextCompat.getDrawable(this, R.drawable.ic_rate_us))
                    .setCustomTheme(R.style.StyleDialogRoundedCorner)
                    .setUseCustomFeedback(true)
                    .setCustomFeedbackButtonClickListener { feedback ->
                        lifecycleScope.launch(Dispatchers.IO) {
                            // Sent on IO with the signed-in email in the text. With no user, the
                            // template inserts "null".
                            FeedbackManager.postFeedback(SlackFeedback("Feedback from ${Firebase.auth.currentUser?.email}: $feedback"))
                        }
                    }.setAdditionalRateNowButtonClickListener {
                        PlannduAnalytics.log(event = "rating_tasks")
                    }
                    .showIfMeetsConditions()

                // Set only when the builder reports that the dialog was shown.
                if (rateNow) {
                    LastOpenedItemHelper.annoyingPopupOpened = true
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun getDynamicLinks() {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }

                if (deepLink != null) {
                    Timber.i("FOUND DEEP LINK")
                    // substringAfter returns the whole link when "?data=" is absent.
                    val dataParamString = deepLink.toString().substringAfter("?data=")
                    
                    // The "!" test comes first, so a link that contains both "!" and "invite" is
                    // treated as collaboration data.
                    if (deepLink.toString().contains("!")) {
                        // Launch coroutine for collaboration data processing
                        lifecycleScope.launch(Dispatchers.IO) {
                            // If decoding throws, the coroutine ends and nothing is inserted or
                            // sent.
                            val data = try {
                                URLDecoder.decode(dataParamString, "UTF-8")
                            } catch (exception: UnsupportedEncodingException) {
                                return@launch
                            }
                            Timber.i("COLLAB updateCollaborators $data")
                            // A null result skips insertion. Otherwise each task is stored, and
                            // then the whole list is sent once on the update channel; send
                            // suspends until it is accepted.
                            val tasks = mainViewModel.addCollaborators(data)
                            tasks?.let {
                                it.forEach { task ->
                                    val taskId = mainViewModel.insertOrReplace(task)
                                    Timber.i("COLLAB insertOrReplace RESPONSE THIS TASK IN UI ${taskId?.toInt()}")
                                }
                                BusManager.updateTasksChannel.send(it)
                            }
                        }
                    } else if (deepLink.toString().contains("invite") && !deepLink.toString().contains("@")) {
                        // For a link ending in "?invite=XYZ", invitedBy is "XYZ". Links containing
                        // "@" are excluded from this branch.
                        val invitedBy = deepLink.toString().substringAfter("?invite=")
                        mainViewModel.approveInvitePoints(invitedBy)
                        Timber.i("INVITE !!!! $invitedBy $deepLink")
                    }
                } else {
                    Timber.d("getDynamicLink: no link found")
                }
            }
            .addOnFailureListener(this) { e -> Timber.e("getDynamicLink:onFailure ${e.message}") }
    }

    private fun setBottomAppBar() {
        // getBadge returns null until observePreferences creates the badge, so these colours apply
        // only if the badge already exists when this runs.
        bottomAppBar.getBadge(R.id.bottom_profile)?.setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.colorPrimaryLight
            )
        )
        bottomAppBar.getBadge(R.id.bottom_profile)
            ?.setBadgeTextColor(ContextCompat.getColor(this, R.color.font_color))

        // Each tab navigates only when its fragment is not already current, which avoids stacking
        // a duplicate. Returning true marks the tapped item as selected.
        bottomAppBar.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.bottom_tasks -> {
                    Timber.d("bottom_tasks clicked")
                    if (navController().currentDestination?.id == R.id.tasksFragment) {
                        Timber.i("ALREADY HERE")
                    } else {
                        navController().navigate(R.id.tasksFragment)
                    }
                }

                R.id.bottom_calendar -> {
                    Timber.d("bottom_calendar clicked")
                    if (navController().currentDestination?.id == R.id.calendarFragment) {
                        Timber.i("ALREADY HERE")
                    } else {
                        navController().navigate(R.id.calendarFragment)
                    }
                }

                R.id.bottom_focus -> {
                    Timber.d("bottom_focus clicked")
                    if (navController().currentDestination?.id == R.id.focusFragment) {
                        Timber.i("ALREADY HERE")
                    } else {
                        navController().navigate(R.id.focusFragment)
                    }
                }

                R.id.bottom_profile -> {
                    Timber.d("bottom_template clicked")
                    if (navController().currentDestination?.id == R.id.profileFragment) {
                        Timber.i("ALREADY HERE")
                    } else {
                        navController().navigate(R.id.profileFragment)
                    }
                }

                else -> {
                    Timber.d("wrong id")
                }
            }
            true
        }
    }

    private fun setNavigation() {
        // Removes any earlier listener first so that repeated calls never register duplicates.
        // NavController calls a newly added listener at once with the current destination, if one
        // is set.
        destinationListener?.let { navController().removeOnDestinationChangedListener(it) }
        destinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
            manageNavigation(destination)
        }.also { navController().addOnDestinationChangedListener(it) }
    }

    private fun manageNavigation(destination: NavDestination) {
        when (destination.id) {
            // Only the tasks screen shows the create button.
            R.id.tasksFragment -> {
                bottomAppBar.visibility = View.VISIBLE
                createButton.show()
                // When tasks is reached another way, for example by going back, the tab is synced.
                // The listener is detached first, because setting selectedItemId would otherwise
                // fire it and navigate again. setBottomAppBar then reattaches the listener and
                // reapplies the badge colours.
                if (bottomAppBar.selectedItemId != R.id.bottom_tasks) {
                    bottomAppBar.setOnItemSelectedListener(null)
                    bottomAppBar.selectedItemId = R.id.bottom_tasks
                    setBottomAppBar()
                }
            }
            R.id.calendarFragment -> {
                bottomAppBar.visibility = View.VISIBLE
                createButton.hide()
            }
            R.id.focusFragment -> {
                bottomAppBar.visibility = View.VISIBLE
                createButton.hide()
            }
            R.id.profileFragment -> {
                bottomAppBar.visibility = View.VISIBLE
                createButton.hide()
            }
            else -> {
                bottomAppBar.visibility = View.GONE
                createButton.hide()
            }
        }

        // Analytics tracking
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            (destination as? FragmentNavigator.Destination)?.let {
                // split always returns at least one element, so lastOrNull is never null here. For
                // example, "a.b.TasksFragment" gives "TasksFragment". A destination that is not a
                // fragment logs the event with no parameters.
                param(FirebaseAnalytics.Param.SCREEN_NAME, it.className.split(".").lastOrNull() ?: "")
                param(FirebaseAnalytics.Param.SCREEN_CLASS, it.className)
            }
        }
    }

    /**
     * The controller is looked up on every call, so it needs the layout with nav_host_fragment to
     * be set first.
     */
    private fun navController() = Navigation.findNavController(this, R.id.nav_host_fragment)

    override fun onStart() {
        super.onStart()
        authStateListener?.let { FirebaseAuth.getInstance().addAuthStateListener(it) }
    }

    override fun onStop() {
        // The listener is removed before super.onStop so that no callbacks arrive once the
        // activity stops.
        authStateListener?.let { FirebaseAuth.getInstance().removeAuthStateListener(it) }
        super.onStop()
    }

    /**
     * Drops the listeners this activity registered with the nav graph and the bottom bar.
     */
    override fun onDestroy() {
        authStateListener = null
        destinationListener?.let { navController().removeOnDestinationChangedListener(it) }
        destinationListener = null
        bottomAppBar.setOnItemSelectedListener(null)
        super.onDestroy()
    }
}
