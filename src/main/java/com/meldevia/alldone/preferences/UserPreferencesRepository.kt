/*
 * Persists the app's user settings, counters and cached lists in one Preferences DataStore,
 * exposing most of them as a Flow paired with a suspend setter. Reads wrap context.dataStore.data
 * in small per-setting flow classes. Writes go through DataStore.edit, either as a lambda calling
 * a MutablePreferences extension or as a prebuilt edit object. List- and map-shaped values are
 * stored as JSON strings built by a lazily created Gson, and the flows that decode them are handed
 * this repository. Some writers derive the new value from the stored one: counters increment, the
 * visit streak and task-date set merge, and deleted tasks are pruned to the last month.
 */
package com.meldevia.alldone.preferences

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.Task

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate yields a single DataStore per process for this name. Every
 * accessor in the repository reaches storage through this property, so all of them share one file
 * and one set of keys.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = UserPreferencesRepository.DATA_STORE_NAME)

/**
 * Stateless apart from the lazily built Gson. Each call reaches storage through context.dataStore,
 * so several repository instances still read and write the same data.
 */
class UserPreferencesRepository(val context: Context) {
    // Typed keys pairing each companion string with a value type. A value is only read back when
    // both the name and the type match how it was written, so changing either orphans existing
    // stored data.
    internal object PreferencesKeys {
        val USER_FIRST_LOGIN = booleanPreferencesKey(USER_FIRST_LOGIN_KEY)
        val USER_THEME = intPreferencesKey(USER_THEME_KEY)
        val USER_THEME_YELLOW = booleanPreferencesKey(USER_THEME_YELLOW_KEY)
        val USER_THEME_GREEN = booleanPreferencesKey(USER_THEME_GREEN_KEY)
        val USER_AM_PM = booleanPreferencesKey(USER_AM_PM_KEY)
        val USER_SORT = intPreferencesKey(USER_SORT_KEY)
        val USER_EXP = intPreferencesKey(USER_PROFILE_EXP_KEY)
        val TOKEN_TIMESTAMP = longPreferencesKey(USER_TOKEN_TIMESTAMP_KEY)
        val USER_FOCUS_CYCLES = intPreferencesKey(USER_FOCUS_KEY)
        val USER_INVITED_FRIENDS = intPreferencesKey(USER_INVITED_FRIENDS_KEY)
        val USER_COMPLETED_TASKS = intPreferencesKey(USER_COMPLETED_TASKS_KEY)
        val USER_WAITING_MESSAGES = intPreferencesKey(USER_PROFILE_WAITING_MESSAGES)
        val USER_SOUND_SELECTED = stringPreferencesKey(USER_SOUND_KEY)
        val USER_EMAIL = stringPreferencesKey(USER_EMAIL_KEY)
        val USER_TEMP = stringPreferencesKey(USER_TEMP_KEY)
        val USER_SORT_ORDER = stringPreferencesKey(USER_SORT_ORDER_KEY)
        val USER_BADGE_TICKS_COUNTER = stringPreferencesKey(USER_BADGE_TICKS_KEY)
        val USER_REMINDERS = stringPreferencesKey(USER_REMINDERS_KEY)
        val DELETED_TASKS_LIST = stringPreferencesKey(USER_DELETED_KEY)
        val USER_VISITS_COUNT = stringSetPreferencesKey(USER_VISITS_KEY)
        val USER_LIST_STATE = stringSetPreferencesKey(USER_EXPANDED_KEY)
        val FOCUS_SECTION = intPreferencesKey(USER_FOCUS_SECTION)
        val FOCUS_SETTINGS_POMO = stringPreferencesKey(USER_FOCUS_SETTINGS_POMODORO)
        val FOCUS_TASKS_ITEM = intPreferencesKey(USER_FOCUS_ITEM)
        val CALENDAR_MODE = intPreferencesKey(USER_CALENDAR_MODE)
        val GOOGLE_USER_ACCOUNT = stringPreferencesKey(USER_GOOGLE_ACCOUNT)
        val STATUS_TODO_COUNT = intPreferencesKey(USER_STATUS_TODO_COUNT)
        val STATUS_PROGRESS_COUNT = intPreferencesKey(USER_STATUS_PROGRESS_COUNT)
        val STATUS_DONE_COUNT = intPreferencesKey(USER_STATUS_DONE_COUNT)
        val STATUS_UNDEFINED_COUNT = intPreferencesKey(USER_STATUS_UNDEFINED_COUNT)
        val USER_LIST_TASKS_DATE = stringSetPreferencesKey(USER_LIST_TASKS_DATE_KEY)
    }



