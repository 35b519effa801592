/*
 * Sends app analytics to Mixpanel through one shared MixpanelAPI reference held by a singleton
 * object. initMixPanel has to run first; until it does, identify, associatePremium and log reach a
 * null reference through safe calls and silently do nothing. identify and associatePremium attach
 * a user identity and a plan property to the profile. log records each action by sending a screen
 * name as the Mixpanel event and one of the string constants below as its eventName property. The
 * constants are plain strings, so their values, not their names, are what end up in the recorded
 * data.
 */
package com.meldevia.alldone.model

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

object PlannduAnalytics {
    /**
     * Null until initMixPanel assigns it, and every method reads it with ?. so calls made earlier
     * are dropped, neither stored for later nor thrown.
     */
    private var mp: MixpanelAPI? = null

    /**
     * Calling this again just replaces the stored reference with whatever getInstance returns for
     * this context.
     */
    fun initMixPanel(context: Context) {
        mp = MixpanelAPI.getInstance(context,
            "YOUR_MIXPANEL_TOKEN", true)
    }

    /**
     * Makes the given email the Mixpanel identity, so events tracked through log after this call
     * are tied to that email.
     */
    fun identify(email: String) {
        mp?.identify(email)
    }

    /**
     * Writes the people property Plan, e.g. true stores "Premium" and false stores "Non-Premium";
     * a later call overwrites the earlier value.
     */
    fun associatePremium(isPremium: Boolean) {
        mp?.people?.set("Plan",
            if (isPremium) "Premium" else "Non-Premium")
    }

    //______________________________________
    //Screens
    const val SCREEN_MAIN = "Main"
    /**
     * Screen values are passed to log as screenName and become the Mixpanel event name itself, so
     * each one groups all actions recorded on that screen.
     */
    const val SCREEN_SIGNUP = "Sign Up"
    const val SCREEN_LOGIN = "Login"
    const val SCREEN_TASKS = "Tasks"
    const val SCREEN_ADD_TASK = "Add Task"
    const val SCREEN_CALENDAR = "Calendar"
    const val SCREEN_SORT = "Sort"
    const val SCREEN_DELETED = "Deleted Tasks"
    const val SCREEN_PROFILE = "Profile"
    const val SCREEN_EDIT_PROFILE = "Edit Profile"
    const val SCREEN_REMINDER = "Reminder"
    const val SCREEN_FOCUS = "Focus"
    const val SCREEN_TEMPLATES = "Templates"
    const val SCREEN_SETTINGS = "Settings"
    const val SCREEN_PREMIUM = "Premium"
    const val SCREEN_PURCHASED = "Purchased"
    const val SCREEN_DELETE_ACCOUNT = "Delete Account"
    const val SCREEN_DELETE_REASON = "Delete Account Reason"


    //______________________________________

    //Events
    const val EVENT_MAIN_RESEND = "resend_verify_main"
    /**
     * Event values go into the eventName property, and their suffix names where the action
     * happens, e.g. _main, _login or _tasks.
     */
    const val EVENT_MAIN_VERIFY = "verify_main"
    const val EVENT_MAIN_CANCEL = "cancel_verify_main"
    const val EVENT_MAIN_EMAIL = "email_main"
    const val EVENT_MAIN_GOOGLE = "google_main"
    const val EVENT_MAIN_FACEBOOK = "facebook_main"

    /**
     * Login actions cover each sign-in route plus the forgot, verify, resend and cancel steps.
     */
    const val EVENT_LOGIN_EMAIL = "email_login"
    const val EVENT_LOGIN_GOOGLE = "google_login"
    const val EVENT_LOGIN_FACEBOOK = "facebook_login"
    const val EVENT_LOGIN_FORGOT = "forgot_login"
    const val EVENT_LOGIN_VERIFY = "verify_login"
    const val EVENT_LOGIN_RESEND = "resend_verify_login"
    const val EVENT_LOGIN_CANCEL = "cancel_verify_login"

    const val EVENT_SIGNUP_EMAIL = "email_signup"
    const val EVENT_SIGNUP_GOOGLE = "google_signup"

