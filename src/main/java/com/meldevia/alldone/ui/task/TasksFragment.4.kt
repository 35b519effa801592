package com.meldevia.alldone.ui.task

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.ui.login.VerifyDialog
import java.util.Calendar
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class TasksFragment : Fragment(),
    SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    private lateinit var mRecyclerViewTouchActionGuardManager: RecyclerViewTouchActionGuardManager
    private lateinit var mRecyclerViewDragDropManager: RecyclerViewDragDropManager
    private var verifyDialog: AlertDialog? = null
    private var emptyList: CardView? = null
    private var tasksList: RecyclerView? = null

    /**
     * Apply retention reminders for unfinished tasks
     */
    private fun updateRetentionReminders(tasksList: List<TaskGroup>) {

        // Tasks from every group are counted together, so the reminder reflects the total across
        // groups.
        val allActiveTasks = tasksList.flatMap { taskGroup ->
            taskGroup.items
        }
        var incompleteTasksCount = 0
        for (task in allActiveTasks) {
            if (task.startDate != null) {
                // Count dated tasks that fall within the next six days
                var sundayDate = Calendar.getInstance()
                sundayDate.add(Calendar.DAY_OF_YEAR, 6)

                var taskDate: Calendar = Calendar.getInstance()!!
                taskDate.time = task.startDate!!

                // Dated tasks are counted whatever their status, including any with a start date
                // in the past, as long as the date is no later than six days from now.
                if (!taskDate.time.after(sundayDate.time)) {
                    incompleteTasksCount += 1
                }
            } else {
                // If task is not done or has incomplete check boxes, mark them as incomplete
                if (task.status != TaskStatus.DONE) {
                    if (task.task != null && task.task!!.length > 0) {
                        var checklistTicks = getTicksFromString(task.task!!)
                        checklistTicks = checklistTicks.filter { it.stringNode != null }
                            .toMutableList()

                        // Check if all check points are completed. If not, add tasks to incomplete tasks count.
                        var checkStatus =
                            checklistTicks.filter { it.stringNode!!.isNumber == false && !it.stringNode!!.isBullet }
                        // An undated task counts as incomplete unless it has at least one plain
                        // check item (not numbered, not a bullet) and every such item is checked.
                        // Text made only of bullets or numbered lines therefore always counts.
                        if (!(checkStatus.isNotEmpty() && checkStatus.all { it.stringNode!!.checked })) {
                            incompleteTasksCount += 1
                        }
                    } else {
                        // An unfinished task with null or empty text always counts.
                        incompleteTasksCount += 1
                    }
                }
            }
        }

        // Set check up reminder for begining of the week
        val nextMonday = Calendar.getInstance()
        val dayOfWeek = nextMonday.get(Calendar.DAY_OF_WEEK)

        // On a Monday the date is left unchanged, so the target is today at 10:00 rather than next
        // week.
        if (dayOfWeek != Calendar.MONDAY) {
            // Calendar numbers Sunday as 1 through Saturday as 7, with Monday as 2. The +7 keeps
            // the result non-negative. Wednesday (4) gives (2+7-4)%7 = 5 days ahead, and Sunday
            // (1) gives 8%7 = 1.
            val daysToAdd = (Calendar.MONDAY + 7 - dayOfWeek) % 7
            nextMonday.add(Calendar.DAY_OF_YEAR, daysToAdd)
        }

        // Clock fields are zeroed to exactly 10:00:00.000 so the date matches the hour and minute
        // given to the reminder.
        nextMonday.set(Calendar.HOUR_OF_DAY, 10)
        nextMonday.set(Calendar.MINUTE, 0)
        nextMonday.set(Calendar.SECOND, 0)
        nextMonday.set(Calendar.MILLISECOND, 0)

        // When the target time has already passed, both retention reminders are cleared and no new
        // one is scheduled.
        if (tasksViewModel.checkIfTimePassed(nextMonday.time)) {
            lifecycleScope.launch {
                alarmManager.removeReminder(
                    id = -2
                )

                alarmManager.removeReminder(
                    id = -3
                )
            }
            return
        }

        if (incompleteTasksCount > 0) {
            val reminderTitle = getString(R.string.retention_with_tasks)
            val reminderBody = getString(R.string.retention_with_tasks_body)

            // The count is passed as a string, so the resource's placeholder must accept a string.
            val formattedBody = String.format(reminderBody, incompleteTasksCount.toString())

            // Remove any previously set reminders
            lifecycleScope.launch {
                alarmManager.removeReminder(
                    -3
                )

                // Ids -2 and -3 are swapped as a pair. Each branch removes the other id before
                // adding its own, so this method leaves at most one retention reminder set.
                var reminder = AlarmNotification(
                    id = -2,
                    hour = 10,
                    minute = 0,
                    date = emptyList(),
                    message = "",
                    day = "",
                    subject = reminderTitle,
                    description = formattedBody,
                    nextRunDate = nextMonday.time
                )

                alarmManager.addReminder(reminder)
            }
        } else {
            // Add retention reminder, if there are no tasks
            val reminderTitle = getString(R.string.retention_no_tasks)
            val reminderBody = getString(R.string.retention_no_tasks_body)

            // Remove any previously set reminders
            lifecycleScope.launch {
                alarmManager.removeReminder(
                    -2
                )

                var reminder = AlarmNotification(
                    id = -3,
                    hour = 10,
                    minute = 0,
                    date = emptyList(),
                    message = "",
                    day = "",
                    subject = reminderTitle,
                    description = reminderBody,
                    nextRunDate = nextMonday.time
                )

                alarmManager.addReminder(reminder)
            }
        }
    }

    private fun configureDragDropList(savedInstanceState: Bundle?) {
        // Setup the expand, touch guard and drag actions on the list
        mRecyclerViewExpandableItemManager =
            RecyclerViewExpandableItemManager(savedInstanceState?.getParcelable("RecyclerViewExpandableItemManager"))
        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(this)
        mRecyclerViewExpandableItemManager.setOnGroupCollapseListener(this)

        mRecyclerViewTouchActionGuardManager = RecyclerViewTouchActionGuardManager()
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true)
        mRecyclerViewTouchActionGuardManager.setEnabled(true)

        mRecyclerViewDragDropManager = RecyclerViewDragDropManager()
        mRecyclerViewDragDropManager.setInitiateOnMove(true)
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(250)
        mRecyclerViewDragDropManager.setDraggingItemAlpha(0.9f)
        mRecyclerViewDragDropManager.setDraggingItemScale(1.06f)
        mRecyclerViewDragDropManager.setDraggingItemRotation(6.0f)
    }

    private fun verifyEmailLogic() {
        lifecycleScope.launch {
            val userEmail = userPreferences.userEmail.firstOrNull()
            val userTemp = userPreferences.userTemp.firstOrNull()

            // The dialog is shown only for a signed-in, unverified user whose stored email and
            // temp value are both non-empty.
            if (firebaseAuth.currentUser != null && !firebaseAuth.currentUser!!.isEmailVerified && userEmail != null && userTemp != null && userEmail.length > 0 && userTemp.length > 0) {
                // Any earlier dialog is dismissed first so repeated calls do not stack dialogs.
                verifyDialog?.dismiss()
                verifyDialog =
                    VerifyDialog(
                        requireContext()
                    ) {
                        // The current user is checked again at click time, since it may have
                        // changed while the dialog was open.
                        if (firebaseAuth.currentUser != null) {
                            var profileManager =
                                ProfileManager(
                                    context = requireContext(),
                                    isShow = true
                                )

                            profileManager.profileDialog.show()
                        }
                    }.showAlertDialog()

                // Show verify account dialog
                verifyDialog?.show()
            }
        }
    }
}
