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

val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = UserPreferencesRepository.DATA_STORE_NAME)

class UserPreferencesRepository(val context: Context) {
    private object PreferencesKeys {
        val USER_FIRST_LOGIN = booleanPreferencesKey(USER_FIRST_LOGIN_KEY)
        val USER_THEME = intPreferencesKey(USER_THEME_KEY)
        val USER_THEME_YELLOW = booleanPreferencesKey(USER_THEME_YELLOW_KEY)
        val USER_THEME_GREEN = booleanPreferencesKey(USER_THEME_GREEN_KEY)
        val USER_AM_PM = booleanPreferencesKey(USER_AM_PM_KEY)
        val USER_SORT = intPreferencesKey(USER_SORT_KEY)
        val USER_EXP = intPreferencesKey(USER_PROFILE_EXP_KEY)
        val TOKEN_TIMESTAMP = longPreferencesKey(USER_TOKEN_TIMESTAMP_KEY)
        // Focus cycles and invited friends are stored under each other's key names
        val USER_FOCUS_CYCLES = intPreferencesKey(USER_INVITED_FRIENDS_KEY)
        val USER_INVITED_FRIENDS = intPreferencesKey(USER_FOCUS_KEY)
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



    fun getTokenTimeStamp(): Flow<Long> = context.dataStore.data.map { it[PreferencesKeys.TOKEN_TIMESTAMP] ?: 0L }

    suspend fun setTokenTimeStamp(exp: Long) {
        context.dataStore.edit {
            it[PreferencesKeys.TOKEN_TIMESTAMP] = exp
        }
    }
    fun getFocusSection(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.FOCUS_SECTION] ?: 0 }