    /**
     * Task list actions, from creating and filtering to per-task changes such as status, color,
     * priority and reminders.
     */
    const val EVENT_TASKS_SHARE = "share_tasks"
    const val EVENT_TASKS_PLUS_CLICKED = "plus_tasks"
    const val EVENT_TASKS_CLICKED = "click_tasks"
    const val EVENT_TASKS_LONG_CLICKED = "long_click_tasks"
    const val EVENT_TASKS_CREATE = "create_tasks"
    const val EVENT_TASKS_DELETE = "delete_tasks"
    const val EVENT_TASKS_DRAGGED = "drag_item_tasks"
    const val EVENT_TASKS_DUPLICATE = "duplicate_tasks"
    const val EVENT_TASKS_FILTER = "filter_tasks"
    const val EVENT_TASKS_VERIFY_CLICKED = "verify_tasks"
    const val EVENT_TASKS_VERIFY_RESEND = "verify_resend_tasks"
    const val EVENT_TASKS_VERIFY_CANCEL = "verify_cancel_tasks"
    const val EVENT_TASKS_STATUS = "status_tasks"
    const val EVENT_TASKS_SEARCH = "search_tasks"
    const val EVENT_TASKS_COLOR = "color_tasks"
    const val EVENT_TASKS_PRIORITY = "priority_tasks"
    const val EVENT_TASKS_FOCUS = "focus_tasks"
    const val EVENT_TASKS_REMINDER = "reminder_tasks"
    const val EVENT_TASKS_COLLABORATE = "collab_tasks"
    const val EVENT_TASKS_RATING = "rating_tasks"


    /**
     * The same kinds of actions taken inside the add-task screen, told apart only by the _add_task
     * suffix, e.g. priority_add_task versus priority_tasks.
     */
    const val EVENT_ADD_TASK_PRIORITY = "priority_add_task"
    const val EVENT_ADD_TASK_REMINDER = "reminder_add_task"
    const val EVENT_ADD_TASK_DATE = "date_add_task"
    const val EVENT_ADD_TASK_TIME = "time_add_task"
    const val EVENT_ADD_TASK_REPEAT = "repeat_add_task"
    const val EVENT_ADD_TASK_DURATION = "duration_add_task"
    const val EVENT_ADD_TASK_FOCUS = "focus_add_task"
    const val EVENT_ADD_TASK_COLLABORATION = "collab_add_task"
    const val EVENT_ADD_TASK_COLOR = "color_add_task"
    const val EVENT_ADD_TASK_STATUS = "status_add_task"
    const val EVENT_ADD_TASK_SHARE = "share_add_task"
    const val EVENT_ADD_TASK_DELETE = "delete_add_task"
    const val EVENT_ADD_TASK_DUPLICATE = "duplicate_add_task"
    const val EVENT_ADD_TASK_GROUP_CHANGED = "group_changed_add_task"

    const val EVENT_SORT_DATE = "status_sort"
    const val EVENT_SORT_PRIORITY = "priority_sort"
    const val EVENT_SORT_STATUS = "status_sort"
    const val EVENT_SORT_PERSONAL = "personal_sort"

    /**
     * Profile actions, including stepping the chart back and forward.
     */
    const val EVENT_PROFILE_BADGE = "badge_profile"
    const val EVENT_PROFILE_CHART_PREV = "chart_prev_profile"
    const val EVENT_PROFILE_CHART_NEXT = "chart_next_profile"
    const val EVENT_PROFILE_IMAGE = "image_profile"

    const val EVENT_REMINDER_TIME = "time_reminder"
    const val EVENT_REMINDER_DATE = "date_reminder"
    const val EVENT_REMINDER_REPEAT = "repeat_reminder"
    const val EVENT_REMINDER_DURATION = "duration_reminder"

    /**
     * Focus actions, including choosing the pomodoro, 52_17 or meditation mode.
     */
    const val EVENT_FOCUS_NEXT = "next_focus"
    const val EVENT_FOCUS_STOP = "stop_focus"
    const val EVENT_FOCUS_START = "start_focus"
    const val EVENT_FOCUS_SOUND_ON = "sound_on_focus"
    const val EVENT_FOCUS_SOUND_OFF = "sound_off_focus"
    const val EVENT_FOCUS_MUSIC = "music_focus"
    const val EVENT_FOCUS_HELP = "music_focus"
    const val EVENT_FOCUS_SETTINGS = "settings_focus"
    const val EVENT_FOCUS_POMODORO = "pomodoro_focus"
    const val EVENT_FOCUS_52_17 = "52_17_focus"
    const val EVENT_FOCUS_MEDITATION = "meditation_focus"

