/*
 * Keeps the user's experience points and activity counters, turns them into an overall level and
 * per-category badge levels, and maps badge levels to thresholds, icons and texts. Each add*Points
 * method launches a coroutine on the IO dispatcher. It reads stored values from
 * UserPreferencesRepository, writes the new XP and counter, may report a level-up on the main
 * thread, queues a waiting message when a category milestone is crossed, and finally records the
 * points through SyncRepository. The threshold and icon helpers are plain lookups.
 * getBadgesFromString parses a comma-separated badge string into Achievement items using those
 * lookups.
 */
package com.meldevia.alldone.ui.gamification

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.model.Achievement
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.SyncRepository
import kotlin.math.floor
import kotlin.math.log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * This is the XP size of the first level step in getLevelByXp. Level boundaries come out as 34 ×
 * (2^n − 1): 34, 102, 238 and so on.
 */
const val NEXT_LEVEL_CONSTANT = 34
/**
 * A done award and a tick award are both worth 5 XP, and both are reported to sync with the "tick"
 * label.
 */
const val PER_DONE_POINTS = 5
const val PER_TASK_POINTS = 5
const val PER_FOCUS_POINTS = 13
/**
 * One invite equals NEXT_LEVEL_CONSTANT, so a single invite from 0 XP reaches level 2.
 */
const val PER_INVITE_POINTS = 34

object PointsManager {
    /**
     * Serializes the read-modify-write of XP and completed tasks in addTicksPoints and
     * addDonePoints. Without it, two overlapping awards could both read the same old XP and one
     * award would be lost. addFocusPoints and addFriendPoints do not take this lock.
     */
    private val xpMutex = Mutex()

    // uses integer division of the xp before taking the logarithm
    fun getLevelByXp(xp: Int): Int {
        // Returns a 0-based level, and the callers add 1. Example: xp 100 gives 100/34 = 2, and
        // log2(3) ≈ 1.58 floors to 1. xp 102 gives 3, and log2(4) = 2. So 102 XP is where the
        // third shown level starts.
        val level = floor(log(xp / NEXT_LEVEL_CONSTANT + 1.0, 2.0)).toInt()
        return level
    }

    /**
     * Returns 1 to 6, and each case is the first count at which that level is reached. Example: 40
     * completed gives level 3, and getTotalForCompleted(40) gives the next target, 89.
     */
    fun getLevelForCompleted(completed: Int) = when {
        completed >= 610 -> 6
        completed >= 233 -> 5
        completed >= 89 -> 4
        completed >= 34 -> 3
        completed >= 13 -> 2
        else -> 1
    }