    suspend fun setFocusSection(focusSection: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.FOCUS_SECTION] = focusSection
        }
    }
    fun getPomodoroSettings(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.FOCUS_SETTINGS_POMO] ?: "" }

    suspend fun setPomodoroSettings(s: String) {
        context.dataStore.edit {
            it[PreferencesKeys.FOCUS_SETTINGS_POMO] = s
        }
    }
    fun getCurrentFocusItemId(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.FOCUS_TASKS_ITEM] ?: 0 }

    suspend fun setCurrentFocusItemId(i: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.FOCUS_TASKS_ITEM] = i
        }
    }
    fun getCalendarMode(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.CALENDAR_MODE] ?: 0 }

    suspend fun setCalendarMode(mode: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.CALENDAR_MODE] = mode
        }
    }
    fun getGoogleAccountForTasks(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.GOOGLE_USER_ACCOUNT] ?: "" }

    suspend fun setGoogleAccountForTasks(account: String) {
        context.dataStore.edit {
            it[PreferencesKeys.GOOGLE_USER_ACCOUNT] = account
        }
    }


    fun getUserSeenTutorial(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.USER_FIRST_LOGIN] ?: false }
    
    suspend fun setUserSeenTutorial(isFirstLogin: Boolean) {
            context.dataStore.edit {
                it[PreferencesKeys.USER_FIRST_LOGIN] = isFirstLogin
            }
    }

    fun getUserWaitingMessages(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_WAITING_MESSAGES] ?: 0 }
    
    suspend fun setUserWaitingMessages(waiting: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_WAITING_MESSAGES] = waiting
        }
    }

    fun getUserExp(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_EXP] ?: 0 }

    suspend fun setUserExp(exp: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_EXP] = exp
        }
    }

    fun getUserFocusCycles(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_FOCUS_CYCLES] ?: 0 }

    suspend fun setUserFocusCycle(count: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_FOCUS_CYCLES] = count
        }
    }

    suspend fun addUserFocusCycle() {
        context.dataStore.edit {
            val count = this.getUserFocusCycles().firstOrNull() ?: 0
            it[PreferencesKeys.USER_FOCUS_CYCLES] = count + 1
        }
    }


    fun getUsersInvited(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_INVITED_FRIENDS] ?: 0 }

    suspend fun setUserInvited(count: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_INVITED_FRIENDS] = count
        }
    }

    suspend fun addUserInvited() {
        context.dataStore.edit {
            val count = this.getUsersInvited().firstOrNull() ?: 0
            it[PreferencesKeys.USER_INVITED_FRIENDS] = count + 1
        }
    }

    fun getUserCompletedTasks(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_COMPLETED_TASKS] ?: 0 }

    suspend fun setUserCompletedTasks(count: Int) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_COMPLETED_TASKS] = count
        }
    }

    suspend fun addCompletedTask() {
        context.dataStore.edit  {
            val count = this.getUserCompletedTasks().firstOrNull() ?: 0
            it[PreferencesKeys.USER_COMPLETED_TASKS] = count + 1
        }
    }


    fun getUserVisits(): Flow<Set<String>> = context.dataStore.data.map { it[PreferencesKeys.USER_VISITS_COUNT] ?: setOf() }

    // Tracks a streak of consecutive visit days (day of year); a gap resets the streak
    suspend fun addUserVisit() {
        val takeDays = getUserVisits().firstOrNull() ?: setOf()
        val dateDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        val mutSet = takeDays.toMutableList()
        if (mutSet.isNotEmpty() && mutSet.last().toIntOrNull() ?: 0 == dateDay) {
            return
        }
        if (mutSet.isNotEmpty() && mutSet.last().toIntOrNull() ?: 0 == dateDay -1) {
            mutSet.add(dateDay.toString())
            context.dataStore.edit  {
                it[PreferencesKeys.USER_VISITS_COUNT] = mutSet.toSet()
            }
            return
        }
        if(mutSet.isEmpty()){
            mutSet.add(dateDay.toString())
            context.dataStore.edit  {
                it[PreferencesKeys.USER_VISITS_COUNT] = mutSet.toSet()
            }
        }
        else {
            context.dataStore.edit {
                it[PreferencesKeys.USER_VISITS_COUNT] = setOf()
            }
        }
    }


    fun getUserBadgesCounts(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.USER_BADGE_TICKS_COUNTER] ?: "" }

    suspend fun setUserBadgesCounts(badges: String) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_BADGE_TICKS_COUNTER] = badges
        }
    }

    fun getListOfTaskDates(): Flow<Set<String>> = context.dataStore.data.map { it[PreferencesKeys.USER_LIST_TASKS_DATE] ?: setOf() }

    suspend fun setListOfTaskDates(set: List<Task>) {
        val sdf = SimpleDateFormat("HH:mm:ss MMM dd, yyyy", Locale.US)
        val list = context.dataStore.data.map { it[PreferencesKeys.USER_LIST_TASKS_DATE] }.firstOrNull()?.toList()?: listOf()

        val dates = set
            .filter { it.lastUpdated != null }
            .map { task ->
                sdf.format(task.lastUpdated!!)
            }
            .toMutableList()
            .apply { addAll(list)}
            .distinct()

        context.dataStore.edit {
            it[PreferencesKeys.USER_LIST_TASKS_DATE] = dates.toSet()
        }
    }


    fun getUserEmail(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.USER_EMAIL] ?: "" }

    suspend fun setUserEmail(email: String) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_EMAIL] = email
        }
    }

    fun getUserTemp(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.USER_TEMP] ?: "" }

    suspend fun setUserTemp(pass: String) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_TEMP] = pass
        }
    }

    fun getIsDarkMode(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_THEME] ?: 0 }

    suspend fun setIsDarkMode(theme: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_THEME] = theme
        }
    }

    fun getIsYellowMode(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.USER_THEME_YELLOW] ?: false }
    suspend fun setIsYellowMode(isYellow: Boolean) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_THEME_YELLOW] = isYellow
        }
    }

    fun getIsGreenMode(): Flow<Boolean> = context.dataStore.data.map { it[PreferencesKeys.USER_THEME_GREEN] ?: false }

    suspend fun setIsGreenMode(isYellow: Boolean) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_THEME_GREEN] = isYellow
        }
    }

    val isAmPm: Flow<Boolean> get() = context.dataStore.data.map { it[PreferencesKeys.USER_AM_PM] ?: false }

    suspend fun setIsAmPm(isAmPm: Boolean) {
        context.dataStore.edit  {
            it[PreferencesKeys.USER_AM_PM] = isAmPm
        }
    }
    
    fun getSoundEnabled(): Flow<String> = context.dataStore.data.map { it[PreferencesKeys.USER_SOUND_SELECTED] ?: "" }

    suspend fun setSoundEnabled(sound: String) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_SOUND_SELECTED] = sound
        }
    }

    fun getUserStatusTodoCount(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.STATUS_TODO_COUNT] ?: 0 }
    suspend fun setUserStatusTodoCount(count: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.STATUS_TODO_COUNT] = count
        }
    }

    fun getUserStatusProgressCount(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.STATUS_PROGRESS_COUNT] ?: 0 }
    suspend fun setUserStatusProgressCount(count: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.STATUS_PROGRESS_COUNT] = count
        }
    }

    fun getUserStatusDoneCount(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.STATUS_DONE_COUNT] ?: 0 }
    suspend fun setUserStatusDoneCount(count: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.STATUS_DONE_COUNT] = count
        }
    }

    fun getUserStatusDefinedCount(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.STATUS_UNDEFINED_COUNT] ?: 0 }

    suspend fun setUserStatusDefinedCount (count: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.STATUS_UNDEFINED_COUNT] = count
        }
    }
    

    fun getUserSort(): Flow<Int> = context.dataStore.data.map { it[PreferencesKeys.USER_SORT] ?: 0 }

    suspend fun setUserSort(sort: Int) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_SORT] = sort
        }
    }

    private val gson : Gson by lazy { Gson() }

    fun getUserSortOrder(): Flow<HashMap<Int, Pair<Int, Int>>> = context.dataStore.data.map { preferences ->
        val json = preferences[PreferencesKeys.USER_SORT_ORDER]
        if (json == null) {
            HashMap()
        } else {
            gson.fromJson<HashMap<Int, Pair<Int, Int>>>(json, object : TypeToken<HashMap<Int, Pair<Int, Int>>>() {}.type) ?: HashMap()
        }
    }

    suspend fun setUserSortOrder(orderSet: HashMap<Int, Pair<Int, Int>>) {
        val list = gson.toJson(orderSet)
        context.dataStore.edit {
            it[PreferencesKeys.USER_SORT_ORDER] = list
        }
    }


    fun getExpandableStates(): Flow<Set<String>> = context.dataStore.data.map { it[PreferencesKeys.USER_LIST_STATE] ?: setOf() }

    suspend fun setExpandableStates(set: Set<String>) {
        context.dataStore.edit {
            it[PreferencesKeys.USER_LIST_STATE] = set
        }
    }

    fun getUserReminders(): Flow<List<AlarmNotification>> = context.dataStore.data.map { preferences ->
        val json = preferences[PreferencesKeys.USER_REMINDERS]
        if (json == null) {
            listOf()
        } else {
            gson.fromJson<List<AlarmNotification>>(json, object : TypeToken<List<AlarmNotification>>() {}.type) ?: listOf()
        }
    }

    private fun dateDifference(d1: Date, d2: Date): Boolean = (d1.time - d2.time)/86400000 >= 1

    suspend fun setUserReminders(remindersSet: List<AlarmNotification>) {
        val list: String = gson.toJson(remindersSet)
        context.dataStore.edit  {
            it[PreferencesKeys.USER_REMINDERS] = list
        }
    }

    fun getDeletedTasks(): Flow<List<Task>> =
        context.dataStore.data.map { preferences ->
            val json = preferences[PreferencesKeys.DELETED_TASKS_LIST]
            if (json == null) {
                listOf()
            } else {
                gson.fromJson<List<Task>>(json, object : TypeToken<List<Task>>() {}.type) ?: listOf()
            }
        }

    suspend fun replaceUserTasksDeleted(tasksList: List<Task>) {
        context.dataStore.edit { preferences ->
            val list = gson.toJson(tasksList.toList())
            preferences[PreferencesKeys.DELETED_TASKS_LIST] = list
        }
    }

    suspend fun addUserTasksDeleted(tasksList: List<Task>) {
        val type: Type =  object : TypeToken<List<Task>>() {}.type
        context.dataStore.edit { preferences ->
            //reading current stored tasks
            val currentList: List<Task> = try {
                val tasks = preferences[PreferencesKeys.DELETED_TASKS_LIST]
                gson.fromJson<List<Task>>(tasks ?: "[]", type) ?: listOf()
            } catch (e: Exception) {
                listOf()
            }

            //take only task that are in  1 month range
            val startDate = (Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time)

            val filteredList = currentList.filter { task ->
                task.lastUpdated?.after(startDate) ?: false
            }.toMutableList()
            //adding the newly deleted tasks
            filteredList.apply { addAll(tasksList) }

            val list = gson.toJson(filteredList.toList())
            preferences[PreferencesKeys.DELETED_TASKS_LIST] = list

        }
    }

    suspend fun clearToken() {
        context.dataStore.edit {
            it[PreferencesKeys.TOKEN_TIMESTAMP] = 0L
        }
    }

    suspend fun clearAllPreferences() {
        context.dataStore.edit {
            it.clear()
        }
    }


    companion object {
        const val DATA_STORE_NAME = "preferences"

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
