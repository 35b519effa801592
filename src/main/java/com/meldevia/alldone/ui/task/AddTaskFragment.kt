package com.meldevia.alldone.ui.task

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkControl
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.views.SelectionEditText
import com.meldevia.alldone.util.AlarmHelper
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import java.io.File
import java.util.Date
import java.util.HashMap
import kotlin.Pair

class AddTaskFragment : BottomSheetDialogFragment() {
    private lateinit var args: AddTaskFragmentArgs

    var skippedFirstUpdate: Boolean = false
    private lateinit var remindersAdapter: SimpleOptionsAdapter
    lateinit var spinner: Spinner
    private lateinit var checkRecyclerView: RecyclerView
    lateinit var checkBoxAdapter: CheckboxAdapter
    lateinit var descriptionEditText: SelectionEditText
    lateinit var taskTitleEditText: AppCompatEditText
    var createdTaskId:Int? = null
    var isLoaded = false

    lateinit var separationLine: View
    private lateinit var reminderRecyclerView: RecyclerView
    private lateinit var taskStatusIcon: ImageView
    private lateinit var taskStatus: TextView
    private lateinit var taskPriorityIcon: ImageView
    private lateinit var taskPriority: TextView
    private lateinit var timePassedCard: CardView
    private lateinit var collabLayout: LinearLayout
    private lateinit var  collab1: ShapeableImageView
    private lateinit var  collab2: ShapeableImageView
    private lateinit var collab3: ShapeableImageView
    private lateinit var spinnerClick: FrameLayout
    private lateinit var saveButton: AppCompatTextView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var arrow: AppCompatImageView
    private lateinit var tooltipFrame: FrameLayout
    private lateinit var tooltipCheckBox: ImageView
    private lateinit var tooltipStatus: ImageView
    private lateinit var tooltipReminder: ImageView
    private lateinit var tooltipColor: ImageView
    private lateinit var tooltipPriority: ImageView
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var scrollView: NestedScrollView
    private lateinit var container: CoordinatorLayout


    private lateinit var notificationsPermission: ActivityResultLauncher<String>

    var shouldUpdate = false
    private var isTaskInserted = false

    /**
     * requireContext throws if the fragment is not attached, so the first access must happen while
     * attached.
     */
    val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    //repository for tasks
    private val repository: TaskRepository by lazy {
        TaskRepository()
    }
    val addTaskViewModel : TasksViewModel by lazy { TasksViewModel() }
    lateinit var mainViewModel : MainViewModel
    /**
     * The first access needs an attached activity, as requireActivity throws otherwise.
     */
    val alarmManager: AlarmHelper by lazy { AlarmHelper(requireActivity()) }

    private val networkControl by lazy {
        NetworkControl(requireContext())
    }

    private val firebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }

    lateinit var sync : SyncRepository

    var skipUpdateAnotherIsComing = false

    var taskIdFromServer: Int? = null

    var selectedPriority: TaskPriority? = null
    var selectedStatus: TaskStatus? = null
    var selectedBackground: BgColor = BgColor.WHITE
    var selectedCollaborations: String? = null
    private var selectedDaysWeek: List<Int>? = null
    var selectedStartDate: Date? = null
    var selectedDuration: Pair<Int, Int>? = null
    var selectedRepeat: String? = null
    var selectedGroup: String? = null
    //placeHolders for safe args
    private var argsSelectedTaskPriority: String? = null
    private var argsSelectedTaskStatus: String? = null
    private var argsSelectedTaskPersonalGroup: Int? = null
    private var argsSelectedBackground: String? = null
    private var argsSelectedRepeatString: String? = null
    private var argsSelectedTaskDate: String? = null
    private var argsSelectedReminderString: String? = null
    private var argsTemplateTitle: String? = null
    private var argsTemplateBody: String? = null

    /**
     * Initial capacity 6; the map grows if more entries are added.
     */
    private var remindersAdapterMap: HashMap<Int, ReminderOptionItem> = HashMap(6)

    private lateinit var premiumRepository: MakePurchaseViewModel
    private var pointsGiven = false
    private var isPurchased = false
    private var isAmPm = false
    private var isIdAvailable = false
    private var isSkipDelete = false
    private var alreadySaved = false


    /**
     * The file name is fixed on first access. If createdTaskId is still null then, the name starts
     * with "null" and keeps it even after the id is set.
     */
    private val collabImageFile1 by lazy {
        File(requireActivity().filesDir, "${createdTaskId}_collab1.jpg")
    }

    private val collabImageFile2 by lazy {
        File(requireActivity().filesDir, "${createdTaskId}_collab2.jpg")
    }

    private val collabImageFile3 by lazy {
        File(requireActivity().filesDir, "${createdTaskId}_collab3.jpg")
    }

    /**
     * Coming back to this destination clears isSkipDelete, so a skip set before leaving does not
     * carry over.
     */
    private val listener = NavController.OnDestinationChangedListener { controller, destination, arguments ->
        if (destination.id == R.id.addTaskFragment) {
            isSkipDelete = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is created, and onCreate runs before
        // onCreateDialog.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       premiumRepository = MakePurchaseViewModel()
        premiumRepository.initPurchase(requireActivity())
        // Both flags are filled asynchronously and stay false until this coroutine finishes, so
        // early reads see the defaults.
        lifecycleScope.launch {
            isPurchased = premiumRepository.isOwnedProduct()
            // An empty preference flow counts as not using AM/PM.
            isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
        }
        setHasOptionsMenu(true)
        return  inflater.inflate(R.layout.add_task_fragment, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =  super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Set some additional behaviors if needed
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            // This looks up Material's own bottom sheet container. If it is not found, the sheet
            // keeps its default behaviour.
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { bottomSheetLayout ->
                val behavior = BottomSheetBehavior.from(bottomSheetLayout)
                // Dragging is off, so the sheet cannot be swiped away or collapsed while editing.
                behavior.isDraggable = false // Disable dragging
                // The sheet opens fully expanded rather than at its peek height.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED // Set initial state
            }
        }

        dialog.window?.setWindowAnimations(-1)
        return dialog
    }


    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Get the current time in milliseconds (Unix timestamp)
            val currentTime = System.currentTimeMillis()
            // A missing timestamp is read as 0, so the difference is always over the limit and a
            // token refresh is forced.
            val lastTokenTime = userPreferences.getTokenTimeStamp().firstOrNull() ?: 0L
            // If the device clock is behind the stored timestamp, this is negative and no refresh
            // happens.
            val timeDifference = currentTime - lastTokenTime

            // Check if the time difference is greater than 30 minutes
            if (timeDifference > (30 * 60 * 1000)) {
                val user = firebaseAuth.currentUser
                // Passing true forces a fresh token from Firebase instead of a cached one. With no
                // signed-in user, nothing happens.
                user?.getIdToken(true)?.addOnCompleteListener { task ->
                    lifecycleScope.launch {
                        // This runs on completion whether or not the refresh succeeded.
                        refreshAfterToken(this@AddTaskFragment)
                    }
                    // The token is handed to NetworkManager only on success with a non-null token.
                    // Otherwise the previous token stays in place.
                    if (task.isSuccessful) {
                        val idToken = task.result?.token
                        if (idToken != null) {
                            NetworkManager.setToken(idToken)
                        }
                    }
                }
            }
        }
    }

}
