/*
 * Holds the screen state for a task list: it reads tasks and sort preferences from repositories,
 * splits them into titled groups by one of four sort modes, and sends each grouping through a
 * buffered channel that the UI collects as a flow. The task edit methods write to the task
 * repository from viewModelScope. Manual card order lives in a stored map from child id to (group
 * index, position). addNewItemPosition, updateItemPosition and addNewPositionBelowItem shift that
 * map, and updateListPositionsInBackground rebuilds it from the adapter's data. Further methods
 * sync with the server, create invite links and manage collaborator ids.
 */
package com.meldevia.alldone

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.service.GetAllTasksWorker
import com.meldevia.alldone.ui.gamification.PER_INVITE_POINTS
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import kotlin.jvm.internal.Ref

//todo: possible alternative is to use enum
const val SORT_PERSONAL = 0

/**
 * Sort mode values are stored through setUserSort. In each mode the group index used in the order
 * map is the position of the group in the list built by the matching sortBy* function.
 */
const val SORT_DATE = 1

const val SORT_PRIORITY = 2

const val SORT_STATUS = 3


/**
 * These values match the literal keys used to look up translated group titles in the sortBy*
 * functions.
 */
const val GROUP_STATUS_TODO = "todo"

const val GROUP_STATUS_IN_PROGRESS = "in_progress"

const val GROUP_STATUS_DONE = "done"


const val GROUP_PERSONAL = "personal"

const val GROUP_WORK = "work"

const val GROUP_STUDY = "study"

const val GROUP_GROCERIES = "groceries"


const val GROUP_PRIORITY_CRITICAL = "critical"

const val GROUP_PRIORITY_HIGH = "high"

const val GROUP_PRIORITY_MEDIUM = "medium"

const val GROUP_PRIORITY_LOW = "low"

const val GROUP_UNDEFINED = "undefined"


const val GROUP_DATE_TODAY = "today"

const val GROUP_DATE_TOMORROW = "tomorrow"

const val GROUP_DATE_NEXT_WEEK = "next_week"

const val GROUP_DATE_UPCOMING = "upcoming"