    fun addTicksPoints(
        userPreferences: UserPreferencesRepository,
        sync: SyncRepository
    ) {
        // Returns at once because the work runs on GlobalScope, not tied to any lifecycle. With no
        // signed-in user the coroutine exits before locking or changing anything.
        GlobalScope.launch(Dispatchers.IO) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
            xpMutex.withLock {
            //add points to user
            val userExp = userPreferences.userExp.firstOrNull() ?: 0
            val completedTasks = userPreferences.userCompletedTasks.firstOrNull() ?: 0

            val newExp: Int = userExp + PER_TASK_POINTS
            userPreferences.setUserExp(newExp)
            // The counter is incremented in storage, while completedTasks keeps the old value for
            // the milestone check below.
            userPreferences.addCompletedTask()
            // These levels only feed the log line. This method never reports a level-up.
            val currentLevel: Int = getLevelByXp(userExp) + 1
            val newLevel: Int = getLevelByXp(newExp) + 1
            Timber.e(
                "WHY LEVEL TOTAL - XP: ${newExp} LEVEL: ${newLevel} " +
                        "CURRENT - XP:${userExp} LEVEL: $currentLevel"
            )

            // a new completed-tasks milestone queues a waiting message
            if (getTotalForCompleted(completedTasks + 1) > getTotalForCompleted(completedTasks)) {
                // Example: going from 12 to 13 completed gives getTotalForCompleted(13) = 34
                // against 13 for 12, so one message is queued. After 233 the total stays 610 and
                // no further milestone is detected.
                val waitingMessages =
                    userPreferences.userWaitingMessages.firstOrNull() ?: 0
                userPreferences.setUserWaitingMessages(waitingMessages + 1)
            }

            // Sync runs last and still inside the lock, after the local values are written.
            sync.addUserPoints(
                uid,
                PER_TASK_POINTS,
                "tick"
            )

            }
        }


    }

    fun addDonePoints(
        userPreferences: UserPreferencesRepository,
        sync: SyncRepository, alertCallback: (Int, Int) -> Unit,
    ) {
        // Works the same way as addTicksPoints, except a level-up is passed to alertCallback.
        GlobalScope.launch(Dispatchers.IO) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
            xpMutex.withLock {
            //add points to user
            val userExp = userPreferences.userExp.firstOrNull() ?: 0
            val completedTasks = userPreferences.userCompletedTasks.firstOrNull() ?: 0

            val newExp: Int = userExp + PER_DONE_POINTS
            userPreferences.setUserExp(newExp)
            userPreferences.addCompletedTask()
            // Example: userExp 100 becomes newExp 105. The old level is 1 + 1 = 2; the new one is
            // 105/34 = 3, log2(4) = 2, plus 1 = 3. So alertCallback(3, 105) fires. withContext
            // waits for the callback to finish, and the mutex stays held meanwhile.
            val currentLevel: Int = getLevelByXp(userExp) + 1
            val newLevel: Int = getLevelByXp(newExp) + 1
            Timber.e(
                "WHY LEVEL TOTAL - XP: ${newExp} LEVEL: ${newLevel} " +
                        "CURRENT - XP:${userExp} LEVEL: $currentLevel"
            )
            // the caller shows the level-up on the main thread
            if (newLevel > currentLevel) withContext(Dispatchers.Main) { alertCallback(newLevel, newExp) }

            // a new completed-tasks milestone queues a waiting message
            if (getTotalForCompleted(completedTasks + 1) > getTotalForCompleted(completedTasks)) {
                val waitingMessages =
                    userPreferences.userWaitingMessages.firstOrNull() ?: 0
                userPreferences.setUserWaitingMessages(waitingMessages + 1)
            }
            sync.addUserPoints(
                uid,
                PER_DONE_POINTS,
                "tick"
            )
            }
        }

    }

    fun addFocusPoints(
        userPreferences: UserPreferencesRepository,
        sync: SyncRepository
    ) {
        // Runs without xpMutex, and the resulting levels are only logged, never reported.
        GlobalScope.launch(Dispatchers.IO) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
            //add points to user
            val userExp = userPreferences.userExp.firstOrNull() ?: 0
            // This is the focus count before this cycle, used for the milestone check after
            // addUserFocusCycle.
            val userFocuses = userPreferences.userFocusCycles.firstOrNull() ?: 0

            val newExp: Int = userExp + PER_FOCUS_POINTS
            userPreferences.setUserExp(newExp)
            userPreferences.addUserFocusCycle()
            val currentLevel: Int = getLevelByXp(userExp) + 1
            val newLevel: Int = getLevelByXp(newExp) + 1
            Timber.e(
                "FOCCUS LEVEL TOTAL - XP: ${newExp} LEVEL: ${newLevel} " +
                        "CURRENT - XP:${userExp} LEVEL: $currentLevel"
            )
            // a new focus milestone (2, 5, 13, 34 or 89 cycles) queues a waiting message
            if (getTotalForFocuses(userFocuses + 1) > getTotalForFocuses(userFocuses)) {
                val waitingMessages =
                    userPreferences.userWaitingMessages.firstOrNull() ?: 0
                userPreferences.setUserWaitingMessages(waitingMessages + 1)
            }

            // This award is reported with the "focus" label.
            sync.addUserPoints(
                uid,
                PER_FOCUS_POINTS,
                "focus"
            )

        }

    }

    fun addFriendPoints(
        userPreferences: UserPreferencesRepository,
        sync: SyncRepository, alertCallback: (Int, Int) -> Unit,
    ) {
        // Runs without xpMutex. Like addDonePoints, it reports a level-up through alertCallback on
        // the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
            //add points to user
            val userExp = userPreferences.userExp.firstOrNull() ?: 0
            // This is the invite count before this invite.
            val invitedCount = userPreferences.usersInvited.firstOrNull() ?: 0

            val newExp: Int = userExp + PER_INVITE_POINTS
            userPreferences.setUserExp(newExp)
            userPreferences.addUserInvited()
            val currentLevel: Int = getLevelByXp(userExp) + 1
            val newLevel: Int = getLevelByXp(newExp) + 1
            Timber.e(
                "WHY LEVEL TOTAL - XP: ${newExp} LEVEL: ${newLevel} " +
                        "CURRENT - XP:${userExp} LEVEL: $currentLevel"
            )
            // the caller shows the level-up on the main thread
            if (newLevel > currentLevel) withContext(Dispatchers.Main) { alertCallback(newLevel, newExp) }

            // a new invites milestone queues a waiting message
            if (getTotalForFriendInvites(invitedCount + 1) > getTotalForFriendInvites(
                    invitedCount
                )
            ) {
                // Example: invitedCount 1 gives getTotalForFriendInvites(2) = 5 against 2 for 1,
                // so the second invite queues a message. The fifth invite queues another, and from
                // 5 upward the total stays 13.
                val waitingMessages =
                    userPreferences.userWaitingMessages.firstOrNull() ?: 0
                userPreferences.setUserWaitingMessages(waitingMessages + 1)
            }
            sync.addUserPoints(
                uid,
                PER_INVITE_POINTS,
                "invite"
            )


        }


    }

    /**
     * Gives the next completed-tasks target above the current count. Example: 50 gives 89. Every
     * value of 233 or more gives 610.
     */
    fun getTotalForCompleted(completed: Int) = when {
        completed >= 233 -> 610
        completed >= 89 -> 233
        completed >= 34 -> 89
        completed >= 13 -> 34
        else -> 13
    }

    /**
     * Maps a badge level to the count it requires. Levels outside 1 to 4, including 0 from an
     * unparsable badge, fall to 610.
     */
    fun getTotalForCompletedByLevel(level: Int) = when (level) {
        1 -> 13
        2 -> 34
        3 -> 89
        4 -> 233
        else -> 610
    }

    /**
     * Any level other than 1 to 5 yields 610.
     */
    fun getTotalForVisitsByLevel(level: Int) = when (level) {
        1 -> 5
        2 -> 13
        3 -> 34
        4 -> 89
        5 -> 233
        else -> 610
    }

    /**
     * Any level other than 1 to 5 yields 233.
     */
    fun getTotalForFocusesByLevel(level: Int) = when (level) {
        1 -> 2
        2 -> 5
        3 -> 13
        4 -> 34
        5 -> 89
        else -> 233
    }

    /**
     * Levels 3 and above, and also 0 or negative levels, yield 13.
     */
    fun getTotalForInvitesByLevel(level: Int) = when (level) {
        1 -> 2
        2 -> 5
        else -> 13
    }

    /**
     * Levels 1 to 5 pick gray, yellow, red, green and purple. Any other level, 0 included, gets
     * blue. The three icon tables below follow the same scheme.
     */
    fun getTicksBadgeByLevel(currentNum: Int) = when (currentNum) {
        1 -> R.drawable.ic_badge_moon_gray
        2 -> R.drawable.ic_badge_moon_yellow
        3 -> R.drawable.ic_badge_moon_red
        4 -> R.drawable.ic_badge_moon_green
        5 -> R.drawable.ic_badge_moon_purple
        else -> R.drawable.ic_badge_moon_blue
    }

    fun getFocusBadgeByLevel(currentNum: Int) = when (currentNum) {
        1 -> R.drawable.ic_badge_focus_gray
        2 -> R.drawable.ic_badge_focus_yellow
        3 -> R.drawable.ic_badge_focus_red
        4 -> R.drawable.ic_badge_focus_green
        5 -> R.drawable.ic_badge_focus_purple
        else -> R.drawable.ic_badge_focus_blue
    }

    fun getInviteBadgeByLevel(currentNum: Int) = when (currentNum) {
        1 -> R.drawable.ic_badge_team_gray
        2 -> R.drawable.ic_badge_team_yellow
        3 -> R.drawable.ic_badge_team_red
        4 -> R.drawable.ic_badge_team_green
        5 -> R.drawable.ic_badge_team_purple
        else -> R.drawable.ic_badge_team_blue
    }

    fun getVisitsBadgeByLevel(currentNum: Int) = when (currentNum) {
        1 -> R.drawable.ic_badge_power_gray
        2 -> R.drawable.ic_badge_power_yellow
        3 -> R.drawable.ic_badge_power_red
        4 -> R.drawable.ic_badge_power_green
        5 -> R.drawable.ic_badge_power_purple
        else -> R.drawable.ic_badge_power_blue
    }

    /**
     * Returns 1 to 6, with steps at 5, 13, 34, 89 and 233 visits.
     */
    fun getLevelForVisits(visits: Int) = when {
        visits >= 233 -> 6
        visits >= 89 -> 5
        visits >= 34 -> 4
        visits >= 13 -> 3
        visits >= 5 -> 2
        else -> 1
    }

    /**
     * Gives the next visits target. Example: 20 visits gives 34, and 233 or more gives 610.
     */
    fun getTotalForVisits(visits: Int) = when {
        visits >= 233 -> 610
        visits >= 89 -> 233
        visits >= 34 -> 89
        visits >= 13 -> 34
        visits >= 5 -> 13
        else -> 5
    }

    /**
     * Gives the next focus target. Example: 10 cycles gives 13. Counts of 89 and above all give
     * 233.
     */
    fun getTotalForFocuses(focusCycles: Int) = when {
        focusCycles >= 89 -> 233
        focusCycles >= 34 -> 89
        focusCycles >= 13 -> 34
        focusCycles >= 5 -> 13
        focusCycles >= 2 -> 5
        else -> 2
    }

    /**
     * Returns up to 7, so its top step at 233 cycles lies beyond the highest target from
     * getTotalForFocuses.
     */
    fun getLevelForFocuses(focusCycles: Int) = when {
        focusCycles >= 233 -> 7
        focusCycles >= 89 -> 6
        focusCycles >= 34 -> 5
        focusCycles >= 13 -> 4
        focusCycles >= 5 -> 3
        focusCycles >= 2 -> 2
        else -> 1
    }

    /**
     * Only two steps exist, at 2 and 5 invites. Beyond 5 the target stays 13.
     */
    fun getTotalForFriendInvites(invites: Int) = when {
        invites >= 5 -> 13
        invites >= 2 -> 5
        else -> 2
    }

    fun getLevelForFriendInvites(invites: Int) = when {
        invites >= 13 -> 4
        invites >= 5 -> 3
        invites >= 2 -> 2
        else -> 1
    }

    /**
     * An empty string gives four level-1 entries with gray icons, one per type, with type ids 0 to
     * 3 matching getTitleByType. Otherwise each comma-separated entry becomes one Achievement, in
     * string order. Example: "t2,f3" gives moon level 2 (target 34, yellow icon) and time master
     * level 3 (target 13, red icon). The passed counts are copied into each item as current
     * progress.
     */
    fun getBadgesFromString(
        context: Context,
        badges: String,
        completedTasks: Int,
        visits: Int,
        focuses: Int,
        invites: Int
    ): List<Achievement> {
        if (badges.isEmpty()) {
            val moonTitle = context.getString(R.string.badge_moon)
            val moonDesc = context.getString(R.string.badge_moon_txt)
            val moonTotal = getTotalForCompletedByLevel(1)
            val steamTitle = context.getString(R.string.badge_steam)
            val steamDesc = context.getString(R.string.badge_steam_txt)
            val steamTotal = getTotalForVisitsByLevel(1)
            val timeMasterTitle = context.getString(R.string.badge_time_master)
            val timeMasterDesc = context.getString(R.string.badge_time_master_txt)
            val timeMasterTotal = getTotalForFocusesByLevel(1)
            val teamPlayerTitle = context.getString(R.string.badge_team_player)
            val teamPlayerDesc = context.getString(R.string.badge_team_player_txt)
            val teamPlayerTotal = getTotalForInvitesByLevel(1)
            // The literal 13, 5 and 2 in the first three descriptions equal the level-1 totals
            // computed above. Team player formats its computed total instead.
            return listOf(
                Achievement(
                    0,
                    moonTitle,
                    String.format(moonDesc, 13),
                    completedTasks,
                    moonTotal,
                    1,
                    false,
                    R.drawable.ic_badge_moon_gray
                ),
                Achievement(
                    1,
                    steamTitle,
                    String.format(steamDesc, 5),
                    visits,
                    steamTotal,
                    1,
                    false,
                    R.drawable.ic_badge_power_gray
                ),
                Achievement(
                    2,
                    timeMasterTitle,
                    String.format(timeMasterDesc, 2),
                    focuses,
                    timeMasterTotal,
                    1,
                    false,
                    R.drawable.ic_badge_focus_gray
                ),
                Achievement(
                    3,
                    teamPlayerTitle,
                    String.format(teamPlayerDesc, teamPlayerTotal),
                    invites,
                    teamPlayerTotal,
                    1,
                    false,
                    R.drawable.ic_badge_team_gray
                )
            )
        } else {
            val badgeTickVal = "t"
            val badgeFocusVal = "f"
            val badgeInviteVal = "i"
            val badgeVisitsVal = "v"
            val list = mutableListOf<Achievement>()
            val moonTitle = context.getString(R.string.badge_moon)
            val moonDesc = context.getString(R.string.badge_moon_txt)
            val steamTitle = context.getString(R.string.badge_steam)
            val steamDesc = context.getString(R.string.badge_steam_txt)
            val timeMasterTitle = context.getString(R.string.badge_time_master)
            val timeMasterDesc = context.getString(R.string.badge_time_master_txt)
            val teamPlayerTitle = context.getString(R.string.badge_team_player)
            val teamPlayerDesc = context.getString(R.string.badge_team_player_txt)
            // each entry is a type letter followed by its level, e.g. "t2"
            badges.split(",").forEach {
                // Letters are checked in the order t, v, f, i. Entries with none of them are
                // skipped, and repeated letters add repeated entries.
                if (it.contains("t")) {
                    val badge =
                        (it.replace(badgeTickVal, "").toIntOrNull() ?: 0)
                    val badgeImage = getTicksBadgeByLevel(badge)
                    val totalFinished =
                        getTotalForCompletedByLevel(badge)
                    list.add(
                        Achievement(
                            0,
                            moonTitle,
                            String.format(
                                moonDesc,
                                totalFinished
                            ), completedTasks,
                            totalFinished,
                            badge,
                            false,
                            badgeImage
                        )
                    )
                } else if (it.contains("v")) {
                    val badge =
                        it.replace(badgeVisitsVal, "").toIntOrNull() ?: 0
                    val badgeImage = getVisitsBadgeByLevel(badge)
                    val totalFinished =
                        getTotalForVisitsByLevel(badge)
                    list.add(
                        Achievement(
                            1,
                            steamTitle,
                            String.format(steamDesc, totalFinished),
                            visits,
                            totalFinished,
                            badge,
                            false,
                            badgeImage
                        )
                    )
                } else if (it.contains("f")) {
                    val badge =
                        it.replace(badgeFocusVal, "").toIntOrNull() ?: 0
                    val badgeImage = getFocusBadgeByLevel(badge)
                    val totalFinished =
                        getTotalForFocusesByLevel(badge)
                    list.add(
                        Achievement(
                            2,
                            timeMasterTitle,
                            String.format(timeMasterDesc, totalFinished),
                            focuses,
                            totalFinished,
                            badge,
                            false,
                            badgeImage
                        )
                    )
                } else if (it.contains("i")) {
                    val badge =
                        it.replace(badgeInviteVal, "").toIntOrNull() ?: 0
                    val badgeImage = getInviteBadgeByLevel(badge)
                    val totalFinished =
                        getTotalForInvitesByLevel(badge)
                    list.add(
                        Achievement(
                            3,
                            teamPlayerTitle,
                            String.format(teamPlayerDesc, totalFinished),
                            invites,
                            totalFinished,
                            badge,
                            false,
                            badgeImage
                        )
                    )
                }
            }
            return list
        }

    }

    /**
     * The type ids match those given to Achievement in getBadgesFromString. Any unknown id falls
     * to team player.
     */
    fun getTitleByType(context: Context, type: Int): String = when (type) {
        0 -> context.getString(R.string.badge_moon)
        1 -> context.getString(R.string.badge_steam)
        2 -> context.getString(R.string.badge_time_master)
        else -> context.getString(R.string.badge_team_player)
    }

    /**
     * Fills the type's description with that level's target. Example: type 1, level 2 inserts 13.
     */
    fun getDescriptionByTypeAndLevel(context: Context, type: Int, currentLevel: Int): String =
        when (type) {
            0 -> String.format(
                context.getString(R.string.badge_moon_txt),
                getTotalForCompletedByLevel(currentLevel)
            )
            1 -> String.format(context.getString(R.string.badge_steam_txt), getTotalForVisitsByLevel(currentLevel))
            2 -> String.format(
                context.getString(R.string.badge_time_master_txt),
                getTotalForFocusesByLevel(currentLevel)
            )
            else -> String.format(
                context.getString(R.string.badge_team_player_txt),
                getTotalForInvitesByLevel(currentLevel)
            )
        }

}
