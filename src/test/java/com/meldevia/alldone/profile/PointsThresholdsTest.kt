/*
 * Pins PointsManager's level curves with worked inputs: experience levels whose span doubles, and
 * count thresholds for completed tasks, visits, focus sessions and friend invites, each paired
 * with the next target shown. The last test ties targets to levels, so changing one table alone
 * breaks it.
 */
package com.meldevia.alldone.profile

import com.meldevia.alldone.ui.gamification.PointsManager
import org.junit.Assert.assertEquals
import org.junit.Test

/** The levels and targets the profile's badges are drawn from. */
class PointsThresholdsTest {

    @Test
    fun xpLevelsDoubleTheirSpanFrom34() {
        // Level 0 covers 0..33 (34 points), level 1 covers 34..101 (68) and level 2 covers
        // 102..237 (136), so 238 starts level 3.
        assertEquals(listOf(0, 0, 1, 1, 2, 3), listOf(0, 33, 34, 101, 102, 238).map(PointsManager::getLevelByXp))
    }

    @Test
    fun eachCounterReachesItsNextLevelAtItsThresholdAndNamesTheNextTarget() {
        // Completed counts move up a level at 13, 34 and 89: 12 is level 1 with target 13, and 33
        // is level 2 with target 34.
        assertEquals(listOf(1, 2, 2, 3, 6), listOf(12, 13, 33, 34, 610).map(PointsManager::getLevelForCompleted))
        assertEquals(listOf(13, 34, 34, 89, 610), listOf(12, 13, 33, 34, 610).map(PointsManager::getTotalForCompleted))
        assertEquals(listOf(1, 2, 3, 6), listOf(4, 5, 13, 233).map(PointsManager::getLevelForVisits))
        assertEquals(listOf(1, 2, 3, 7), listOf(1, 2, 5, 233).map(PointsManager::getLevelForFocuses))
        assertEquals(listOf(2, 5, 13, 233), listOf(1, 2, 5, 89).map(PointsManager::getTotalForFocuses))
        assertEquals(listOf(1, 2, 3, 4), listOf(1, 2, 5, 13).map(PointsManager::getLevelForFriendInvites))
        // At 13 invites, which is level 4, the target stays 13 instead of naming a higher one.
        assertEquals(listOf(2, 5, 13, 13), listOf(1, 2, 5, 13).map(PointsManager::getTotalForFriendInvites))
    }

    @Test
    fun aLevelsTargetIsWhereTheNextLevelStarts() {
        (1..5).forEach { level ->
            val target = PointsManager.getTotalForCompletedByLevel(level)
            // Level 1 example: its target is 13, so 13 gives level 2 and 12 still gives level 1.
            assertEquals(level + 1, PointsManager.getLevelForCompleted(target))
            assertEquals(level, PointsManager.getLevelForCompleted(target - 1))
        }
    }
}