/**
 * The translated map gives group titles by key, and a missing key gives an empty title. Most
 * mutators launch in viewModelScope and return the Job without waiting for the write.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    val userPreferencesRepository: UserPreferencesRepository,
    private val taskRepository: TaskRepository,
    private val translated: HashMap<String, String>
) : ViewModel() {
    /**
     * Created on first use, so nothing is built until a server call is made.
     */
    internal val sync: SyncRepository by lazy { SyncRepositoryFactory() }
    internal val firebaseAuth: FirebaseAuth by lazy { FirebaseAuthProvider() }

    /**
     * A buffered channel lets getAllTasks send without waiting for a collector. Because
     * allTasksFlow uses receiveAsFlow, each grouping goes to only one collector.
     */
    private val allTasksChannel = Channel<List<TaskGroup>>(Channel.BUFFERED)
    val allTasks: Flow<List<Task>> = taskRepository.allTasks
    /**
     * Lazy access to the stored sort mode. Every placement method reads its first value again on
     * each call.
     */
    val sortingMode: Flow<Int> by lazy { userPreferencesRepository.userSort }
    /**
     * Maps child task id to a pair of (group index, position within group).
     */
    val sortingSet: Flow<HashMap<Int, Pair<Int, Int>>> by lazy { userPreferencesRepository.userSortOrder }

    val allTasksFlow: Flow<List<TaskGroup>> = allTasksChannel.receiveAsFlow()
    /**
     * These flows read shared BusManager channels through receiveAsFlow, so each event reaches
     * only one collector across every holder of these flows.
     */
    val eventsFlow: Flow<List<Task>> = BusManager.updateTasksChannel.receiveAsFlow()
    val bottomBarVisibilityFlow = BusManager.bottomBarChannel.receiveAsFlow()
    val bottomBarSelectionFlow = BusManager.bottomBarSelectChannel.receiveAsFlow()
    val timePassedFlow = BusManager.timePassedSelectChannel.receiveAsFlow()

    fun getTasksCount(fromDate: Date, toDate: Date): Flow<Int> {
        return taskRepository.getTasksCount(fromDate, toDate)
    }

    /**
     * Takes one snapshot of the sort mode (0 if there is none) and of the task list, groups the
     * tasks, and sends the result to allTasksFlow. A null or empty filter keeps every task.
     */
    fun getAllTasks(filter: String? = null) = viewModelScope.launch {
        allTasksChannel.send(getTasksSortedByType(
            sortingMode.firstOrNull() ?: 0,
            allTasks.firstOrNull().orEmpty().filterNotNull(),
            filter
        ))
    }

    /**
     * If the local database has tasks, the refresh goes to GetAllTasksWorker with no constraints
     * or input. If it has none, the server tasks for the signed-in user are copied in directly and
     * the list is regrouped.
     */
    fun syncTasksFromServer(context: Context) = viewModelScope.launch {
        try {
            val localTasks = taskRepository.allTasks.firstOrNull().orEmpty().filterNotNull()
            if (localTasks.isNotEmpty()) {
                val constraints: Constraints = Constraints.Builder().build()
                val inputData: Data = Data.Builder().build()
                val oneTimeWorkRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<GetAllTasksWorker>()
                    .setConstraints(constraints)
                    .setInputData(inputData)
                    .build()
                WorkManager.getInstance(context)
                    .beginWith(oneTimeWorkRequest)
                    .enqueue()
            } else {
                // With no signed-in user the coroutine ends quietly and nothing is fetched.
                val serverTasks = sync.getTasks(firebaseAuth.currentUser?.uid ?: return@launch)
                for (task in serverTasks.orEmpty()) {
                    taskRepository.insertOrReplace(task)
                }
                getAllTasks()
            }
        } catch (err: Exception) {
            // Any failure, including from the worker enqueue or database inserts, is only logged.
            // Tasks inserted before the failure stay in the database.
            Timber.e("ERROR GET TASKS ${err.message}")
        }
    }

    fun getTask(id: Int): Flow<Task?> {
        return taskRepository.getTask(id)
    }

    /**
     * Suspends only until the first emission of the task flow, so the caller gets a single value
     * instead of a stream.
     */
    suspend fun getTaskFast(id: Int): Task? {
        return taskRepository.getTask(id).firstOrNull()
    }

    suspend fun insertOrReplace(task: Task?): Long? {
        return taskRepository.insertOrReplace(task)
    }

    /**
     * Builds a Task from form fields. The id is 0 when taskId is null. Location, media and
     * lastUpdated fields are always null here.
     */
    suspend fun insertOrReplace(
        taskId: Int? = null,
        name: String?,
        description: String?,
        groups: String?,
        bgColor: BgColor?,
        taskStatus: TaskStatus?,
        taskPriority: TaskPriority?,
        collaboratorIds: String? = null,
        date: Date? = null,
        repeat: String? = null,
        duration: Int? = null
    ): Long? {
        // The repository's result is returned unchanged to the caller.
        return taskRepository.insertOrReplace(
            Task(
                id = taskId ?: 0,
                userId = firebaseAuth.currentUser?.uid ?: "",
                title = name,
                task = description,
                repeat = repeat,
                startDate = date,
                status = taskStatus,
                groups = groups,
                priority = taskPriority,
                bgColor = bgColor,
                latitude = null,
                longitude = null,
                distance = null,
                imageUrl = null,
                voiceUrl = null,
                duration = duration,
                lastUpdated = null,
                collaboratorId = collaboratorIds,
            )
        )
    }

    /**
     * Removes the task row and its entry in the manual order map. The second step runs as its own
     * launched job.
     */
    fun deleteTaskLocally(id: Int) = viewModelScope.launch {
        taskRepository.deleteTask(id)
        removeTaskFromOrder(id)
    }

    /**
     * Asks the server to delete the given ids for the signed-in user and waits for the first
     * emission only. Local rows and the order map are not touched here.
     */
    fun deleteAllTasks(ids: List<Int>) {
        viewModelScope.launch {
            try {
                sync.deleteAllTasks(firebaseAuth.currentUser?.uid ?: return@launch, ids)
                    .firstOrNull()
            } catch (err: Exception) {
                Timber.e(err.message)
            }
        }
    }

    /**
     * Each status and priority setter also stamps lastUpdated with the current time.
     */
    fun setTaskStatusDone(id: Int) = viewModelScope.launch {
        taskRepository.setTaskStatusDone(id, lastUpdated = Date())
    }

    fun setTaskStatusInProgress(id: Int) = viewModelScope.launch {
        taskRepository.setTaskStatusInProgress(id, lastUpdated = Date())
    }

    fun setStatusTodo(id: Int) = viewModelScope.launch {
        taskRepository.setTaskStatusTodo(id, lastUpdated = Date())
    }

    fun setStatusNone(id: Int) = viewModelScope.launch {
        taskRepository.setTaskStatusNone(id, lastUpdated = Date())
    }

    fun setTaskPriorityCritical(id: Int) = viewModelScope.launch {
        taskRepository.setTaskPriorityCritical(id, lastUpdated = Date())
    }

    fun setTaskPriorityHigh(id: Int) = viewModelScope.launch {
        taskRepository.setTaskPriorityHigh(id, lastUpdated = Date())
    }

    fun setTaskPriorityMedium(id: Int) = viewModelScope.launch {
        taskRepository.setTaskPriorityMedium(id, lastUpdated = Date())
    }

    fun setTaskPriorityLow(id: Int) = viewModelScope.launch {
        taskRepository.setTaskPriorityLow(id, lastUpdated = Date())
    }

    fun setTaskPriorityNone(id: Int) = viewModelScope.launch {
        taskRepository.setTaskPriorityNone(id, lastUpdated = Date())
    }

    fun setTaskGroup(id: Int, group: String?) = viewModelScope.launch {
        taskRepository.setTaskGroup(id, group, lastUpdated = Date())
    }

    fun setTaskDate(id: Int, date: Date? = null) = viewModelScope.launch {
        taskRepository.setTaskDate(id, date, lastUpdated = Date())
    }

    private fun setTaskCollaboration(id: Int, collaboratorId: String?) = viewModelScope.launch {
        taskRepository.setTaskCollaboration(id, collaboratorId, lastUpdated = Date())
    }

    fun updateTask(task: Task) = viewModelScope.launch {
        taskRepository.updateTask(task)
    }

    /**
     * Runs in GlobalScope on IO, so the rewrite of the order map is not cancelled when the
     * ViewModel is cleared.
     */
    fun updateListPositions(provider: ExpandableDataProvider) {
        GlobalScope.launch(Dispatchers.IO) {
            updateListPositionsInBackground(provider, this@MainViewModel)
        }
    }

    /**
     * Gives a new card position 0 in the group it belongs to under the current sort mode, and
     * pushes every card already in that group down by one.
     */
    fun addNewItemPosition(
        groupPosition: Int,
        childId: Int,
        date: Date?,
        priority: TaskPriority?,
        status: TaskStatus?
    ) = viewModelScope.launch(Dispatchers.IO) {

        // sorting modes: 0 personal, 1 date, 2 priority, 3 workflow
        val groupId = when (sortingMode.firstOrNull()) {
            // Personal mode has no derived group, so the caller's group index is used as given.
            SORT_PERSONAL -> {
                groupPosition
            }
            SORT_DATE -> {
                // Date buckets: before tomorrow's midnight is 0, including past dates; tomorrow is
                // 1; the day after tomorrow up to eight days out is 2; later is 3; no date is 4.
                // Example: now is Monday 15:00 and the date is Wednesday 10:00. Bounds are Tue
                // 00:00, Wed 00:00 and next Tue 00:00, so the date is not before Wed 00:00 but is
                // before next Tue, giving 2.
                val fixedDate = Calendar.getInstance()
                if (date == null) {
                    4
                } else {
                    val today = Date()
                    val calendarTomorrow = Calendar.getInstance()
                    calendarTomorrow.time = today
                    // Calendar is lenient by default, so day-of-year overflow rolls into the next
                    // year (Dec 31 + 1 gives Jan 1).
                    calendarTomorrow.set(
                        Calendar.DAY_OF_YEAR,
                        calendarTomorrow.get(Calendar.DAY_OF_YEAR) + 1
                    )
                    // Clearing the time makes each bound a midnight, so the buckets are calendar
                    // days and not 24-hour spans from now.
                    resetTime(calendarTomorrow)

                    // day after tomorrow
                    val calendarDayAfterTomorrow = Calendar.getInstance()
                    calendarDayAfterTomorrow.time = today
                    calendarDayAfterTomorrow.set(
                        Calendar.DAY_OF_YEAR,
                        calendarDayAfterTomorrow.get(Calendar.DAY_OF_YEAR) + 2
                    )
                    resetTime(calendarDayAfterTomorrow)

                    // eight days from today
                    val calendarLastThisWeek = Calendar.getInstance()
                    calendarLastThisWeek.time = today
                    calendarLastThisWeek.set(
                        Calendar.DAY_OF_YEAR,
                        calendarLastThisWeek.get(Calendar.DAY_OF_YEAR) + 8
                    )
                    resetTime(calendarLastThisWeek)

                    fixedDate.time = date

                    when {
                        date.before(calendarTomorrow.time) -> 0
                        date.before(calendarDayAfterTomorrow.time)
                                && !date.before(calendarTomorrow.time) -> 1
                        date.before(calendarLastThisWeek.time)
                                && !date.before(calendarDayAfterTomorrow.time) -> 2
                        !date.before(calendarLastThisWeek.time) -> 3
                        else -> 4
                    }
                }
            }
            SORT_PRIORITY -> {
                // Indices follow the group order in sortByPriority, with tasks that have no
                // priority last at 4.
                when (priority) {
                    TaskPriority.CRITICAL -> 0
                    TaskPriority.HIGH -> 1
                    TaskPriority.MEDIUM -> 2
                    TaskPriority.LOW -> 3
                    else -> 4
                }
            }
            SORT_STATUS -> {
                when (status) {
                    TaskStatus.IN_PROGRESS -> 0
                    TaskStatus.TODO -> 1
                    TaskStatus.DONE -> 2
                    else -> 3
                }
            }
            else -> groupPosition
        }
        // Example: group 2 holds A at 0 and B at 1. Adding C gives A at 1, B at 2 and C at 0.
        val set = userPreferencesRepository.userSortOrder.firstOrNull() ?: hashMapOf()
        set.toList().filter { it.second.first == groupId }.forEach {
            set[it.first] = Pair(it.second.first, it.second.second + 1)
        }
        set[childId] = Pair(groupId, 0)
        userPreferencesRepository.setUserSortOrder(set)
    }


    /**
     * Works out the group the edited task now belongs to, with the same rules as
     * addNewItemPosition. Only if that group differs from the stored one is the card moved to the
     * top of the new group.
     */
    suspend fun updateItemPosition(
        groupPosition: Int,
        childId: Int,
        date: Date?,
        priority: TaskPriority?,
        status: TaskStatus?
    ) = viewModelScope.launch(Dispatchers.IO) {
        // sorting modes: 0 personal, 1 date, 2 priority, 3 workflow
        val updatedGroup = when (sortingMode.firstOrNull()) {
            SORT_PERSONAL -> {
                groupPosition
            }
            SORT_DATE -> {
                val fixedDate = Calendar.getInstance()
                if (date == null) {
                    4
                } else {
                    val today = Date()
                    val calendarTomorrow = Calendar.getInstance()
                    calendarTomorrow.time = today
                    calendarTomorrow.set(
                        Calendar.DAY_OF_YEAR,
                        calendarTomorrow.get(Calendar.DAY_OF_YEAR) + 1
                    )
                    resetTime(calendarTomorrow)

                    // day after tomorrow
                    val calendarDayAfterTomorrow = Calendar.getInstance()
                    calendarDayAfterTomorrow.time = today
                    calendarDayAfterTomorrow.set(
                        Calendar.DAY_OF_YEAR,
                        calendarDayAfterTomorrow.get(Calendar.DAY_OF_YEAR) + 2
                    )
                    resetTime(calendarDayAfterTomorrow)

                    // eight days from today
                    val calendarLastThisWeek = Calendar.getInstance()
                    calendarLastThisWeek.time = today
                    calendarLastThisWeek.set(
                        Calendar.DAY_OF_YEAR,
                        calendarLastThisWeek.get(Calendar.DAY_OF_YEAR) + 8
                    )
                    resetTime(calendarLastThisWeek)

                    fixedDate.time = date

                    when {
                        date.before(calendarTomorrow.time) -> 0
                        date.before(calendarDayAfterTomorrow.time)
                                && !date.before(calendarTomorrow.time) -> 1
                        date.before(calendarLastThisWeek.time)
                                && !date.before(calendarDayAfterTomorrow.time) -> 2
                        !date.before(calendarLastThisWeek.time) -> 3
                        else -> 4
                    }
                }
            }
            SORT_PRIORITY -> {
                when (priority) {
                    TaskPriority.CRITICAL -> 0
                    TaskPriority.HIGH -> 1
                    TaskPriority.MEDIUM -> 2
                    TaskPriority.LOW -> 3
                    else -> 4
                }
            }
            SORT_STATUS -> {
                when (status) {
                    TaskStatus.IN_PROGRESS -> 0
                    TaskStatus.TODO -> 1
                    TaskStatus.DONE -> 2
                    else -> 3
                }
            }
            else -> groupPosition
        }
        val set = userPreferencesRepository.userSortOrder.firstOrNull() ?: hashMapOf()
        // A task with no entry in the order map is left alone. Map keys are unique, so at most one
        // entry matches.
        val sortedSet = set.toList().lastOrNull() { it.first == childId } ?: return@launch
        // if visible group is changed after editing, move task card into corresponding group
        if (updatedGroup != sortedSet.second.first) {
            // shift the target group down to free the top position
            set.toList().filter { it.second.first == updatedGroup }.forEach {
                // Example: the task sits at (1,1) with Z at (1,2) and moves to group 3, which
                // holds W at (3,0). W becomes (3,1), the task becomes (3,0), and Z closes the gap
                // to (1,1).
                set[it.first] = Pair(it.second.first, it.second.second + 1)
            }
            // update
            set[sortedSet.first] = Pair(updatedGroup, 0)
            // refresh old positions
            set.toList().filter { it.second.first == sortedSet.second.first }.forEach {
                // The snapshot is taken after the task was re-keyed to its new group, so the moved
                // task is not shifted here.
                if (it.second.second > sortedSet.second.second) set[it.first] =
                    Pair(it.second.first, it.second.second - 1)
            }
            userPreferencesRepository.setUserSortOrder(set)
        }
    }

    /**
     * Inserts childId at childPosition in groupPosition, pushing entries at or after that position
     * down one. Example: positions 0,1,2 with insert at 1 become 0, new 1, 2, 3.
     */
    fun addNewPositionBelowItem(
        childId: Int,
        groupPosition: Int,
        childPosition: Int
    ) = viewModelScope.launch(Dispatchers.IO) {

        val set = userPreferencesRepository.userSortOrder.firstOrNull() ?: hashMapOf()
        set.toList().filter { it.second.first == groupPosition }.forEach {
            if (it.second.second >= childPosition) {
                set[it.first] = Pair(it.second.first, it.second.second + 1)
            }
        }
        set[childId] = Pair(groupPosition, childPosition)

        userPreferencesRepository.setUserSortOrder(set)
    }

    /**
     * Only the entry is dropped. Other cards keep their stored positions, so the group can be left
     * with a gap in its numbering.
     */
    private fun removeTaskFromOrder(taskId: Int) = viewModelScope.launch(Dispatchers.IO) {
        val set = userPreferencesRepository.userSortOrder.firstOrNull() ?: hashMapOf()
        set.remove(taskId)
        userPreferencesRepository.setUserSortOrder(set)
    }

    /**
     * Group indexes are stored as strings in a set of expanded groups. Storage is written only
     * when the requested state differs from the saved one.
     */
    fun setGroupSavedState(
        group: Int,
        expand: Boolean
    ) = viewModelScope.launch(Dispatchers.IO) {
        val currentSet = userPreferencesRepository.expandableStates.firstOrNull()?.toMutableList() ?: mutableListOf()
        if (currentSet.contains(group.toString())) {
            if (!expand) {
                currentSet.remove(group.toString())
                userPreferencesRepository.setExpandableStates(currentSet.toSet())
            }
        } else {
            if (expand) {
                currentSet.add(group.toString())
                userPreferencesRepository.setExpandableStates(currentSet.toSet())
            }
        }
    }

    suspend fun getExpandedSavedState(): Set<String>? {
        return userPreferencesRepository.expandableStates.firstOrNull()
    }

    /**
     * Starts a status count update on IO without waiting for it, then returns the grouping at
     * once. An unknown sorting type gives an empty list.
     */
    fun getTasksSortedByType(sortingType: Int, tasks: List<Task>, filter: String? = null): List<TaskGroup> {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                TaskStatusCountUpdater(this@MainViewModel, tasks).update()
            }
        }
        return when (sortingType) {
            SORT_PERSONAL -> sortByPersonal(tasks, filter)
            SORT_DATE -> sortByDate(tasks, filter)
            SORT_PRIORITY -> sortByPriority(tasks, filter)
            SORT_STATUS -> sortByWorkflow(tasks, filter)
            else -> emptyList()
        }
    }

    /**
     * The group order here defines the status indices used in the order map.
     */
    private fun sortByWorkflow(tasks: List<Task>, filter: String? = null): List<TaskGroup> {
        return listOf(
            TaskGroup(
                translated["in_progress"] ?: "",
                items = tasks.filter { it.status == TaskStatus.IN_PROGRESS }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["todo"] ?: "",
                items = tasks.filter { it.status == TaskStatus.TODO }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["done"] ?: "",
                items = tasks.filter { it.status == TaskStatus.DONE }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["undefined"] ?: "",
                items = tasks.filter { it.status == null }
                    .filter { findString(filter, it) }
            )
        )
    }

    /**
     * The group order here defines the priority indices used in the order map.
     */
    private fun sortByPriority(tasks: List<Task>, filter: String? = null): List<TaskGroup> {
        return listOf(
            TaskGroup(
                translated["critical"] ?: "",
                items = tasks.filter { it.priority == TaskPriority.CRITICAL }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["high"] ?: "",
                items = tasks.filter { it.priority == TaskPriority.HIGH }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["medium"] ?: "",
                items = tasks.filter { it.priority == TaskPriority.MEDIUM }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["low"] ?: "",
                items = tasks.filter { it.priority == TaskPriority.LOW }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["undefined"] ?: "",
                items = tasks.filter { it.priority == null }
                    .filter { findString(filter, it) }
            )
        )
    }

    /**
     * A null or empty filter matches every task. Otherwise the match is a case-insensitive
     * substring of the title or the description, and a null field never matches.
     */
    private fun findString(filter: String?, task: Task): Boolean {
        var char = true
        if (filter.isNullOrEmpty().not()) {
            char = (task.title?.lowercase()?.contains(filter!!.lowercase()) == true
                    || task.task?.lowercase()?.contains(filter!!.lowercase()) == true)
        }
        return char
    }

    /**
     * Uses the same midnight bounds as the placement methods. Each dated task lands in exactly one
     * of the first four groups, and undated tasks go to the last.
     */
    private fun sortByDate(tasks: List<Task>, filter: String? = null): List<TaskGroup> {
        val today = Date()
        // tomorrow
        val calendarTomorrow = Calendar.getInstance()
        calendarTomorrow.time = today
        calendarTomorrow.set(Calendar.DAY_OF_YEAR, calendarTomorrow.get(Calendar.DAY_OF_YEAR) + 1)
        resetTime(calendarTomorrow)

        // day after tomorrow
        val calendarDayAfterTomorrow = Calendar.getInstance()
        calendarDayAfterTomorrow.time = today
        calendarDayAfterTomorrow.set(
            Calendar.DAY_OF_YEAR,
            calendarDayAfterTomorrow.get(Calendar.DAY_OF_YEAR) + 2
        )
        resetTime(calendarDayAfterTomorrow)

        // eight days from today
        val calendarLastThisWeek = Calendar.getInstance()
        calendarLastThisWeek.time = today
        calendarLastThisWeek.set(
            Calendar.DAY_OF_YEAR,
            calendarLastThisWeek.get(Calendar.DAY_OF_YEAR) + 8
        )
        resetTime(calendarLastThisWeek)

        return listOf(
            TaskGroup(
                translated["today"] ?: "",
                items = tasks.filter { it.startDate != null }.filter {
                    // This group has no lower bound, so overdue tasks are listed under today.
                    it.startDate?.before(calendarTomorrow.time)
                        ?: false
                }.filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["tomorrow"] ?: "",
                items = tasks.filter {
                    it.startDate != null &&
                            (it.startDate?.before(calendarDayAfterTomorrow.time) ?: false) &&
                            (it.startDate?.before(calendarTomorrow.time) == false)
                }.filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["next_week"] ?: "",
                items = tasks.filter {
                    it.startDate != null &&
                            (it.startDate?.before(calendarLastThisWeek.time) ?: false) &&
                            (it.startDate?.before(calendarDayAfterTomorrow.time) == false)
                }.filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["upcoming"] ?: "",
                items = tasks.filter {
                    it.startDate != null && it.startDate?.before(calendarLastThisWeek.time) == false
                }.filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["undefined"] ?: "",
                items = tasks.filter { it.startDate == null }
                    .filter { findString(filter, it) }
            )
        )
    }

    /**
     * Changes the given calendar in place, leaving its date as is.
     */
    private fun resetTime(calendarTomorrow: Calendar) {
        calendarTomorrow.set(Calendar.HOUR_OF_DAY, 0)
        calendarTomorrow.set(Calendar.MINUTE, 0)
        calendarTomorrow.set(Calendar.SECOND, 0)
        calendarTomorrow.set(Calendar.MILLISECOND, 0)

    }

    /**
     * The groups field is matched by substring. A task naming both work and groceries appears in
     * both groups, and one naming personal and work appears in both of those. Null groups, or
     * groups naming neither work nor groceries, fall into personal.
     */
    private fun sortByPersonal(tasks: List<Task>, filter: String? = null): List<TaskGroup> {
        return listOf(
            TaskGroup(
                translated["personal"] ?: "",
                items = tasks.filter {
                    // Example: groups "study" holds neither work nor groceries, so the task is
                    // listed under personal.
                    val group = it.groups
                    group == null || group.contains("personal") || (!group.contains("work") && !group.contains(
                        "groceries"
                    ))
                }.filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["work"] ?: "",
                tasks.filter { it.groups?.contains("work") ?: false }
                    .filter { findString(filter, it) }
            ),
            TaskGroup(
                translated["groceries"] ?: "",
                items = tasks.filter { it.groups?.contains("groceries") ?: false }
                    .filter { findString(filter, it) }
            )
        )
    }

    /**
     * Only stores the mode. The list is regrouped on the next getAllTasks call.
     */
    fun updateSortingType(sortingType: Int) = viewModelScope.launch {
        userPreferencesRepository.setUserSort(sortingType)
    }

    /**
     * Clears the expanded groups and the manual order map, so all cards lose their custom
     * placement.
     */
    fun clearListCache() = viewModelScope.launch {
        userPreferencesRepository.setExpandableStates(emptySet())
        userPreferencesRepository.setUserSortOrder(hashMapOf())
    }

    /**
     * Grants PER_INVITE_POINTS to the inviting user unless that id belongs to the current user. A
     * null current user does not match, so points are still granted.
     */
    fun approveInvitePoints(userId: String) = viewModelScope.launch {
        if (firebaseAuth.currentUser?.uid == userId) {
            Timber.e("Can't add yourself")
            return@launch
        }
        sync.addUserPoints(userId, PER_INVITE_POINTS, reason = "invite")
    }

    /**
     * Returns null when no one is signed in. The ObjectRef holder lets the success callback hand
     * the link back to this function. If link creation fails, the failure is logged and await
     * rethrows it to the caller.
     */
    suspend fun inviteFriend(): String? {
        val user = firebaseAuth.currentUser ?: return null
        val dynamicInviteLink = Ref.ObjectRef<String>()
        Firebase.dynamicLinks.shortLinkAsync(InviteShortLinkBuilder(user))
            // Run where the task completes (not posted to the main thread), so the link is set before await returns.
            .addOnSuccessListener(Runnable::run) { result ->
                ShareLinkCapture(dynamicInviteLink)(result)
            }
            .addOnFailureListener {
                Timber.e("createDynamicLink: ${it.message}")
            }
            .await()
        return dynamicInviteLink.element
    }

    /**
     * Runs the invite in viewModelScope, passing this ViewModel so the inviter can reach its
     * repositories and helpers.
     */
    fun inviteCollaborators(emailsList: List<String>, arrayOfIds: List<Int>) = viewModelScope.launch {
        CollaboratorInviter(emailsList, arrayOfIds, this@MainViewModel).invite()
    }


    /**
     * Returns null when no one is signed in. Otherwise returns the server's result unchanged.
     */
    suspend fun addCollaborators(collaboratorIds: String?): List<Task>? {
        val firebaseUserId = firebaseAuth.currentUser?.uid ?: return null
        return sync.addCollaborators(collaboratorIds, firebaseUserId)
    }

    /**
     * Removes the collaborators on the server first, then strips the same comma-separated ids from
     * the local task. Example: stored "a,b,c" minus "b" leaves "a,c". If no ids are left, null is
     * stored.
     */
    fun deleteCollaborator(collaborationIds: String, taskId: Int, localId: Int) = viewModelScope.launch {
        val firebaseUserId = firebaseAuth.currentUser?.uid ?: return@launch
        sync.deleteCollaborator(collaborationIds, firebaseUserId, taskId.toString())
        val task = getTaskFast(localId)

        // Ids are compared as whole comma-separated pieces, not as substrings.
        val collaborationIdsAfterDeleting = task?.collaboratorId
            ?.split(",")
            ?.filter { it !in collaborationIds.split(",") }
            ?.joinToString(",")

        if (collaborationIdsAfterDeleting.isNullOrEmpty()) {
            setTaskCollaboration(localId, null)
        } else {
            setTaskCollaboration(localId, collaborationIdsAfterDeleting)
        }

        // Regroups the list so the view shows the updated collaborators.
        getAllTasks()
    }

    /**
     * Expects a key and a value, as made by splitToPair, and throws IndexOutOfBoundsException with
     * fewer than two elements. Example: ["12", "a#b"] gives ("12", ["a", "b"]).
     */
    fun splitTaskIds(pairSplit: List<String>): Pair<String, List<String>> {
        val mapKey = pairSplit[0]
        val mapValue = pairSplit[1]
        val collaborationIdsSplit: MutableList<String> = mutableListOf<String>()

        // Splitting a value with no "#" would give the same one-element list, so both branches
        // agree.
        if (mapValue.contains("#")) {
            mapValue.split("#").forEach {
                collaborationIdsSplit.add(it)

            }
        } else {
            collaborationIdsSplit.add(mapValue)
        }

        return Pair(mapKey, collaborationIdsSplit)
    }

    /**
     * Takes the text between the first "[" and the next "]" and splits it on "!". Example:
     * "[12!a#b]" gives ["12", "a#b"]. If a bracket is missing, substringAfter or substringBefore
     * keeps the whole remaining text.
     */
    fun splitToPair(collaboratorIds: String): List<String> {
        return collaboratorIds.substringAfter("[").substringBefore(']').split("!")
    }
}

/**
 * Calculate new list positions and store them as the user sort order
 *
 * @param provider ExpandableDataProvider
 */
private suspend fun updateListPositionsInBackground(provider: ExpandableDataProvider, viewModel: MainViewModel) {
    // child id -> (group position, child position)
    val orderMap = java.util.HashMap<Int, Pair<Int, Int>>(provider.totalItemsCount * 2)

    // Reads positions in the order the adapter now shows them, so the stored map mirrors the
    // current on-screen layout.
    for (groupPosition in 0 until provider.groupsCount) {
        for (childPosition in 0 until provider.getChildCount(groupPosition)) {
            val childItem = provider.getChildItem(groupPosition, childPosition)
            if (childItem != null) {
                // Null child slots are skipped, so their ids keep no entry.
                val id = childItem.id
                orderMap[id] = Pair(groupPosition, childPosition)
            }
        }
    }

    // Replaces the whole stored map at once. Entries for tasks not in the provider are dropped.
    viewModel.userPreferencesRepository.setUserSortOrder(orderMap)
}