    // Every call returns a new wrapper around the shared DataStore data flow, not a cached
    // instance.
    fun getTokenTimeStamp(): Flow<Long> = TokenTimeStampFlow(context.dataStore.data)

    // The property's getter would compile to getTokenTimeStamp() and clash with the function above
    // on the JVM; JvmName gives it a distinct name. userVisits and isAmPm use the same workaround.
    @get:JvmName("tokenTimeStampFlow")
    val tokenTimeStamp: Flow<Long> get() = getTokenTimeStamp()

    // The write runs inside edit, so it is applied atomically and is visible to every collector of
    // the data flow once edit returns.
    suspend fun setTokenTimeStamp(timestamp: Long) {
        context.dataStore.edit {
            it.setTokenTimeStamp(timestamp)
        }
    }

    suspend fun updateTokenTimeStamp(timestamp: Long) = setTokenTimeStamp(timestamp)
    val focusSection: Flow<Int> get() = FocusSectionFlow(context.dataStore.data)

    suspend fun setFocusSection(focusSection: Int) {
        // The edit object is passed directly as edit's transform, so it must be callable with the
        // MutablePreferences being written.
        context.dataStore.edit(SetFocusSectionEdit(focusSection))
    }
    val pomodoroSettings: Flow<String> get() = PomodoroSettingsFlow(context.dataStore.data)

    suspend fun setPomodoroSettings(s: String) {
        context.dataStore.edit {
            it.setPomodoroSettings(s)
        }
    }
    val currentFocusItemId: Flow<Int> get() = CurrentFocusItemIdFlow(context.dataStore.data)

    suspend fun setCurrentFocusItemId(focusItemId: Int) {
        context.dataStore.edit(SetCurrentFocusItemIdEdit(focusItemId))
    }
    val calendarMode: Flow<Int> get() = CalendarModeFlow(context.dataStore.data)

    suspend fun setCalendarMode(mode: Int) {
        context.dataStore.edit(SetCalendarModeEdit(mode))
    }
    fun getGoogleAccountForTasks(): Flow<String> = GoogleAccountFlow(context.dataStore.data)

    suspend fun setGoogleAccountForTasks(account: String) {
        context.dataStore.edit(SetGoogleAccountForTasksEdit(account))
    }


    fun getUserSeenTutorial(): Flow<Boolean> = UserSeenTutorialFlow(context.dataStore.data)
    
    suspend fun setUserSeenTutorial(isFirstLogin: Boolean) {
            context.dataStore.edit(setUserSeenTutorialEdit(isFirstLogin))
    }

    val userWaitingMessages: Flow<Int> get() = UserWaitingMessagesFlow(context.dataStore.data)
    
    suspend fun setUserWaitingMessages(waiting: Int) {
        context.dataStore.edit(setUserWaitingMessagesEdit(waiting))
    }

    val userExp: Flow<Int> get() = UserExpFlow(context.dataStore.data)

    suspend fun setUserExp(exp: Int) {
        context.dataStore.edit {
            it.setUserExp(exp)
        }
    }

    val userFocusCycles: Flow<Int> get() = UserFocusCyclesFlow(context.dataStore.data)

    suspend fun setUserFocusCycle(count: Int) {
        context.dataStore.edit {
            it.setUserFocusCycle(count)
        }
    }

    // Inside the lambda, this refers to the repository, so the current count comes from the first
    // emission of userFocusCycles, or 0 if it emits nothing. For example, a stored 4 becomes 5.
    suspend fun addUserFocusCycle() {
        context.dataStore.edit {
            val count = this.userFocusCycles.firstOrNull() ?: 0
            it[PreferencesKeys.USER_FOCUS_CYCLES] = count + 1
        }
    }


    val usersInvited: Flow<Int> get() = UsersInvitedFlow(context.dataStore.data)

    suspend fun setUserInvited(count: Int) {
        context.dataStore.edit {
            it.setUserInvited(count)
        }
    }

    // Same increment pattern as addUserFocusCycle, applied to the invited-friends counter.
    suspend fun addUserInvited() {
        context.dataStore.edit {
            val count = this.usersInvited.firstOrNull() ?: 0
            it[PreferencesKeys.USER_INVITED_FRIENDS] = count + 1
        }
    }

    val userCompletedTasks: Flow<Int> get() = UserCompletedTasksFlow(context.dataStore.data)

