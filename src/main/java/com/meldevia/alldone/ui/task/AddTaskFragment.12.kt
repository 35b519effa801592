package com.meldevia.alldone.ui.task

import android.Manifest
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.util.LastOpenedItemHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Excerpt of AddTaskFragment: this part handles hiding the soft keyboard, deleting the
// task being created together with its reminder, and requesting notification permission.
// Members used here but declared in other parts:
//   val userPreferences: UserPreferencesRepository
//   val alarmManager: AlarmHelper
//   fun showReminderBottomSheet()
//   fun updateTaskLocally()
// The listener below is assigned in the initializer held by another part.
class AddTaskFragment : BottomSheetDialogFragment() {

    var createdTaskId : Int? = null
    private var isSkipDelete = false

lateinit var    mainViewModel: MainViewModel
    private lateinit var    notificationsPermission: ActivityResultLauncher<String>
    private val    listener: NavController.OnDestinationChangedListener

    /**
     * Hides the Soft Keyboard!
     * */
    private fun hideSoftKeyboard() {
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
    }

    /**
     * Discards the Task being created, unless [isSkipDelete] is set
     * (then only the flag is reset). Logic:
     *     - Pass existing [createdTaskId]!
     *     - Add the Task working on as a "Deleted Task" for Cloud Deletion
     *     - Delete the Task from the local Database
     *     - Clear the last opened item
     *     - Remove any registered reminder via [AlarmHelper.removeReminder]
     *     - User feedback
     * */
    private fun deleteTask() {
        // The skip flag works once: it is reset here, so the next call discards the task again.
        if (isSkipDelete) {
            isSkipDelete = false
            return
        }

        lifecycleScope.launch {
            // A null createdTaskId falls back to -1. Only a task that is found is queued in the
            // deleted list for cloud deletion.
            mainViewModel.getTaskFast(createdTaskId ?: -1).let {
                it?.let { it1 -> userPreferences.addUserTasksDeleted(listOf(it1)) }
            }
        }

        createdTaskId?.let {
            mainViewModel.deleteTaskLocally(taskId = it)
        }
        // This is cleared even when createdTaskId is null.
        LastOpenedItemHelper.setLastItemId(null)

        // The removal runs in GlobalScope, so it is not cancelled with the fragment's
        // lifecycleScope when the sheet closes.
        GlobalScope.launch(Dispatchers.IO) {
            createdTaskId?.let { alarmManager.removeReminder(it) }
        }

        // The application context is used so the toast can outlive the sheet.
        Toast.makeText(requireActivity().applicationContext, getString(R.string.empty_card_discard), Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // The NavController outlives this view. Removing the listener stops it being called after
        // the view is gone.
        findNavController().removeOnDestinationChangedListener(listener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // This runs before super.onDestroy() while the fragment is still attached;
        // requireActivity() throws once it is detached.
        val activity = requireActivity() as AppCompatActivity
        activity.setSupportActionBar(null)
        super.onDestroy()
    }

    /**
     * Creates an [ActivityResultLauncher] to handle
     * requests for permissions.
     * */
    private fun setupNotificationsPermissions() {
        // Registration has to happen before the fragment reaches STARTED; registering later
        // throws.
        notificationsPermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    // The task is saved before the reminder sheet opens.
                    updateTaskLocally()
                    showReminderBottomSheet()
                } else {
                    // Explain to the user that the feature is unavailable because the
                    // features requires a permission that the user has denied. At the
                    // same time, respect the user's decision. Don't link to system
                    // settings in an effort to convince the user to change their
                    // decision.
                    Toast.makeText(requireActivity(), getString(R.string.permission_notifications_tasks), Toast.LENGTH_LONG).show()
                }
            }
    }

    /**
     * Handles launching the [ActivityResultLauncher] that handles
     * requests for permissions.
     * */
    private fun launchNotificationsPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Directly ask for the permission
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

}