    /**
     * One event per template, named after the template with a _template suffix.
     */
    const val EVENT_TEMPLATE_MORNING = "morning_template"
    const val EVENT_TEMPLATE_DRINK = "drink_template"
    const val EVENT_TEMPLATE_TRAVEL = "travel_template"
    const val EVENT_TEMPLATE_JOURNAL = "journal_template"
    const val EVENT_TEMPLATE_MOVING = "moving_template"
    const val EVENT_TEMPLATE_EAT = "eat_template"
    const val EVENT_TEMPLATE_MEDITATION = "meditation_template"
    const val EVENT_TEMPLATE_BOOK = "book_template"
    const val EVENT_TEMPLATE_CAMPING = "camping_template"
    const val EVENT_TEMPLATE_EXERCISE = "exercise_template"
    const val EVENT_TEMPLATE_BBQ = "bbq_template"
    const val EVENT_TEMPLATE_GROCERIES = "groceries_template"

    /**
     * Settings taps end in _settings, while the theme events end in _theme instead.
     */
    const val EVENT_SETTINGS_PROFILE = "profile_settings"
    const val EVENT_SETTINGS_PREMIUM = "premium_settings"
    const val EVENT_SETTINGS_DATE_TIME = "date_time_settings"
    const val EVENT_SETTINGS_NOTIFICATIONS = "notifications_settings"
    const val EVENT_SETTINGS_INTEGRATION = "integration_settings"
    const val EVENT_SETTINGS_ABOUT = "about_settings"
    const val EVENT_SETTINGS_FOLLOW_US = "follow_us_settings"
    const val EVENT_SETTINGS_HELP = "help_settings"
    const val EVENT_SETTINGS_THEME_YELLOW = "yellow_theme"
    const val EVENT_SETTINGS_THEME_LIGHT = "dark_theme"
    const val EVENT_SETTINGS_THEME_DARK = "light_theme"
    const val EVENT_SETTINGS_THEME_BLUE = "blue_theme"
    const val EVENT_SETTINGS_THEME_GREEN = "green_theme"
    const val EVENT_SETTINGS_LANGUAGE = "language_settings"
    const val EVENT_SETTINGS_LOG_OUT = "log_out_settings"

    /**
     * Side-menu entries use their own _side_menu suffix, separate from the events of the screens
     * they open.
     */
    const val EVENT_SIDE_MENU_INVITE = "invite_side_menu"
    const val EVENT_SIDE_MENU_DELETED = "deleted_side_menu"
    const val EVENT_SIDE_MENU_SETTINGS = "settings_side_menu"
    const val EVENT_SIDE_MENU_TEMPLATES = "templates_side_menu"
    const val EVENT_SIDE_MENU_FOLLOW_US = "follow_us_side_menu"
    const val EVENT_SIDE_MENU_HELP = "help_side_menu"

    const val EVENT_DELETED_RESTORE = "restore_deleted"
    const val EVENT_DELETED_PERMANENTLY = "permanently_deleted"
    const val EVENT_DELETED_SEARCH = "search_deleted"

    /**
     * Each calendar view has its own switch event and its own today event, e.g. today_weekly_cal.
     */
    const val EVENT_CALENDAR_CREATE = "create_task_cal"
    const val EVENT_CALENDAR_DAILY = "daily_cal"
    const val EVENT_CALENDAR_WEEKLY = "weekly_cal"
    const val EVENT_CALENDAR_MONTHLY = "monthly_cal"
    const val EVENT_CALENDAR_SYNC = "sync_cal"
    const val EVENT_CALENDAR_DAILY_TODAY = "today_daily_cal"
    const val EVENT_CALENDAR_WEEKLY_TODAY = "today_weekly_cal"
    const val EVENT_CALENDAR_MONTHLY_TODAY = "today_monthly_cal"

    /**
     * Each plan length has a matching _fail event below, so a choice and its failed purchase can
     * be counted side by side.
     */
    const val EVENT_PREMIUM_1MONTH = "1month_premium"
    const val EVENT_PREMIUM_6MONTH = "6month_premium"
    const val EVENT_PREMIUM_12MONTH = "12month_premium"
    const val EVENT_PREMIUM_PURCHASED = "purchased_premium"

    const val EVENT_PREMIUM_1MONTH_FAIL = "1month_fail_premium"
    const val EVENT_PREMIUM_6MONTH_FAIL = "6month_fail_premium"
    const val EVENT_PREMIUM_12MONTH_FAIL = "12month_fail_premium"

    /**
     * Account deletion is recorded on the reason step and again on the success or failure of the
     * deletion itself.
     */
    const val EVENT_DELETE_REASON_CONTINUE = "continue_delete_reason"