    suspend fun setUserCompletedTasks(count: Int) {
        context.dataStore.edit  {
            it.setUserCompletedTasks(count)
        }
    }

    // Same increment pattern, applied to the completed-tasks counter.
    suspend fun addCompletedTask() {
        context.dataStore.edit  {
            val count = this.userCompletedTasks.firstOrNull() ?: 0
            it[PreferencesKeys.USER_COMPLETED_TASKS] = count + 1
        }
    }


    fun getUserVisits(): Flow<Set<String>> = UserVisitsFlow(context.dataStore.data)

    @get:JvmName("userVisitsFlow")
    val userVisits: Flow<Set<String>> get() = getUserVisits()

    // Tracks a streak of consecutive visit days (day of year); a gap resets the streak
    suspend fun addUserVisit() {
        // The stored set is read outside any edit, so the checks below and the write that follows
        // are separate DataStore operations.
        val takeDays = getUserVisits().firstOrNull() ?: setOf()
        val dateDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // Subtracting a day through Calendar handles the year boundary. On January 1 (day 1),
        // prevDay is 365 or 366, depending on the previous year's length.
        val prevDay = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.DAY_OF_YEAR)
        val mutSet = takeDays.toMutableList()
        // The elvis operator binds tighter than ==, so a non-numeric last entry counts as 0, which
        // never matches a day of year (1 to 366). If today is already the last entry, nothing is
        // written.
        if (mutSet.isNotEmpty() && mutSet.last().toIntOrNull() ?: 0 == dateDay) {
            return
        }
        // The streak continues when yesterday is the last entry. For example, with today 45 and
        // stored [43, 44], the list becomes [43, 44, 45].
        if (mutSet.isNotEmpty() && mutSet.last().toIntOrNull() ?: 0 == prevDay) {
            mutSet.add(dateDay.toString())
            context.dataStore.edit  {
                setUserVisitsFirst(mutSet, it)
            }
            return
        }
        // With no history, today starts a new streak of one day.
        if(mutSet.isEmpty()){
            mutSet.add(dateDay.toString())
            context.dataStore.edit  {
                setUserVisitsSecond(mutSet, it)
            }
        }
        else {
            // The last entry is neither today nor yesterday, so the streak is broken and the
            // stored visits go to clearUserVisits.
            context.dataStore.edit {
                clearUserVisits(it)
            }
        }
    }


    val userBadgesCounts: Flow<String> get() = UserBadgesCountsFlow(context.dataStore.data)

    suspend fun setUserBadgesCounts(badges: String) {
        context.dataStore.edit  {
            it.setUserBadgesCounts(badges)
        }
    }

    val listOfTaskDates: Flow<Set<String>?> get() = ListOfTaskDatesFlow(context.dataStore.data)

    suspend fun setListOfTaskDates(set: List<Task>) {
        // Locale.US fixes the month abbreviation text regardless of the device language, so
        // strings written on different devices compare equal.
        val sdf = SimpleDateFormat("HH:mm:ss MMM dd, yyyy", Locale.US)
        // A missing or null stored set is treated as empty.
        val list = listOfTaskDates.firstOrNull()?.toList()?: listOf()

        // Tasks without lastUpdated are skipped. New dates come first and stored ones follow, and
        // distinct keeps the first occurrence, so duplicates collapse into one entry.
        val dates = set
            .filter { it.lastUpdated != null }
            .map { task ->
                sdf.format(task.lastUpdated!!)
            }
            .toMutableList()
            .apply { addAll(list)}
            .distinct()

        context.dataStore.edit {
            it.setListOfTaskDates(dates)
        }
    }


    val userEmail: Flow<String> get() = UserEmailFlow(context.dataStore.data)

    suspend fun setUserEmail(email: String) {
        context.dataStore.edit  {
            it.setUserEmail(email)
        }
    }

    val userTemp: Flow<String> get() = UserTempFlow(context.dataStore.data)

    suspend fun setUserTemp(pass: String) {
        // Stores the value passed in as pass under the user_temp key.
        context.dataStore.edit(setUserTempEdit(pass))
    }

    val isDarkMode: Flow<Int> get() = DarkModeFlow(context.dataStore.data)

    suspend fun setIsDarkMode(theme: Int) {
        context.dataStore.edit(SetIsDarkModeEdit(theme))
    }

    val isYellowMode: Flow<Boolean> get() = YellowModeFlow(context.dataStore.data)

    fun getIsYellowMode(): Flow<Boolean> = isYellowMode
    suspend fun setIsYellowMode(isYellow: Boolean) {
        context.dataStore.edit(SetIsYellowModeEdit(isYellow))
    }

    val isGreenMode: Flow<Boolean> get() = GreenModeFlow(context.dataStore.data)

    fun getIsGreenMode(): Flow<Boolean> = isGreenMode

    suspend fun setIsGreenMode(isGreen: Boolean) {
        context.dataStore.edit(SetIsGreenModeEdit(isGreen))
    }

    val isAmPm: Flow<Boolean> get() = IsAmPmFlow(context.dataStore.data)

    @JvmName("isAmPmFlow")
    fun isAmPm(): Flow<Boolean> = isAmPm

    suspend fun setIsAmPm(isAmPm: Boolean) {
        context.dataStore.edit(SetIsAmPmEdit(isAmPm))
    }
    
    val soundEnabled: Flow<String> get() = SoundEnabledFlow(context.dataStore.data)

    suspend fun setSoundEnabled(sound: String) {
        context.dataStore.edit {
            it.setSoundEnabled(sound)
        }
    }

    val userStatusTodoCount: Flow<Int> get() = StatusTodoCountFlow(context.dataStore.data)
    suspend fun setUserStatusTodoCount(count: Int) {
        context.dataStore.edit(setUserStatusTodoCountEdit(count))
    }

    val userStatusProgressCount: Flow<Int> get() = UserStatusProgressCountFlow(context.dataStore.data)
    suspend fun setUserStatusProgressCount(count: Int) {
        context.dataStore.edit(setUserStatusProgressCountEdit(count))
    }

    val userStatusDoneCount: Flow<Int> get() = UserStatusDoneCountFlow(context.dataStore.data)
    suspend fun setUserStatusDoneCount(count: Int) {
        context.dataStore.edit(setUserStatusDoneCountEdit(count))
    }

    val userStatusUndefinedCount: Flow<Int> get() = UserStatusUndefinedCountFlow(context.dataStore.data)

    suspend fun setUserStatusUndefinedCount (count: Int) {
        context.dataStore.edit(setUserStatusUndefinedCountEdit(count))
    }
    

    val userSort: Flow<Int> get() = UserSortFlow(context.dataStore.data)

    suspend fun setUserSort(sort: Int) {
        context.dataStore.edit(setUserSortEdit(sort))
    }

    // Built on first access, so repositories that never touch a JSON-backed setting never create
    // it.
    internal val gson : Gson by lazy { GsonFactory() }

    // The reading flow receives this repository, which is how it can reach the shared gson.
    val userSortOrder: Flow<HashMap<Int, Pair<Int, Int>>> get() = UserSortOrderFlow(context.dataStore.data, this)

    suspend fun setUserSortOrder(orderSet: HashMap<Int, Pair<Int, Int>>) {
        // Gson writes the Int map keys as JSON object names and each Pair as an object, so readers
        // must decode with a matching type.
        val list = gson.toJson(orderSet)
        context.dataStore.edit(setUserSortOrderEdit(list))
    }


    val expandableStates: Flow<Set<String>?> get() = ExpandableStatesFlow(context.dataStore.data)

    suspend fun setExpandableStates(set: Set<String>) {
        context.dataStore.edit(SetExpandableStatesEdit(set))
    }

    val userReminders: Flow<List<AlarmNotification>> get() = UserRemindersFlow(context.dataStore.data, this)

    // Returns true when d1 is at least one whole day after d2. Integer division truncates: 36
    // hours gives 1 (true), 23 hours gives 0 (false), and any d1 earlier than d2 gives a negative
    // value (false).
    internal fun dateDifference(d1: Date, d2: Date): Boolean = (d1.time - d2.time)/86400000 >= 1

    suspend fun setUserReminders(remindersSet: List<AlarmNotification>) {
        // Serialised before edit starts, so only the finished string is written inside the
        // transaction.
        val list: String = gson.toJson(remindersSet)
        context.dataStore.edit  {
            it.setUserReminders(list)
        }
    }

    fun getDeletedTasks(): Flow<List<Task>> = DeletedTasksFlow(context.dataStore.data, this)

    // Overwrites the stored list entirely; nothing already stored is kept or pruned.
    suspend fun replaceUserTasksDeleted(tasksList: List<Task>) {
        context.dataStore.edit { preferences ->
            val list = gson.toJson(tasksList.toList())
            preferences[PreferencesKeys.DELETED_TASKS_LIST] = list
        }
    }

    suspend fun addUserTasksDeleted(tasksList: List<Task>) {
        // Gson needs a runtime Type for List<Task> because the element type is erased. The token
        // object supplies that Type.
        val type: Type =  AddUserTasksDeletedTypeToken().type
        // Reading, pruning and writing happen in one edit, so no other DataStore write can land
        // between them.
        context.dataStore.edit { preferences ->
            //reading current stored tasks
            val currentList: List<Task> = try {
                val tasks = preferences[PreferencesKeys.DELETED_TASKS_LIST]
                // A missing key parses as "[]". Malformed JSON drops into the catch and yields an
                // empty list, so the previously stored tasks are lost when the new list is
                // written.
                gson.fromJson<List<Task>>(tasks ?: "[]", type) ?: listOf()
            } catch (e: Exception) {
                listOf()
            }

            //take only task that are in  1 month range
            val startDate = (Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time)

            // Keeps only tasks updated within the last calendar month; tasks with a null
            // lastUpdated are dropped. The newly added tasks are appended without this filter.
            val filteredList = currentList.filter { task ->
                task.lastUpdated?.after(startDate) ?: false
            }.toMutableList()
            //adding the newly deleted tasks
            filteredList.apply { addAll(tasksList) }

            val list = gson.toJson(filteredList.toList())
            preferences[PreferencesKeys.DELETED_TASKS_LIST] = list

        }
    }

    // Clearing is delegated to clearTokenTimestamp inside one edit transaction.
    suspend fun clearToken() {
        context.dataStore.edit { clearTokenTimestamp(it) }
    }

    // Clearing is delegated to clearAllPreferencesBlock, which runs inside a single edit so the
    // whole change is applied atomically.
    suspend fun clearAllPreferences() {
        context.dataStore.edit { clearAllPreferencesBlock(it) }
    }


    companion object {
        /**
         * Names the file behind the dataStore delegate at the top of this file; renaming it points
         * the app at an empty store.
         */
        const val DATA_STORE_NAME = "preferences"

        /**
         * These strings are the names stored on disk. The Kotlin constant names don't have to
         * match them (the undefined-status count is stored as user_status_unassigned_count), so go
         * by the string values when migrating data.
         */
        private const val USER_FIRST_LOGIN_KEY = "user_first_login"
        private const val USER_THEME_KEY = "user_theme"
        private const val USER_THEME_YELLOW_KEY = "user_theme_yellow"
        private const val USER_THEME_GREEN_KEY = "user_theme_green"
        private const val USER_AM_PM_KEY = "am_pm"
        private const val USER_SORT_KEY = "user_sort"
        private const val USER_PROFILE_EXP_KEY = "user_exp"
        private const val USER_TOKEN_TIMESTAMP_KEY = "token_timestamp"
        private const val USER_FOCUS_KEY = "user_focus_cycles"
        private const val USER_INVITED_FRIENDS_KEY = "user_friends_invited"
        private const val USER_COMPLETED_TASKS_KEY = "user_completed_tasks"
        private const val USER_PROFILE_WAITING_MESSAGES = "user_waiting_messages"
        private const val USER_SOUND_KEY = "user_sound_selected"
        private const val USER_EMAIL_KEY = "user_email"
        private const val USER_TEMP_KEY = "user_temp"
        private const val USER_SORT_ORDER_KEY = "user_sort_order"
        private const val USER_BADGE_TICKS_KEY = "user_badge_ticks"
        private const val USER_REMINDERS_KEY = "user_reminders"
        private const val USER_DELETED_KEY = "user_deleted"
        private const val USER_VISITS_KEY = "user_visits"
        private const val USER_EXPANDED_KEY = "user_list_key"
        private const val USER_FOCUS_SECTION = "user_focus_section"
        private const val USER_FOCUS_SETTINGS_POMODORO = "user_focus_settings_pomodoro"
        private const val USER_FOCUS_ITEM = "user_focus_item"
        private const val USER_CALENDAR_MODE = "user_focus_calendar_mode"
        private const val USER_GOOGLE_ACCOUNT = "user_google_account"

        private const val USER_LIST_TASKS_DATE_KEY = "user_task_dates"
        private const val USER_STATUS_TODO_COUNT = "user_status_todo_count"
        private const val USER_STATUS_PROGRESS_COUNT = "user_status_progress_count"
        private const val USER_STATUS_DONE_COUNT = "user_status_done_count"
        private const val USER_STATUS_UNDEFINED_COUNT = "user_status_unassigned_count"
    }
}
