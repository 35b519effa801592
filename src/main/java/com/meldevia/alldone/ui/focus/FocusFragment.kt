package com.meldevia.alldone.ui.focus

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.service.ExoPlayerService
import com.meldevia.alldone.service.FocusTimerWorker
import com.meldevia.alldone.ui.deleted.DeletedAdapter
import com.meldevia.alldone.ui.focus.dialogs.FocusHelpDialog
import com.meldevia.alldone.ui.gamification.PER_TASK_POINTS
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import java.util.Locale
// The coroutine halves of timerStart, timerResume, timerFinished and updateProgressTexts live in
// their own files under the same names; the members below hand their work on to them.
import com.meldevia.alldone.ui.focus.timerStart as timerStartSound
import com.meldevia.alldone.ui.focus.timerResume as timerResumeSound
import com.meldevia.alldone.ui.focus.timerFinished as timerFinishedSection
import com.meldevia.alldone.ui.focus.updateProgressTexts as updateProgressTextsOf

/**
 * The focus (pomodoro) screen: a circular countdown through focus and break sections, a task to
 * focus on and a background sound.
 */
class FocusFragment : Fragment() {

    internal val userPreferences by lazy { FocusFragmentUserPreferencesFactory(this)() }
    internal val viewModel by lazy { FocusFragmentViewModelFactory(this)() }
    internal val tasksViewModel by lazy { FocusFragmentTasksViewModelFactory() }
    internal val timerModel = FocusFragmentTimerModelFactory()
    internal lateinit var mainViewModel: MainViewModel
    internal lateinit var tasksAdapter: DeletedAdapter

    internal lateinit var toolbar: MaterialToolbar
    internal lateinit var progressCircular: CircularTimerView
    internal lateinit var startButton: MaterialButton
    internal lateinit var stopButton: MaterialButton
    internal lateinit var nextButton: MaterialButton
    internal lateinit var taskIncluded: View
    internal lateinit var taskBottomSheet: View
    internal lateinit var taskBottomSheetBehavior: BottomSheetBehavior<View>
    private lateinit var tasksList: RecyclerView

    internal var firstLoad = true
    internal var isStarted = false
    internal var isPurchased = false
    internal var isAmPm = false

