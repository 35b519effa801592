/*
 * Binds tasks into an expandable, drag-sortable list for RecyclerView, with one header row per
 * group and one card per task, using the advrecyclerview expandable and draggable adapter
 * contracts. Counts, ids and items come from mProvider; each bind reads the group and child, and
 * the public flags sortType, isAmPm, isGreen, isYellow and selectedHashmap decide labels, colours,
 * selection strokes and whether a drag handle shows. Clicks, long clicks, plus taps and finished
 * child moves go to the EventListener set through setEventListener. Only child rows can be
 * dragged, and only from the drag icon, which shows only for selected tasks. Collaborator avatars
 * are loaded from disk or fetched in the background.
 */
package com.meldevia.alldone.ui.task.adapter

import android.content.Context
import android.net.Uri
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemState
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.meldevia.alldone.R
import com.meldevia.alldone.SORT_PRIORITY
import com.meldevia.alldone.SORT_STATUS
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setStrike
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.ui.calendar.DateUtils
import com.meldevia.alldone.util.ColorsHelper
import com.meldevia.alldone.util.ReminderParser
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Stable ids are switched on at construction, so the ids from getGroupId and getChildId must stay
 * fixed for each group and task across moves.
 */
class ItemsDraggableExpandableAdapter(
    val mExpandableItemManager: RecyclerViewExpandableItemManager,
    dataProvider: ExpandableDataProvider
) : AbstractExpandableItemAdapter<ItemsDraggableExpandableAdapter.MyGroupViewHolder, ItemsDraggableExpandableAdapter.MyChildViewHolder>(),
    ExpandableDraggableItemAdapter<ItemsDraggableExpandableAdapter.MyGroupViewHolder, ItemsDraggableExpandableAdapter.MyChildViewHolder> {
    /**
     * Compared with SORT_STATUS and SORT_PRIORITY: when it matches one of them, the card's status
     * or priority is read from its group's title instead of from the task itself.
     */
    var sortType = 0
    var mProvider: ExpandableDataProvider = dataProvider

    /**
     * Passed to DateUtils.getTaskDate when the reminder text is formatted.
     */
    var isAmPm = false
    /**
     * Picks the theme colour for the arrow, the counter and the selection stroke; isYellow is
     * tested first, so it wins when both flags are set.
     */
    var isGreen = false
    var isYellow = false
    /**
     * Maps a group position to the ids of the selected tasks in that group; a listed task gets the
     * drag icon and a thicker stroke. Any move of a group or a child replaces it with an empty
     * map.
     */
    var selectedHashmap = HashMap<Int, ArrayList<Int>>()
    private var mEventListener: EventListener? = null

    /**
     * Created on first use, which is the first collaborator avatar that has to be fetched.
     */
    private val sync: SyncRepository by lazy { SyncRepository() }

    init {
        setHasStableIds(true)
    }

    /**
     * Callbacks for the host; every call here is skipped while no listener is set.
     */
    interface EventListener {
        fun onItemViewClicked(v: View?)
        fun onItemLongClicked(v: View?)
        fun onPlusClicked(v: View?)
        /**
         * Called before the provider reorders its data, so the positions still refer to the order
         * before the move.
         */
        fun onDraggedItem(
            fromGroup: Int, toGroup: Int, fromChild: Int,
            toChild: Int
        )
    }

    /**
     * Each holder keeps its own expand state, which the expandable item manager reads and writes
     * through these overrides; onBindGroupViewHolder checks it to decide whether to update the
     * arrow.
     */
    abstract inner class MyBaseViewHolder(v: View) : AbstractDraggableItemViewHolder(v),
        ExpandableItemViewHolder {
        private val mExpandState = ExpandableItemState()
        override fun getExpandStateFlags() = mExpandState.flags
        override fun getExpandState() = mExpandState
        override fun setExpandStateFlags(flags: Int) {
            mExpandState.flags = flags
        }

    }

    inner class MyGroupViewHolder(v: View) : MyBaseViewHolder(v) {
        val container = v.findViewById<View>(R.id.group_container)
        val expandClickView = v.findViewById<View>(R.id.group_expand_click)
        val mIndicator = v.findViewById<ExpandableItemIndicator>(R.id.group_arrow)
        val groupTitle = v.findViewById<TextView>(R.id.group_title)
        val counterText = v.findViewById<TextView>(R.id.group_count)
        val groupPlusIcon = v.findViewById<ImageView>(R.id.group_plus)
    }

    inner class MyChildViewHolder(v: View) : MyBaseViewHolder(v) {
        val mContainer = v.findViewById<MaterialCardView>(R.id.task_card)
        val taskCardBg = v.findViewById<ConstraintLayout>(R.id.card_background)
        val taskDragIcon = v.findViewById<ImageView>(R.id.card_drag)
        val taskTitle = v.findViewById<TextView>(R.id.task_title)
        val taskBody = v.findViewById<TextView>(R.id.task_body)
        val taskBottomReminder = v.findViewById<TextView>(R.id.task_reminder)
        val taskBottomRepeat = v.findViewById<TextView>(R.id.task_repeat)
        val taskBottomDuration = v.findViewById<TextView>(R.id.task_duration)
        val taskStatus = v.findViewById<TextView>(R.id.task_progress_text)
        val taskPriority = v.findViewById<TextView>(R.id.task_priority_text)
        val taskStatusIcon = v.findViewById<ImageView>(R.id.task_progress)
        val taskPriorityIcon = v.findViewById<ImageView>(R.id.task_priority)
        val taskLine = v.findViewById<View>(R.id.task_line)
        /**
         * Captured when the holder is built, before any bind has changed the backgrounds, so a
         * card with no colour can have the layout's defaults restored later.
         */
        val defaultCardBg = taskCardBg.background?.constantState
        val defaultLineBg = taskLine.background?.constantState

        /**
         * Three checkbox slots and three number or bullet slots show the first three ticks of the
         * body; index 0, 1 and 2 of the ticks map to the rows ending in 1, 2 and 3.
         */
        val taskExtraTick1 = v.findViewById<CheckBox>(R.id.check_text1)
        val taskExtraTick2 = v.findViewById<CheckBox>(R.id.check_text2)
        val taskExtraTick3 = v.findViewById<CheckBox>(R.id.check_text3)
        /**
         * One view for the whole card, shared by all three tick slots.
         */
        val taskExtraEdit1 = v.findViewById<TextView>(R.id.check_edit_extra_1)

        val taskExtraNumber = v.findViewById<LinearLayout>(R.id.check_text_number1)
        val taskExtraNumberTitle = v.findViewById<TextView>(R.id.check_text_number_title)
        val taskExtraNumberText = v.findViewById<TextView>(R.id.check_text_edit_text1)

        val taskExtraNumber2 = v.findViewById<LinearLayout>(R.id.check_text_number2)
        val taskExtraNumberTitle2 = v.findViewById<TextView>(R.id.check_text_number_title2)
        val taskExtraNumberText2 = v.findViewById<TextView>(R.id.check_text_edit_text2)

        val taskExtraNumber3 = v.findViewById<LinearLayout>(R.id.check_text_number3)
        val taskExtraNumberTitle3 = v.findViewById<TextView>(R.id.check_text_number_title3)
        val taskExtraNumberText3 = v.findViewById<TextView>(R.id.check_text_edit_text3)

        val taskExtraContainer = v.findViewById<LinearLayout>(R.id.task_body_extra)
        val extraDots = v.findViewById<TextView>(R.id.extra_dots)

        val taskCollaborationImage1 = v.findViewById<ShapeableImageView>(R.id.task_collab_1)
        val taskCollaborationImage2 = v.findViewById<ShapeableImageView>(R.id.task_collab_2)
        val taskCollaborationImage3 = v.findViewById<ShapeableImageView>(R.id.task_collab_3)
        val tasksColalborationLayout = v.findViewById<LinearLayout>(R.id.task_collabs_layout)
    }

    /**
     * Returns true so the long click is consumed and no ordinary click follows it.
     */
    private fun onItemLongClick(v: View?): Boolean {
        mEventListener?.onItemLongClicked(v)
        return true
    }

    /**
     * Created once and shared by all holders, so a bind only swaps listener references.
     */
    private val mItemViewOnClickListener = View.OnClickListener { v ->
        mEventListener?.onItemViewClicked(v)
    }

    private val mPlusOnClickListener = View.OnClickListener { v ->
        mEventListener?.onPlusClicked(v)
    }

    private val mItemViewOnLongClickListener = View.OnLongClickListener { v ->
        onItemLongClick(v)
    }


    override fun getGroupCount(): Int {
        return mProvider.groupCount
    }

    override fun getChildCount(groupPosition: Int): Int {
        return mProvider.getChildCount(groupPosition)
    }

    /**
     * Positions are forwarded to the provider without checks; an out-of-range group position fails
     * there.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return mProvider.getGroupItem(groupPosition).groupId
    }

    /**
     * Falls back to id 0 when the provider has no child at that position.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return mProvider.getChildItem(groupPosition, childPosition)?.childId ?: 0
    }

    /**
     * There is only one header layout and one card layout, so both types are always 0.
     */
    override fun getGroupItemViewType(groupPosition: Int): Int {
        return 0
    }

    override fun getChildItemViewType(groupPosition: Int, childPosition: Int): Int {
        return 0
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyGroupViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.item_group, parent, false)
        return MyGroupViewHolder(v)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v = inflater.inflate(R.layout.item_task, parent, false)
        return MyChildViewHolder(v)
    }

    /**
     * An empty group shows the plus icon, has its arrow and counter hidden, and routes a tap on
     * the whole row to onPlusClicked. A group with children instead enables the expand area, which
     * onCheckCanExpandOrCollapseGroup reads to allow or refuse expanding.
     */
    override fun onBindGroupViewHolder(holder: MyGroupViewHolder, groupPosition: Int, viewType: Int) {
        val item = mProvider.getGroupItem(groupPosition)
        val count = getChildCount(groupPosition)
        holder.groupPlusIcon.visibility = if (count == 0) View.VISIBLE else View.GONE

        holder.mIndicator.visibility = if (count > 0) View.VISIBLE else View.GONE
        holder.mIndicator.setBackgroundResource(
            if (isYellow)
                R.drawable.ic_arrow_down_yellow
            else if (isGreen)
                R.drawable.ic_arrow_down_green
            else
                R.drawable.ic_arrow_down
        )

        // Both flags are also read back by onCheckCanExpandOrCollapseGroup, so changing them here
        // changes whether the manager may expand the group.
        holder.expandClickView.isEnabled = count > 0
        holder.expandClickView.isClickable = count > 0

        if (count == 0) {
            // The listener of the other view is cleared each time because holders are recycled
            // between empty and non-empty groups.
            holder.container.setOnClickListener(mPlusOnClickListener)
            holder.expandClickView.setOnClickListener(null)
        } else {
            holder.expandClickView.setOnClickListener(mItemViewOnClickListener)
            holder.container.setOnClickListener(null)

            val dragState = holder.dragState
            val expandState = holder.expandState

            // The arrow is only reset when the drag or expand state changed since the last bind,
            // and it animates only when the expanded state itself flipped.
            if (dragState.isUpdated() || expandState.isUpdated()) {
                val animateIndicator = expandState.hasExpandedStateChanged()
                holder.mIndicator.setExpandedState(expandState.isExpanded(), animateIndicator, isYellow, isGreen)
            }
        }
        holder.groupTitle.text = item.title

        if (count > 0) {
            holder.counterText.text = mProvider.getChildCount(groupPosition).toString()
            holder.counterText.visibility = View.VISIBLE
        } else {
            holder.counterText.visibility = View.GONE
        }
        val counterColor = if (isYellow)
            R.color.colorPrimaryYellowDark
        else if (isGreen)
            R.color.colorPrimaryGreenDark
        else
            R.color.item_stroke
        holder.counterText.setTextColor(
            ContextCompat.getColor(holder.itemView.context, counterColor)
        )
    }

    /**
     * Fills a task card from the child item, which may be null; every null field hides its view,
     * so a null item shows an empty card. Each view is set on both branches because recycled
     * holders keep the previous task's state.
     */
    override fun onBindChildViewHolder(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        viewType: Int
    ) {
        val item = mProvider.getChildItem(groupPosition, childPosition)
        val group = mProvider.getGroupItem(groupPosition)
        val groupTitle = group.title
        // Both start from the group title and stay null unless sortType matches; the checks
        // further down replace them with the item's own values in every other sort.
        var statusGroup = getStatusByName(groupTitle, sortType, holder.itemView.context)
        var priorityGroup = getPriorityByName(groupTitle, sortType, holder.itemView.context)
        val collaborations = item?.collaboratorUrl
        // Lazy, so the image file is only resolved for collaborator slots that are actually used.
        // Slots are the files <task id>_collab1.jpg to _collab3.jpg in the app files.
        val firstImage = lazy(CollaboratorImage1File(holder, item))
        val secondImage = lazy(CollaboratorImage2File(holder, item))
        val thirdImage = lazy(CollaboratorImage3File(holder, item))
        var isPassed = false
        holder.mContainer.setOnClickListener(mItemViewOnClickListener)
        holder.mContainer.setOnLongClickListener(mItemViewOnLongClickListener)

        holder.taskTitle.text = item?.title
        // An empty title is hidden as well as a null one.
        holder.taskTitle.visibility = if (item?.title.isNullOrEmpty()) View.GONE else View.VISIBLE

        val bodyText = item?.body?.removeTicksFromString()
        holder.taskBody.visibility = if (bodyText.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.taskBody.text = bodyText

        // The container follows the raw body being non-null, even when the text without ticks is
        // empty; it is hidden again further down if the body has no ticks at all.
        holder.taskExtraContainer.visibility = if (item?.body != null) View.VISIBLE else View.GONE

        val bodyObject = item?.body
        if (bodyObject != null) {
            val ticks = bodyObject.getTicksFromString()

            // Only three ticks fit, so the dots show that the body holds more than three.
            holder.extraDots.visibility = if (ticks.size > 3) View.VISIBLE else View.GONE

            // Consecutive numbered ticks count up from 1 and any other tick resets the count and
            // stores -1. For a number, number, checkbox body the array ends as 1, 2, -1, so the
            // labels are "1." and "2."; for number, checkbox, number it is 1, -1, 1.
            var number = 0
            val arrayOfNumbers = arrayOf(0, 1, 2)

            for (i in 0..2) {
                val node = if (ticks.size > i) ticks[i] else null

                if (node != null) {
                    val stringNode = node.stringNode
                    if (stringNode?.isNumber == true) {
                        number += 1
                        arrayOfNumbers[i] = number
                    } else {
                        arrayOfNumbers[i] = -1
                        number = 0
                    }

                    // A tick without a string node clears its slot and shows its extra text in the
                    // shared edit view. A tick that has one hides that view, so the last of the
                    // first three slots decides its final state.
                    if (stringNode == null) {
                        hideAll(holder, i)
                        if (node.extraEditText?.isNotEmpty() == true) {
                            holder.taskExtraEdit1.text = node.extraEditText
                            holder.taskExtraEdit1.visibility = View.VISIBLE
                        } else {
                            holder.taskExtraEdit1.text = ""
                            holder.taskExtraEdit1.visibility = View.GONE
                        }
                    } else {
                        holder.taskExtraEdit1.text = ""
                        holder.taskExtraEdit1.visibility = View.GONE
                        if (stringNode.isNumber) {
                            // The label is the running number with a dot, such as "2.", and the
                            // node text goes beside it.
                            showNumberTick(holder, i, "${arrayOfNumbers[i]}.", stringNode.str.orEmpty())
                        } else if (stringNode.isBullet) {
                            showBulletTick(holder, i, "•", stringNode.str.orEmpty())
                        } else {
                            showBoxTick(holder, i, stringNode.checked, stringNode.str.orEmpty())
                        }
                    }

                } else {
                    hideAll(holder, i)
                }
            }

            // With no tick that lacks a string node, the shared edit view has nothing to show.
            val firstNoTickItem = ticks.firstOrNull { it.stringNode == null }
            if (firstNoTickItem == null) {
                holder.taskExtraEdit1.text = ""
                holder.taskExtraEdit1.visibility = View.GONE
                if (ticks.isEmpty()) {
                    holder.taskExtraContainer.visibility = View.GONE
                }
            }
        }
        if (bodyObject == null) {
            holder.extraDots.visibility = View.GONE
        }

        // The row is visible for any non-null value, including an empty one, while the three
        // images are hidden in that case below.
        holder.tasksColalborationLayout.visibility = if (collaborations != null) View.VISIBLE else View.GONE

        if (collaborations != null) {
            if (collaborations.isNotEmpty()) {
                val allUrls: ArrayList<String> = arrayListOf()
                // With a comma, only entries holding "!", "[" and "]" are kept, so
                // "[a!1],,junk,[b!2]" gives "[a!1]" and "[b!2]". Without a comma the whole value
                // is taken unchecked.
                if (collaborations.contains(",")) {
                    val list = collaborations.split(",").filter { it.isNotEmpty() }
                    for (url in list) {
                        if (url.contains("!") && url.contains("[") && url.contains("]")) {
                            allUrls.add(url)
                        }
                    }
                } else allUrls.add(collaborations)

                // Each index widens the visible run of images: index 0 shows one, index 1 two, and
                // any later index shows all three. Every index from 2 on loads into the third
                // image and its file, so with four entries the fourth is loaded last.
                allUrls.forEachIndexed { index, collaboratorUrl ->
                    when (index) {
                        0 -> {
                            loadCollaboratorImage(
                                collaboratorUrl,
                                firstImage.value,
                                holder.taskCollaborationImage1
                            )
                            holder.taskCollaborationImage1.visibility = View.VISIBLE
                            holder.taskCollaborationImage2.visibility = View.GONE
                            holder.taskCollaborationImage3.visibility = View.GONE
                        }
                        1 -> {
                            loadCollaboratorImage(
                                collaboratorUrl,
                                secondImage.value,
                                holder.taskCollaborationImage2
                            )
                            holder.taskCollaborationImage1.visibility = View.VISIBLE
                            holder.taskCollaborationImage2.visibility = View.VISIBLE
                            holder.taskCollaborationImage3.visibility = View.GONE
                        }
                        else -> {
                            loadCollaboratorImage(
                                collaboratorUrl,
                                thirdImage.value,
                                holder.taskCollaborationImage3
                            )
                            holder.taskCollaborationImage1.visibility = View.VISIBLE
                            holder.taskCollaborationImage2.visibility = View.VISIBLE
                            holder.taskCollaborationImage3.visibility = View.VISIBLE
                        }
                    }
                }
            } else {
                holder.taskCollaborationImage1.visibility = View.GONE
                holder.taskCollaborationImage2.visibility = View.GONE
                holder.taskCollaborationImage3.visibility = View.GONE
            }
        } else {
            holder.taskCollaborationImage1.visibility = View.GONE
            holder.taskCollaborationImage2.visibility = View.GONE
            holder.taskCollaborationImage3.visibility = View.GONE
        }

        // A reminder that lies before the current time is shown struck through.
        if (item?.date != null) {
            isPassed = isTimePassed(item.date!!)
            if (isPassed) {
                val date = DateUtils.getTaskDate(item.date!!, isAmPm)
                val spannable = SpannableString(date)
                val strike = spannable.setStrike(0, spannable.length)
                holder.taskBottomReminder.text = strike
            } else {
                holder.taskBottomReminder.text = DateUtils.getTaskDate(item.date!!, isAmPm)
            }
            holder.taskBottomReminder.visibility = View.VISIBLE
        } else {
            holder.taskBottomReminder.visibility = View.GONE
        }

        // Outside status sort the task's own status is used, and outside priority sort its own
        // priority.
        if (sortType != SORT_STATUS) {
            statusGroup = item?.status
        }

        if (sortType != SORT_PRIORITY) {
            priorityGroup = item?.priority
        }

        val duration = item?.duration
        if (duration != null) {
            // Read as a pair whose first value goes with the hour string and second with the
            // minute string. For 0 and 45 the text is 45 plus the minute string; for 2 and 0 it is
            // 2 plus the hour string; for 1 and 30 it is 1 with the hour string, a space, then 30
            // with the minute string.
            val minutesHours = ReminderParser.secondsToHHmm(duration)

            val formatted = if (minutesHours.first == 0) {
                String.format("%d" + holder.itemView.context.getString(R.string.m), minutesHours.second)
            } else {
                if (minutesHours.second == 0)
                    String.format("%d" + holder.itemView.context.getString(R.string.h), minutesHours.first)
                else
                    String.format(
                        "%d" + holder.itemView.context.getString(R.string.h) + " %d" + holder.itemView.context.getString(
                            R.string.m
                        ),
                        minutesHours.first, minutesHours.second
                    )
            }
            holder.taskBottomDuration.text = formatted
            holder.taskBottomDuration.visibility = View.VISIBLE
        } else {
            holder.taskBottomDuration.visibility = View.GONE
        }

        holder.taskBottomRepeat.visibility = if (item?.repeat != null) View.VISIBLE else View.GONE
        // The icon and label of each badge are hidden together when no status or priority was
        // found, and the when blocks below only set colour and text.
        holder.taskStatusIcon.visibility = if (statusGroup == null) View.GONE else View.VISIBLE
        holder.taskStatus.visibility = if (statusGroup == null) View.GONE else View.VISIBLE
        holder.taskPriorityIcon.visibility = if (priorityGroup == null) View.GONE else View.VISIBLE
        holder.taskPriority.visibility = if (priorityGroup == null) View.GONE else View.VISIBLE

        when (statusGroup) {
            TaskStatus.TODO -> {
                holder.taskStatusIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_todo))
                holder.taskStatus.text = holder.itemView.context.getString(R.string.to_do)
            }
            TaskStatus.IN_PROGRESS -> {
                holder.taskStatusIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_progress))
                holder.taskStatus.text = holder.itemView.context.getString(R.string.in_progress)
            }
            TaskStatus.DONE -> {
                holder.taskStatusIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_done))
                holder.taskStatus.text = holder.itemView.context.getString(R.string.done)
            }
            else -> {
            }
        }

        when (priorityGroup) {
            TaskPriority.LOW -> {
                holder.taskPriorityIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_todo))
                holder.taskPriority.text = holder.itemView.context.getString(R.string.priority_low)
            }
            TaskPriority.MEDIUM -> {
                holder.taskPriorityIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_medium))
                holder.taskPriority.text = holder.itemView.context.getString(R.string.priority_medium)
            }
            TaskPriority.HIGH -> {
                holder.taskPriorityIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_high))
                holder.taskPriority.text = holder.itemView.context.getString(R.string.priority_high)
            }
            TaskPriority.CRITICAL -> {
                holder.taskPriorityIcon.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.icon_critical))
                holder.taskPriority.text = holder.itemView.context.getString(R.string.priority_critical)
            }
            else -> {
            }
        }

        // The block after this one sets the same bottom padding again, so the final value is 0
        // only when title and body are both non-empty and 8 px otherwise.
        if (item?.body.isNullOrEmpty()) {
            holder.taskTitle.setPaddingRelative(0, 0, 0, getPx(6))
        } else {
            holder.taskTitle.setPaddingRelative(0, 0, 0, 0)
        }

        if (item?.title?.isNotEmpty() == true && item.body?.isNotEmpty() == true) {
            holder.taskTitle.setPaddingRelative(0, 0, 0, 0)
        } else {
            holder.taskTitle.setPaddingRelative(0, 0, 0, getPx(8))
        }

        // The divider shows when the card has any bottom content, that is a repeat, duration,
        // reminder or collaborator value.
        holder.taskLine.visibility = if (item?.repeat == null && item?.duration == null && item?.date == null && collaborations == null) View.GONE else View.VISIBLE

        val bgColor = item?.bgColor

        // A custom colour sets the card colour and a matching line colour from ColorsHelper.
        // Without one, fresh copies of the saved default drawables are set, because a recycled
        // holder may still carry another task's colour.
        if (bgColor != null) {
            val color = bgColor.resId
            val stroke = ColorsHelper.getStrokeColors(holder.itemView.context, color)
            holder.taskCardBg.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, color))
            holder.taskLine.setBackgroundColor(stroke)
        } else {
            holder.taskCardBg.background = holder.defaultCardBg?.newDrawable()
            holder.taskLine.background = holder.defaultLineBg?.newDrawable()
        }

        // Only a selected task shows the drag icon, and onCheckChildCanStartDrag only lets a drag
        // start on that visible icon.
        holder.taskDragIcon.visibility =
            if (selectedHashmap[groupPosition]?.contains(item?.id) == true) View.VISIBLE else View.GONE

        val selectedColor = if (isYellow)
            R.color.colorPrimaryYellowDark
        else if (isGreen)
            R.color.colorPrimaryGreenDark
        else
            R.color.item_stroke

        holder.mContainer.apply {
            // Selected cards get a 2 px stroke in the theme colour. Others get a 1 px grey stroke
            // only when their colour is clearWhite, and no stroke otherwise.
            if (selectedHashmap[groupPosition]?.contains(item?.id) == true) {
                strokeWidth = getPx(2)
                setStrokeColor(ContextCompat.getColor(holder.itemView.context, selectedColor))
            } else {
                val isWhite = item?.bgColor?.resId == R.color.clearWhite
                strokeWidth = if (isWhite) getPx(1) else 0
                setStrokeColor(ContextCompat.getColor(holder.itemView.context, R.color.clearGrey))
            }
        }
    }

    /**
     * Expects an entry like "[a!1]", which gives the first part "a" and the id "1"; with no "!"
     * the id is null.
     */
    private fun loadCollaboratorImage(
        collaboratorUrl: String,
        file: File,
        image: ShapeableImageView
    ) {
        val email = collaboratorUrl.substringAfter("[").substringBefore("]").split("!")[0]
        val id = collaboratorUrl.substringAfter("[").substringBefore("]").split("!").getOrNull(1)
        // The file is stored as the view's tag so a background result is only applied if the view,
        // possibly rebound to another task since, still points at the same file.
        image.tag = file

        // A file already on disk is shown directly, and an entry without an id gets the fallback
        // image. Otherwise it is fetched on the IO dispatcher and the view is updated on Main if
        // it still shows that file. On any failure the error is logged and the fallback image is
        // set, also on Main.
        if (file.exists()) {
            image.setImageURI(Uri.fromFile(file))
        } else if (id == null) {
            setDefaultCollaboratorImage(image)
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val imageFile =
                        sync.getCollabProfilePic(email, id, file)
                    launch(Dispatchers.Main) {
                        if (image.tag == file) setCollaboratorImage(imageFile, image)
                    }
                } catch (e: Exception) {
                    Timber.e("collab url: $collaboratorUrl error: ${e.message}")
                    launch(Dispatchers.Main) {
                        if (image.tag == file) setDefaultCollaboratorImage(image)
                    }
                }
            }
        }
    }

    /**
     * The title is matched against the localized labels by containment, from critical down to low,
     * and the first match wins; any other sort returns null.
     */
    private fun getPriorityByName(groupTitle: String?, sort: Int, context: Context): TaskPriority? {
        var priority: TaskPriority? = null

        if (sort == SORT_PRIORITY && groupTitle != null) {
            priority = when {
                groupTitle.contains(context.getString(R.string.priority_critical)) -> TaskPriority.CRITICAL
                groupTitle.contains(context.getString(R.string.priority_high)) -> TaskPriority.HIGH
                groupTitle.contains(context.getString(R.string.priority_medium)) -> TaskPriority.MEDIUM
                groupTitle.contains(context.getString(R.string.priority_low)) -> TaskPriority.LOW
                else -> null
            }
        }

        return priority
    }

    /**
     * Same matching for status labels, testing in progress before to do and done; the first label
     * contained in the title decides.
     */
    private fun getStatusByName(groupTitle: String?, sort: Int, context: Context): TaskStatus? {
        var status: TaskStatus? = null

        if (sort == SORT_STATUS && groupTitle != null) {
            status = when {
                groupTitle.contains(context.getString(R.string.in_progress)) -> TaskStatus.IN_PROGRESS
                groupTitle.contains(context.getString(R.string.to_do)) -> TaskStatus.TODO
                groupTitle.contains(context.getString(R.string.done)) -> TaskStatus.DONE
                else -> null
            }
        }

        return status
    }

    /**
     * Shows the checkbox for the given slot and hides that slot's number row; positions other than
     * 0, 1 and 2 change nothing.
     */
    private fun showBoxTick(holder: MyChildViewHolder, position: Int, checked: Boolean, string: String) {
        when (position) {
            0 -> {
                holder.taskExtraNumber.visibility = View.GONE
                holder.taskExtraNumberTitle.visibility = View.GONE
                holder.taskExtraNumberText.visibility = View.GONE
                holder.taskExtraTick1.visibility = View.VISIBLE

                holder.taskExtraTick1.manageSpannable(checked, string)
            }
            1 -> {
                holder.taskExtraNumber2.visibility = View.GONE
                holder.taskExtraNumberTitle2.visibility = View.GONE
                holder.taskExtraNumberText2.visibility = View.GONE
                holder.taskExtraTick2.visibility = View.VISIBLE

                holder.taskExtraTick2.manageSpannable(checked, string)
            }
            2 -> {
                holder.taskExtraNumber3.visibility = View.GONE
                holder.taskExtraNumberTitle3.visibility = View.GONE
                holder.taskExtraNumberText3.visibility = View.GONE
                holder.taskExtraTick3.visibility = View.VISIBLE

                holder.taskExtraTick3.manageSpannable(checked, string)
            }
            else -> {
            }
        }
    }

    /**
     * Hides the slot's checkbox and shows its number row, putting the first text in the title view
     * and the second in the text view. The caller passes the bullet sign first and the tick text
     * second.
     */
    private fun showBulletTick(holder: MyChildViewHolder, position: Int, string: String, bullet: String) {
        when (position) {
            0 -> {
                holder.taskExtraTick1.visibility = View.GONE
                holder.taskExtraNumber.visibility = View.VISIBLE
                holder.taskExtraNumberTitle.visibility = View.VISIBLE
                holder.taskExtraNumberText.visibility = View.VISIBLE

                holder.taskExtraNumberTitle.text = string
                holder.taskExtraNumberText.text = bullet
            }
            1 -> {
                holder.taskExtraTick2.visibility = View.GONE
                holder.taskExtraNumber2.visibility = View.VISIBLE
                holder.taskExtraNumberTitle2.visibility = View.VISIBLE
                holder.taskExtraNumberText2.visibility = View.VISIBLE

                holder.taskExtraNumberTitle2.text = string
                holder.taskExtraNumberText2.text = bullet
            }
            2 -> {
                holder.taskExtraTick3.visibility = View.GONE
                holder.taskExtraNumber3.visibility = View.VISIBLE
                holder.taskExtraNumberTitle3.visibility = View.VISIBLE
                holder.taskExtraNumberText3.visibility = View.VISIBLE

                holder.taskExtraNumberTitle3.text = string
                holder.taskExtraNumberText3.text = bullet
            }
            else -> {
            }
        }
    }

    /**
     * Does the same view work as showBulletTick; the caller passes a label such as "1." instead of
     * the bullet.
     */
    private fun showNumberTick(holder: MyChildViewHolder, position: Int, string: String, bullet: String) {
        when (position) {
            0 -> {
                holder.taskExtraTick1.visibility = View.GONE
                holder.taskExtraNumber.visibility = View.VISIBLE
                holder.taskExtraNumberTitle.visibility = View.VISIBLE
                holder.taskExtraNumberText.visibility = View.VISIBLE

                holder.taskExtraNumberTitle.text = string
                holder.taskExtraNumberText.text = bullet
            }
            1 -> {
                holder.taskExtraTick2.visibility = View.GONE
                holder.taskExtraNumber2.visibility = View.VISIBLE
                holder.taskExtraNumberTitle2.visibility = View.VISIBLE
                holder.taskExtraNumberText2.visibility = View.VISIBLE

                holder.taskExtraNumberTitle2.text = string
                holder.taskExtraNumberText2.text = bullet
            }
            2 -> {
                holder.taskExtraTick3.visibility = View.GONE

                holder.taskExtraNumber3.visibility = View.VISIBLE
                holder.taskExtraNumberTitle3.visibility = View.VISIBLE
                holder.taskExtraNumberText3.visibility = View.VISIBLE

                holder.taskExtraNumberTitle3.text = string
                holder.taskExtraNumberText3.text = bullet
            }
            else -> {
            }
        }
    }

    /**
     * Hides both the checkbox and the number row of one slot.
     */
    private fun hideAll(holder: MyChildViewHolder, position: Int) {
        when (position) {
            0 -> {
                holder.taskExtraNumber.visibility = View.GONE
                holder.taskExtraNumberTitle.visibility = View.GONE
                holder.taskExtraNumberText.visibility = View.GONE
                holder.taskExtraTick1.visibility = View.GONE
            }
            1 -> {
                holder.taskExtraNumber2.visibility = View.GONE
                holder.taskExtraNumberTitle2.visibility = View.GONE
                holder.taskExtraNumberText2.visibility = View.GONE
                holder.taskExtraTick2.visibility = View.GONE
            }
            2 -> {
                holder.taskExtraNumber3.visibility = View.GONE
                holder.taskExtraNumberTitle3.visibility = View.GONE
                holder.taskExtraTick3.visibility = View.GONE
                holder.taskExtraNumberText3.visibility = View.GONE
            }
            else -> {
            }
        }
    }

    /**
     * Visibility, check state, text and alpha are set first because a recycled checkbox may still
     * hold the previous tick's strike and fade. A checked, non-empty text is struck through,
     * tinted with the hint colour and faded to 0.6; an unchecked one is set back as a plain String
     * without spans.
     */
    private fun CheckBox?.manageSpannable(checked: Boolean, string: String) {
        this?.visibility = View.VISIBLE
        this?.isChecked = checked
        this?.text = string
        this?.alpha = 1f
        val stringContent = this?.text
        if (this != null && stringContent?.isNotEmpty() == true) {
            if (checked) {
                val spannable = SpannableString(stringContent.toString())
                val strike = spannable.setStrike(0, spannable.length)
                val color = strike.setColor(
                    ContextCompat.getColor(
                        this.context,
                        R.color.hint_color
                    ), 0, spannable.length
                )
                this.text = color
                this.alpha = 0.6f
            } else {
                this.text = stringContent.toString()
            }
        }
    }


    /**
     * Expanding and collapsing are allowed only while the group's expand area is enabled and
     * clickable, which onBindGroupViewHolder sets for groups with children.
     */
    override fun onCheckCanExpandOrCollapseGroup(
        holder: MyGroupViewHolder,
        groupPosition: Int,
        x: Int,
        y: Int,
        expand: Boolean
    ): Boolean {
        return (
                holder.expandClickView.isEnabled &&
                        holder.expandClickView.isClickable
                )
    }

    /**
     * Null places no limit on where a dragged item may go.
     */
    override fun onGetGroupItemDraggableRange(holder: MyGroupViewHolder, groupPosition: Int): ItemDraggableRange? {
        return null
    }

    override fun onGetChildItemDraggableRange(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int
    ): ItemDraggableRange? {
        return null
    }

    /**
     * Groups can never start a drag, so onMoveGroupItem is only reached if the manager moves
     * groups some other way.
     */
    override fun onCheckGroupCanStartDrag(holder: MyGroupViewHolder, groupPosition: Int, x: Int, y: Int): Boolean {
        return false
    }

    override fun onCheckChildCanStartDrag(
        holder: MyChildViewHolder,
        groupPosition: Int,
        childPosition: Int,
        x: Int,
        y: Int
    ): Boolean {
        // The drag starts only when the touch hits the drag icon and that icon is visible, which
        // is only for tasks in selectedHashmap.
        val spot = holder.taskDragIcon
        return hitTest(spot, x, y) && spot.visibility == View.VISIBLE
    }

    override fun onMoveGroupItem(fromGroupPosition: Int, toGroupPosition: Int) {
        if (fromGroupPosition == toGroupPosition) {
            return
        }

        // Selection is tied to positions, so it is cleared once the positions shift.
        selectedHashmap = HashMap()
        mProvider.moveGroupItem(fromGroupPosition, toGroupPosition)
    }

    override fun onMoveChildItem(
        fromGroupPosition: Int, fromChildPosition: Int,
        toGroupPosition: Int, toChildPosition: Int
    ) {
        // A drop back on the same spot or an empty provider leaves everything as it is.
        if ((
            fromGroupPosition == toGroupPosition &&
                fromChildPosition == toChildPosition
            ) ||
            mProvider.totalItemsCount == 0
        ) {
            return
        }

        if (fromGroupPosition != toGroupPosition ||
            fromChildPosition != toChildPosition
        ) {
            // Selection is cleared and the listener gets the old and new positions before the
            // provider moves the child.
            selectedHashmap = HashMap()
            mEventListener?.onDraggedItem(fromGroupPosition, toGroupPosition, fromChildPosition, toChildPosition)
        }
        mProvider.moveChildItem(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition)
    }

    override fun onCheckGroupCanDrop(draggingGroupPosition: Int, dropGroupPosition: Int): Boolean {
        return true
    }

    override fun onCheckChildCanDrop(
        draggingGroupPosition: Int, draggingChildPosition: Int,
        dropGroupPosition: Int, dropChildPosition: Int
    ): Boolean {
        return true
    }

    /**
     * Every drag start and end rebinds all rows so every card shows the current drag and selection
     * state.
     */
    override fun onGroupDragStarted(groupPosition: Int) {
        notifyDataSetChanged()
    }

    override fun onChildDragStarted(groupPosition: Int, childPosition: Int) {
        notifyDataSetChanged()
    }

    override fun onGroupDragFinished(fromGroupPosition: Int, toGroupPosition: Int, result: Boolean) {
        notifyDataSetChanged()
    }

    override fun onChildDragFinished(
        fromGroupPosition: Int, fromChildPosition: Int,
        toGroupPosition: Int, toChildPosition: Int, result: Boolean
    ) {
        notifyDataSetChanged()
    }

    fun getEventListener(): EventListener? {
        return mEventListener
    }

    fun setEventListener(eventListener: EventListener?) {
        mEventListener = eventListener
    }

    /**
     * Treats x and y as coordinates in the same space as the view's left, top, right and bottom,
     * shifted by its translation. The translation is rounded to the nearest pixel, so 0f and 0.4f
     * shift by 0. Both edges are inclusive.
     */
    private fun hitTest(v: View, x: Int, y: Int): Boolean {
        val tx = (v.translationX + 0.5f).toInt()
        val ty = (v.translationY + 0.5f).toInt()
        val left = v.left + tx
        val right = v.right + tx
        val top = v.top + ty
        val bottom = v.bottom + ty

        return x >= left && x <= right && y >= top && y <= bottom
    }

    /**
     * Compares the task date with the current moment; a null date is compared with a second Date()
     * made just after the current time.
     */
    private fun isTimePassed(date: Date?): Boolean {
        val currentTime = Calendar.getInstance()
        currentTime.time = Date()

        val taskTime = Calendar.getInstance()
        taskTime.time = date ?: Date()

        return currentTime.after(taskTime)
    }
}
