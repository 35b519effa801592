/*
 * Declares the contract for a two-level list of task groups and their child tasks, where each
 * child is addressed by a group position plus a position inside that group. Implementations report
 * counts and items for display, and change the structure by moving, removing and updating groups
 * or children. Groups and children share a base type with a title and an empty-task flag. Groups
 * add an id and a new-group flag, while children carry the task's fields. A removal can be
 * reverted through undoLastRemoval.
 */
package com.meldevia.alldone.model

import java.util.Date

abstract class AbstractExpandableDataProvider {
    abstract val groupCount: Int
    abstract fun getGroupItem(groupPosition: Int): GroupData?
    abstract fun getChildCount(groupPosition: Int): Int
    abstract fun getChildItem(groupPosition: Int, childPosition: Int): ChildData?
    abstract fun moveGroupItem(fromGroupPosition: Int, toGroupPosition: Int)
    /**
     * Takes a target group as well as a target position, so a child can move from one group into
     * another.
     */
    abstract fun moveChildItem(
        fromGroupPosition: Int,
        fromChildPosition: Int,
        toGroupPosition: Int,
        toChildPosition: Int
    )
    abstract fun removeChildItem(groupPosition: Int, childPosition: Int)
    abstract fun removeGroupItem(groupPosition: Int)
    abstract fun updateChildItem(
        groupPosition: Int, childPosition: Int,
        priority: TaskPriority?, status: TaskStatus?,
        groupName: String?, date: Date?
    )
    /**
     * Gives group rows and child rows the same title and empty-task flag, so code can read either
     * level through one type.
     */
    abstract class BaseData {
        abstract val title: String?
        abstract var isEmptyTask: Boolean
    }

    abstract class GroupData : BaseData() {
        abstract val groupId: Long
        abstract var isNewGroup: Boolean
    }

    abstract class ChildData : BaseData() {
        abstract var childId: Long
        abstract val id: Int
        abstract var body: String?
        abstract var location: String?
        abstract var priority: TaskPriority?
        abstract var status: TaskStatus?
        abstract var voiceUrl: String?
        abstract var repeat: String?
        abstract val bgColor: BgColor?
        abstract var imageUrl: String?
        abstract var collaboratorUrl: String?
        abstract var duration: Int?
        abstract var date: Date?
        abstract var groupName: String?
    }

    abstract fun getChildPosition(id: Int) : Int?
    abstract fun addGroupItemForAddition()
    abstract val groupsCount: Int
    abstract fun removeGroupItemForAddition(): Boolean
    abstract fun removeChildById(groupPosition: Int, id: Int) : Int?
    abstract val totalItemsCount: Int
    abstract fun undoLastRemoval(): Long
}