    const val EVENT_DELETE_ACCOUNT_SUCCESS = "delete_account"
    const val EVENT_DELETE_ACCOUNT_FAIL = "delete_account_fail"


    const val EVENT_TOOLTIP_CHECKBOX = "checkbox_tooltip"
    const val EVENT_TOOLTIP_NUMBER = "number_tooltip"
    const val EVENT_TOOLTIP_BULLET = "bullet_tooltip"

    const val EVENT_EDIT_PROFILE_CHANGE_EMAIL = "email_edit_profile"
    const val EVENT_EDIT_PROFILE_CHANGE_PASSWORD = "password_edit_profile"

    /**
     * Has no screen suffix, so it fits being sent with the default screenName "Event".
     */
    const val EVENT_ROOTED_DEVICE = "rooted_device"

    //________________PREMIUM___________________
    const val EVENT_TEMPLATE_MEDITATION_PREMIUM_AD = "ad_drink_template"
    /**
     * Values under this heading put ad_ in front of the related event name, as in ad_focus_tasks
     * beside focus_tasks.
     */
    const val EVENT_TEMPLATE_MORNING_PREMIUM_AD = "ad_travel_template"
    const val EVENT_TEMPLATE_MOVING_PREMIUM_AD = "ad_moving_template"
    const val EVENT_TEMPLATE_EAT_PREMIUM_AD = "ad_eat_template"
    const val EVENT_TEMPLATE_DRINK_PREMIUM_AD = "ad_drink_template"
    const val EVENT_TEMPLATE_EXERCISE_PREMIUM_AD = "ad_exercise_template"
    const val EVENT_TEMPLATE_BBQ_PREMIUM_AD = "ad_bbq_template"
    const val EVENT_TEMPLATE_BOOK_PREMIUM_AD = "ad_book_template"
    const val EVENT_TEMPLATE_CAMPING_PREMIUM_AD = "ad_camping_template"

    const val EVENT_SETTINGS_THEME_PREMIUM_AD = "ad_theme_color"
    const val EVENT_SETTINGS_INTEGRATION_PREMIUM_AD = "ad_integration_settings"

    const val EVENT_CALENDAR_WEEKLY_PREMIUM_AD = "ad_weekly_cal"
    const val EVENT_CALENDAR_MONTHLY_PREMIUM_AD = "ad_monthly_cal"

    const val EVENT_TASKS_PREMIUM_AD = "ad_premium_tasks"

    const val EVENT_ADD_TASK_COLLABORATION_PREMIUM_AD = "ad_collab_add_task"
    const val EVENT_ADD_TASK_DURATION_PREMIUM_AD = "ad_duration_add_task"
    const val EVENT_ADD_TASK_FOCUS_PREMIUM_AD = "ad_focus_add_task"
    const val EVENT_ADD_TASK_REPEAT_PREMIUM_AD = "ad_repeat_add_task"

    const val EVENT_TASKS_FOCUS_PREMIUM_AD = "ad_focus_tasks"
    const val EVENT_TASKS_COLLABORATE_PREMIUM_AD = "ad_collab_tasks"

    const val EVENT_FOCUS_MUSIC_PREMIUM_AD = "ad_music_focus"
    const val EVENT_FOCUS_MEDITATION_PREMIUM_AD = "ad_meditation_focus"
    const val EVENT_FOCUS_52_17_PREMIUM_AD = "ad_52_17_focus"
    const val EVENT_FOCUS_SETTINGS_PREMIUM_AD = "ad_settings_focus"
    //______________________________________

    //Tracks the event under the given screen name, together with the name of the calling method
    fun log(screenName: String = "Event", event: String) {
        // Stays "unknown" whenever the stack lookup below throws.
        var fromFunc = "unknown"
        try {
            // The Throwable is created inside log, so element 0 is log itself and element 1 is the
            // frame that called it; a stack too short for index 1 throws and is caught.
            fromFunc = Throwable().fillInStackTrace().stackTrace[1].methodName
        } catch (e: Exception) {}
        val props = JSONObject()
        // Wrapping put and track keeps any analytics failure from reaching the caller; on failure
        // the event is simply dropped.
        try {
            props.put("eventName", event)
            props.put("fromMethod", fromFunc)
            // E.g. log(SCREEN_TASKS, EVENT_TASKS_SHARE) from a method shareTask sends event
            // "Tasks" with eventName "share_tasks" and fromMethod "shareTask".
            mp?.track(screenName, props)
        } catch (e: Exception) { }
    }
}
