package com.meldevia.alldone.ui.task.adapter

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.meldevia.alldone.model.AbstractExpandableDataProvider
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import java.util.Date

/**
 * The task list's data: one group per TaskGroup, each holding its tasks as children. Group ids are
 * the group's position when the data was set, child ids the task id, so both stay stable while
 * items move.
 */
class ExpandableDataProvider : AbstractExpandableDataProvider() {

    private val mData = mutableListOf<Pair<TaskGroupData, MutableList<TaskChildData>>>()

    // the last removed child or group, for undoLastRemoval
    private var lastRemovedChild: TaskChildData? = null
    private var lastRemovedGroup: Pair<TaskGroupData, MutableList<TaskChildData>>? = null
    private var lastRemovedGroupPosition = -1
    private var lastRemovedChildPosition = -1

    class TaskGroupData(
        override val groupId: Long,
        override val title: String?,
        override var isEmptyTask: Boolean = false,
        override var isNewGroup: Boolean = false
    ) : GroupData()

    class TaskChildData(task: Task) : ChildData() {
        override var childId: Long = task.id.toLong()
        override val id: Int = task.id
        override val title: String? = task.title
        override var isEmptyTask: Boolean = task.title.isNullOrEmpty() && task.task.isNullOrEmpty()
        override var body: String? = task.task
        override var location: String? = task.distance
        override var priority: TaskPriority? = task.priority
        override var status: TaskStatus? = task.status
        override var voiceUrl: String? = task.voiceUrl
        override var repeat: String? = task.repeat
        override val bgColor: BgColor? = task.bgColor
        override var imageUrl: String? = task.imageUrl
        override var collaboratorUrl: String? = task.collaboratorId
        override var duration: Int? = task.duration
        override var date: Date? = task.startDate
        override var groupName: String? = task.groups
    }

    /**
     * Replaces all groups and children with the given task groups, in their order.
     */
    fun setData(groups: List<TaskGroup>) {
        mData.clear()
        groups.forEachIndexed { index, group ->
            mData.add(
                TaskGroupData(index.toLong(), group.title, group.items.isEmpty()) to
                        group.items.map { TaskChildData(it) }.toMutableList()
            )
        }
    }

    /**
     * Orders the children of each group by the saved order (task id -> group position, child
     * position). Tasks without a saved place in their group come first, in their given order, as
     * new tasks are placed at the top.
     */
    fun reSortData(order: HashMap<Int, Pair<Int, Int>>) {
        mData.forEachIndexed { groupPosition, (_, children) ->
            val sorted = children.sortedBy { child ->
                order[child.id]?.takeIf { it.first == groupPosition }?.second ?: -1
            }
            children.clear()
            children.addAll(sorted)
        }
    }

    override val groupCount: Int
        get() = mData.size

    override val groupsCount: Int
        get() = mData.count { !it.first.isNewGroup }

    override val totalItemsCount: Int
        get() = mData.sumOf { it.second.size }

    override fun getGroupItem(groupPosition: Int): GroupData = mData[groupPosition].first

    override fun getChildCount(groupPosition: Int): Int = mData[groupPosition].second.size

    override fun getChildItem(groupPosition: Int, childPosition: Int): ChildData? =
        mData.getOrNull(groupPosition)?.second?.getOrNull(childPosition)

    override fun moveGroupItem(fromGroupPosition: Int, toGroupPosition: Int) {
        if (fromGroupPosition == toGroupPosition) return
        mData.add(toGroupPosition, mData.removeAt(fromGroupPosition))
    }

    override fun moveChildItem(
        fromGroupPosition: Int,
        fromChildPosition: Int,
        toGroupPosition: Int,
        toChildPosition: Int
    ) {
        if (fromGroupPosition == toGroupPosition && fromChildPosition == toChildPosition) return
        val item = mData[fromGroupPosition].second.removeAt(fromChildPosition)
        mData[toGroupPosition].second.add(toChildPosition, item)
    }

    override fun removeChildItem(groupPosition: Int, childPosition: Int) {
        lastRemovedChild = mData[groupPosition].second.removeAt(childPosition)
        lastRemovedGroup = null
        lastRemovedGroupPosition = groupPosition
        lastRemovedChildPosition = childPosition
    }

    override fun removeGroupItem(groupPosition: Int) {
        lastRemovedGroup = mData.removeAt(groupPosition)
        lastRemovedChild = null
        lastRemovedGroupPosition = groupPosition
        lastRemovedChildPosition = -1
    }

    override fun updateChildItem(
        groupPosition: Int,
        childPosition: Int,
        priority: TaskPriority?,
        status: TaskStatus?,
        groupName: String?,
        date: Date?
    ) {
        val child = mData[groupPosition].second[childPosition]
        child.priority = priority
        child.status = status
        child.groupName = groupName
        child.date = date
    }

    override fun getChildPosition(id: Int): Int? {
        mData.forEach { (_, children) ->
            val position = children.indexOfFirst { it.id == id }
            if (position != -1) return position
        }
        return null
    }

    /**
     * Appends an empty group that a new group can be dropped into.
     */
    override fun addGroupItemForAddition() {
        if (mData.lastOrNull()?.first?.isNewGroup == true) return
        val groupId = (mData.maxOfOrNull { it.first.groupId } ?: -1) + 1
        mData.add(TaskGroupData(groupId, null, isEmptyTask = true, isNewGroup = true) to mutableListOf())
    }

    override fun removeGroupItemForAddition(): Boolean {
        val last = mData.lastOrNull() ?: return false
        if (!last.first.isNewGroup || last.second.isNotEmpty()) return false
        mData.removeAt(mData.size - 1)
        return true
    }

    override fun removeChildById(groupPosition: Int, id: Int): Int? {
        val children = mData.getOrNull(groupPosition)?.second ?: return null
        val position = children.indexOfFirst { it.id == id }
        if (position == -1) return null
        removeChildItem(groupPosition, position)
        return position
    }

    /**
     * Puts back the last removed child or group and returns its packed position, or
     * NO_EXPANDABLE_POSITION when nothing was removed.
     */
    override fun undoLastRemoval(): Long {
        val child = lastRemovedChild
        val group = lastRemovedGroup
        val packed = when {
            child != null && lastRemovedGroupPosition in mData.indices -> {
                val children = mData[lastRemovedGroupPosition].second
                val position = lastRemovedChildPosition.coerceIn(0, children.size)
                children.add(position, child)
                RecyclerViewExpandableItemManager.getPackedPositionForChild(lastRemovedGroupPosition, position)
            }
            group != null -> {
                val position = lastRemovedGroupPosition.coerceIn(0, mData.size)
                mData.add(position, group)
                RecyclerViewExpandableItemManager.getPackedPositionForGroup(position)
            }
            else -> RecyclerViewExpandableItemManager.NO_EXPANDABLE_POSITION
        }
        lastRemovedChild = null
        lastRemovedGroup = null
        return packed
    }
}