    private val notificationsPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_focus, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.focus_toolbar)
        progressCircular = view.findViewById(R.id.focus_progress)
        startButton = view.findViewById(R.id.focus_start_button)
        stopButton = view.findViewById(R.id.focus_stop_button)
        nextButton = view.findViewById(R.id.focus_next_button)
        taskIncluded = view.findViewById(R.id.focus_task_included)
        taskBottomSheet = view.findViewById(R.id.focus_task_bottom_sheet)
        taskBottomSheetBehavior = BottomSheetBehavior.from(taskBottomSheet)
        tasksList = view.findViewById(R.id.focus_tasks_list)
        tasksList.layoutManager = LinearLayoutManager(requireContext())

        mainViewModel = MainViewModel(
            userPreferences,
            TaskRepositoryFactory(),
            TranslationManager.getTranslatedMap(requireActivity())
        )
        val premiumRepository = MakePurchaseViewModel()
        premiumRepository.initPurchase(requireActivity())
        lifecycleScope.launch {
            // A task handed over from another screen becomes the focused one.
            arguments?.let { FocusFragmentArgs.fromBundle(it).taskId?.toIntOrNull() }?.let {
                userPreferences.setCurrentFocusItemId(it)
            }
            loadPremiumState(premiumRepository)
            setupTheme(this)
        }
    }

    suspend fun showPremiumUserUI() {
        startButton.setOnClickListener { PremiumFocusToggleAction(this)() }
        stopButton.setOnClickListener { PremiumStopFocusAction(this)() }
        nextButton.setOnClickListener { PremiumNextFocusAction(this)() }
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_sound -> lifecycleScope.launch { showSoundSelectDialog() }
                R.id.menu_focus_settings -> PremiumSettingsAction(this)()
                R.id.menu_focus_help -> FocusHelpDialog(requireContext()).showAlertDialog().show()
            }
            true
        }
        // Back on the screen with a running timer the bottom bar stays hidden.
        if (timerModel.isRunning) PremiumBottomBarHideJob()() else PremiumBottomBarShowJob()()
        SelectedTimerTypeJob(this).run()
        setTimerType()
    }

    fun setTimerType() {
        lifecycleScope.launch { SetTimerTypeJob(this@FocusFragment)() }
    }

    fun setTimerListener(timeInSeconds: Long) {
        progressCircular.setCircularTimerListener(FocusTimerListener(this), timeInSeconds)
    }

    fun timerStart() {
        isStarted = true
        progressCircular.startTimer(viewModel.sectionsStack.first().time.toFloat())
        FocusTimerWorker.schedule(requireActivity(), 0, timerModel.getRemainingMilliseconds())
        lifecycleScope.launch { timerStartSound() }
    }

    fun timerResume() {
        progressCircular.resumeTimer(viewModel.sectionsStack.first().time)
        FocusTimerWorker.schedule(requireActivity(), 0, timerModel.getRemainingMilliseconds())
        lifecycleScope.launch { timerResumeSound() }
    }

    fun timerPause() {
        progressCircular.pauseTimer()
        FocusTimerWorker.cancel(requireActivity(), 0)
        audioStop()
    }

    fun timerStop() {
        isStarted = false
        progressCircular.stopTimer()
        audioStop()
    }

    /**
     * A finished focus section counts as one focus cycle; a finished break doesn't. The screen then
     * goes on to the next section, stopped and ready to start, as the next button does.
     */
    fun timerFinished() {
        val focusEnded = viewModel.sectionsStack.firstOrNull()?.isBreak == false
        lifecycleScope.launch {
            if (focusEnded) userPreferences.addUserFocusCycle()
            timerFinishedSection()
        }
        PremiumNextFocusAction(this)()
    }

    fun resumeFromBackground(remainingMilliseconds: Long) {
        isStarted = true
        progressCircular.resumeTimerFromBackground(
            remainingMilliseconds.toFloat(),
            viewModel.sectionsStack.first().time
        )
        lifecycleScope.launch { ResumeFromBackgroundJob(this@FocusFragment).run() }
    }

    fun updateProgressTexts(section: com.meldevia.alldone.model.FocusSection) {
        lifecycleScope.launch { updateProgressTextsOf(section) }
    }

    /**
     * Lists the tasks not yet done, newest first, and shows the focused one.
     */
    suspend fun getAllTasks() {
        val tasks = (mainViewModel.allTasks.firstOrNull() ?: emptyList())
            .filter { it.status != TaskStatus.DONE }
            .sortedWith(LastUpdatedDescending())
        tasksAdapter = DeletedAdapter(tasks).apply { listener = TaskClickListener(this@FocusFragment) }
        PrefsStateCollector(this).run()
        tasksList.adapter = tasksAdapter
        val focusId = userPreferences.currentFocusItemId.firstOrNull()
        tasks.firstOrNull { it.id == focusId }?.let { setDetailsOfTaskToFocus(it) }
    }

    fun setDetailsOfTaskToFocus(task: Task) {
        taskIncluded.visibility = View.VISIBLE
        taskIncluded.findViewById<TextView>(R.id.focus_task_title).text = task.title
        taskIncluded.setOnClickListener { SetDetailsOfTaskNavigation(this, task)() }
        taskIncluded.findViewById<View>(R.id.focus_task_hide).setOnClickListener { HideTaskCardAction(this)() }
        taskIncluded.findViewById<CheckBox>(R.id.focus_task_done).apply {
            isChecked = false
            setOnClickListener {
                isChecked = false
                lifecycleScope.launch { SetTaskDoneCheckJob(this@FocusFragment, task)() }
            }
        }
        startButton.updateLayoutParams<ConstraintLayout.LayoutParams> { bottomToTop = R.id.focus_task_included }
    }

    fun convertSecondsToMmSs(seconds: Long): String =
        String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)

    fun audioStop() {
        ExoPlayerService.stopPlayer(requireActivity().applicationContext)
    }

    fun soundSelectListener(): (String) -> Unit = SoundSelectedHandler(this)

    fun soundDismissListener(): (String) -> Unit = SoundSelectedRestarter(this)

    fun launchNotificationsPermission() {
        notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun addXpPerTask() {
        addXpPerTask(PER_TASK_POINTS, 0)
    }
}
