/*
 * Imports events from the device calendar as tasks and starts Google account sign-in for task
 * import. Once the view exists, onViewCreated wires the toolbar, builds a MainViewModel and
 * registers activity-result launchers that the click handlers later launch. A calendar-row click
 * requests READ_CALENDAR. When it is granted, the user picks an account, calendars and a date
 * range in a dialog. Each matching event is then written as a Task on a background coroutine. The
 * lazy properties hold the calendar, preferences, repository and auth helpers that these callbacks
 * share.
 */
package com.meldevia.alldone.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.integrations.tasks.GTasksIntegration
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.calendar.CalendarSyncManager
import com.meldevia.alldone.ui.calendar.SyncCalendarAccountDialog
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date

class IntegrationFragment : Fragment() {
    private lateinit var integrateSoundCloud: ConstraintLayout
    private lateinit var importGoogleTasks: ConstraintLayout
    private lateinit var importGoogleCalendar: ConstraintLayout
    private lateinit var soundCloudToggle: SwitchMaterial
    private lateinit var toolbar: MaterialToolbar
    private lateinit var googleTasksIntegration: GTasksIntegration
    /**
     * Nullable and never assigned here. Only the local launcher in onViewCreated is launched for
     * sign-in.
     */
    private var syncTasksPermission: ActivityResultLauncher<Intent>? = null
    private var selectGoogleAccountPermission: ActivityResultLauncher<String>? = null
    /**
     * Set once in onViewCreated by calendarPermissionResult(). The calendar-row click handler must
     * not run before that.
     */
    private lateinit var calendarPermission: ActivityResultLauncher<String>
    private lateinit var mainViewModel: MainViewModel

    /**
     * Lazy because requireActivity() throws until the fragment is attached. The first access
     * happens inside callbacks, which run after attachment.
     */
    private val calendarManager: CalendarSyncManager by lazy {
        CalendarSyncManager(requireActivity())
    }

    private val userPreferences: UserPreferencesRepository by lazy {
        UserPreferencesRepository(requireActivity())
    }
    /**
     * Built on the task DAO from DatabaseManager and passed into mainViewModel, which performs the
     * inserts.
     */
    private val repository: TaskRepository by lazy {
        TaskRepository(DatabaseManager.provideTaskDao())
    }
    private val firebaseAuth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_integration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.integration_toolbar)
        // The fallback listener returns false, so Up does nothing extra when the nav controller
        // cannot navigate up.
        val navController = findNavController()
        val appBarConfiguration = AppBarConfiguration(
            navController.graph,
            fallbackOnNavigateUpListener = { false })
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        importGoogleCalendar = view.findViewById(R.id.integration_google_frame)
        importGoogleTasks = view.findViewById(R.id.integration_gtasks_frame)
        integrateSoundCloud = view.findViewById(R.id.integration_spotify_frame)
        soundCloudToggle = view.findViewById(R.id.integration_spotify_toggle)

        // Constructed directly rather than through a ViewModelProvider, so a new instance is
        // created each time the view is created.
        mainViewModel = MainViewModel(
            userPreferences,
            repository,
            TranslationManager.getTranslatedMap(requireActivity())
        )

        // Registration has to happen before the fragment reaches STARTED. onViewCreated runs
        // before onStart, which satisfies the Activity Result API.
        calendarPermission = calendarPermissionResult()

        importGoogleCalendar.clickDebounce {
            calendarPermission.launch(Manifest.permission.READ_CALENDAR)
        }

        // Handles the Google sign-in intent result. The account is read only when the result code
        // is RESULT_OK and the sign-in task succeeded.
        val reqInd = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
                if (task.isSuccessful) {
                    val account: GoogleSignInAccount = task.result
                }
            }
        }

        googleTasksIntegration = GTasksIntegration()
        // Must run before any click on the tasks row, because that handler reads signInClient from
        // this object.
        googleTasksIntegration.initIntegration(requireActivity())
        googleTasksIntegration.setErrorCallback {
            GoogleApiAvailability.getInstance()
                .getErrorDialog(requireActivity(), 11, 11)
                ?.show()
        }

        importGoogleTasks.clickDebounce {
            // If signInClient or its intent is null, the click silently does nothing.
            googleTasksIntegration.signInClient?.signInIntent?.let { reqInd.launch(it) }
        }

        integrateSoundCloud.clickDebounce {
            soundCloudToggle.toggle()
        }

        soundCloudToggle.setOnCheckedChangeListener { _, _ -> }
    }

    private fun calendarPermissionResult(): ActivityResultLauncher<String> {
        return registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                // distinct() drops duplicate account names. For example, ["a", "a", "b"] becomes
                // ["a", "b"], so each account is offered once.
                val accounts = calendarManager.getCalendarAccounts().distinct()
                // With no accounts, the user gets a toast and no dialog opens.
                if (accounts.isEmpty()) {
                    Toast.makeText(
                        requireActivity(), getString(R.string.no_google_account),
                        Toast.LENGTH_LONG
                    ).show()
                    return@registerForActivityResult
                }
                // The callback receives the chosen account, calendar ids and from/to dates. The
                // count in the toast comes from addTasksFromCalendar.
                SyncCalendarAccountDialog(requireContext()) { account, calendars, from, to ->
                    val countEvents = addTasksFromCalendar(account, calendars, from, to)
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.calendar_import_success, countEvents),
                        Toast.LENGTH_SHORT
                    ).show()
                }.showAlertDialog(accounts).show()
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.permission_calendar_decline),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Uses the same RequestPermission contract as the calendar flow and shows the same decline
     * message when permission is denied.
     */
    private fun googleAccountsPermissionResult(): ActivityResultLauncher<String> {
        return registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                lifecycleScope.launch {
                }
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.permission_calendar_decline),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * Looks up events for the given account and calendars between from and to, then inserts one
     * Task per event. The return value feeds the success toast.
     */
    private fun addTasksFromCalendar(
        account: String, calendarIds: List<String>,
        from: Date, to: Date,
    ): Int {
        val events = calendarManager.showEventsByDate(account, calendarIds, from, to)
        events.forEach { calendarEvent ->
            Timber.i("YESSS ${calendarEvent.title}")
            // Each event gets its own IO coroutine tied to the fragment's lifecycle. These
            // coroutines are not awaited, so the method returns before the inserts finish.
            lifecycleScope.launch(Dispatchers.IO) {
                mainViewModel.insertOrReplace(
                    Task(
                        calendarEvent.id.toInt(),
                        userId = firebaseAuth.currentUser?.uid ?: return@launch,
                        title = calendarEvent.title,
                        task = calendarEvent.description,
                        startDate = calendarEvent.date,
                        lastUpdated = Date(),
                        groups = "Personal",
                        bgColor = BgColor.WHITE,
                        repeat = null, status = null, priority = null, latitude = null, longitude = null,
                        distance = null, imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null
                    )
                )
            }
        }
        // This counts the events fetched, not the tasks stored. With three events and no signed-in
        // user, it still returns 3.
        return events.size

    }

}
