/*
 * Turns each Task in a fixed list into an item_task card and lets the user pick rows for
 * multi-selection. For every row, bind fills in the title, the body, up to three tick rows, the
 * reminder date, the duration, the repeat marker, the status, the priority and the colours. The
 * tick rows are drawn by showBoxTick, showBulletTick, showNumberTick and hideAll, and the card
 * stroke colours come from getStrokeByColor. The selection state is arrayOfSelectedItems, a list
 * of adapter positions. Tap and long-press handlers change it, tell Listener and ToolbarUpdater,
 * and call notifyItemChanged, which runs bind again so the stroke shows the new state.
 */
package com.meldevia.alldone.ui.deleted

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setStrike
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.ui.calendar.DateUtils
import com.meldevia.alldone.util.ReminderParser
import java.util.Calendar
import java.util.Date

/**
 * The adapter reads items by position and never changes the list, so item ids and the stored
 * selected positions only stay valid while the caller keeps this list as it is.
 */
class DeletedAdapter(val items: List<Task>) : RecyclerView.Adapter<DeletedAdapter.ViewHolder>() {

    /**
     * Callbacks to the host for rows with no selection active, and for long presses that change
     * the selection.
     */
    interface Listener {
        fun onTaskClicked(task: Task, position: Int)
        /**
         * selectItems is the adapter's own arrayOfSelectedItems instance, so any change the
         * receiver makes to it also changes what bind uses to draw selection strokes.
         */
        fun onLongClicked(task: Task, selectItems : ArrayList<Int>)
    }

    /**
     * Called with the new count after a plain tap adds or removes a row while a selection is
     * active.
     */
    fun interface ToolbarUpdater {
        fun updateToolbarCounter(size: Int)
    }

    var listener: Listener? = null
    var toolbarUpdater: ToolbarUpdater? = null

    /**
     * Passed to DateUtils.getTaskDate to choose how the reminder time is written.
     */
    var isAmPm = false
    /**
     * isYellow is checked before isGreen when picking the stroke colour of a selected card, so if
     * both are set the yellow colour wins.
     */
    var isYellow = false
    var isGreen = false
    /**
     * Holds adapter positions, not task ids. Each position appears at most once, because every
     * handler removes a value it finds before it would add it again.
     */
    var arrayOfSelectedItems = ArrayList<Int>()



    /**
     * getItemId returns the position itself, so with stable ids on, each row's id is simply its
     * index in items.
     */
    init {
        setHasStableIds(true)
    }


    /**
     * Looks up every child view once when the holder is created, so bind only sets text,
     * visibility and colours on views it already has.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The card's stroke width and colour show whether the row is selected, and the card
         * receives both tap and long-press handlers.
         */
        val mContainer: MaterialCardView = v.findViewById(R.id.task_card)
        val taskCardBg: ConstraintLayout = v.findViewById(R.id.card_background)
        /**
         * bind always hides this icon, so rows in this adapter show no drag handle.
         */
        val taskDragIcon: ImageView = v.findViewById(R.id.card_drag)

        val tasksTitle: TextView = v.findViewById(R.id.task_title)
        val taskBody: TextView = v.findViewById(R.id.task_body)

        val taskBottomReminder: TextView = v.findViewById(R.id.task_reminder)
        val taskBottomRepeat: TextView = v.findViewById(R.id.task_repeat)
        val taskBottomDuration: TextView = v.findViewById(R.id.task_duration)

        val taskStatus: TextView = v.findViewById(R.id.task_progress_text)
        val taskPriority: TextView = v.findViewById(R.id.task_priority_text)

        val taskStatusIcon: ImageView = v.findViewById(R.id.task_progress)
        val taskPriorityIcon: ImageView = v.findViewById(R.id.task_priority)


        val taskLine: View = v.findViewById(R.id.task_line)


        val taskExtraTick1: CheckBox = v.findViewById(R.id.check_text1)
        val taskExtraTick2: CheckBox = v.findViewById(R.id.check_text2)
        val taskExtraTick3: CheckBox = v.findViewById(R.id.check_text3)
        /**
         * One view shared by all three tick slots; it shows extraEditText from whichever tick with
         * no stringNode was handled last.
         */
        val taskExtraEdit1: TextView = v.findViewById(R.id.check_edit_extra_1)


        val taskExtraNumber: LinearLayout = v.findViewById(R.id.check_text_number1)
        val taskExtraNumberTitle: TextView = v.findViewById(R.id.check_text_number_title)
        val taskExtraNumberText: TextView = v.findViewById(R.id.check_text_edit_text1)

        val taskExtraNumber2: LinearLayout = v.findViewById(R.id.check_text_number2)
        val taskExtraNumberTitle2: TextView = v.findViewById(R.id.check_text_number_title2)
        val taskExtraNumberText2: TextView = v.findViewById(R.id.check_text_edit_text2)

        val taskExtraNumber3: LinearLayout = v.findViewById(R.id.check_text_number3)
        val taskExtraNumberTitle3: TextView = v.findViewById(R.id.check_text_number_title3)
        val taskExtraNumberText3: TextView = v.findViewById(R.id.check_text_edit_text3)
        val taskExtraContainer: LinearLayout = v.findViewById(R.id.task_body_extra)
        val extraDots: TextView = v.findViewById(R.id.extra_dots)



        /**
         * Every view gets its visibility set again on every call, because recycled holders still
         * carry the state of the row they showed before. The handlers capture the position given
         * here, and bind runs again for that position after any selection change.
         */
        fun bind(task: Task, position: Int) {
            tasksTitle.text = task.title
            val titleStr = task.title
            // A null or empty title hides the title view so it takes no space.
            tasksTitle.visibility =
                if (titleStr != null && titleStr.isNotEmpty()) View.VISIBLE else View.GONE

            // Body text without the tick lines
            val bodyStr = task.task?.removeTicksFromString()

            // Padding logic: if both exist, remove bottom padding, otherwise add it.
            if (!titleStr.isNullOrEmpty() && !bodyStr.isNullOrEmpty()) {
                // This padding only holds for the moment: further down, bind sets the title
                // padding again from the raw task text, and that later value is the one that
                // stays.
                tasksTitle.setPaddingRelative(0, 0, 0, 0)
            } else {
                tasksTitle.setPaddingRelative(0, 0, 0, getPx(5))
            }


            // With no selection active, a tap opens the task through the listener. Once at least
            // one row is selected, a tap adds or removes this row instead.
            mContainer.clickDebounce {
                if (arrayOfSelectedItems.isEmpty()) {
                    listener?.onTaskClicked(task, position)
                } else {
                    if (arrayOfSelectedItems.contains(position)) {
                        // arrayOfSelectedItems is an ArrayList<Int>, and Kotlin resolves remove
                        // with an Int argument to removing that value, not the element at that
                        // index.
                        arrayOfSelectedItems.remove(position)
                    } else {
                        arrayOfSelectedItems.add(position)
                    }
                    // The toolbar gets the new count, which can be 0, after a tap removes the last
                    // selected row.
                    toolbarUpdater?.updateToolbarCounter(arrayOfSelectedItems.size)

                    // Calling bind again for this row redraws its stroke in the new selected or
                    // unselected style.
                    notifyItemChanged(position)
                }
            }


            // A long press toggles the row whether or not a selection is active, so it is how the
            // first row gets selected.
            mContainer.setOnLongClickListener {
                if (arrayOfSelectedItems.contains(position)) {
                    arrayOfSelectedItems.remove(position)
                } else {
                    arrayOfSelectedItems.add(position)
                }
                notifyItemChanged(position)
                // The listener is called after the row is toggled, so the list it receives already
                // includes or excludes this position. ToolbarUpdater is not called on this path.
                listener?.onLongClicked(task, arrayOfSelectedItems)
                // Returning true consumes the long press, so the card does not also run its tap
                // handler.
                true
            }


            // Uses the body with its tick lines stripped, so a task whose text is only ticks shows
            // no body view.
            taskBody.visibility = if ( !bodyStr.isNullOrEmpty()) View.VISIBLE else View.GONE
            taskBody.text = bodyStr


            // Shown when there is task text, and hidden further down when that text has no ticks.
            taskExtraContainer.visibility = if (task.task != null) View.VISIBLE else View.GONE


            // Inside this block the name task means the task's text string, not the Task object.
            task.task?.let { task ->
                val ticks = task.getTicksFromString()
                // Holds the number label for each of the three slots. Each slot is overwritten
                // before it is read, so the starting values are never used.
                val listNum = arrayOf(0, 1, 2)

                // Counts how many number ticks have come in a row. Any other kind of tick resets
                // it, so each run of numbered ticks starts again at 1.
                var num = 0
                // Only the first three ticks are drawn, one per slot. A slot with no tick behind
                // it is hidden through the elvis branch below.
                for (i in 0..2) {

                    val isNum = if (ticks.size > i) ticks[i] else null
                    isNum?.let { checkedType ->
                        if (checkedType.stringNode?.isNumber == true) {
                            num++
                            listNum[i] = num
                        } else {
                            // A tick with no stringNode also ends up here, because the comparison
                            // with true fails for null. Example: number, bullet, number gives
                            // labels 1, -1 and 1, and number, number, box gives 1, 2 and -1.
                            listNum[i] = -1
                            num = 0
                        }
                        // A tick with no stringNode has nothing to show in its slot. All it can
                        // add is its extraEditText, shown in the shared edit view.
                        if (checkedType.stringNode == null) {
                            hideAll(
                                taskExtraNumber, taskExtraNumberTitle, taskExtraNumberText, taskExtraTick1,
                                taskExtraNumber2, taskExtraNumberTitle2, taskExtraNumberText2,
                                taskExtraTick2, taskExtraNumber3, taskExtraNumberTitle3, taskExtraTick3,
                                taskExtraNumberText3, i
                            )
                            // For an empty extra text the view is cleared as well as hidden, so a
                            // recycled holder does not keep showing the text of an older row.
                            if (checkedType.extraEditText.isNotEmpty()) {
                                taskExtraEdit1.text = checkedType.extraEditText
                                taskExtraEdit1.visibility = View.VISIBLE
                            } else {
                                taskExtraEdit1.text = ""
                                taskExtraEdit1.visibility = View.GONE
                            }
                        } else {
                            // Any tick that does have a stringNode clears the shared edit view. So
                            // if tick 0 has no stringNode and extra text "x", and tick 1 is a box,
                            // tick 1 hides the "x" again.
                            taskExtraEdit1.text = ""
                            taskExtraEdit1.visibility = View.GONE
                            checkedType.stringNode?.let {
                                if (it.isNumber) {
                                    // The label is the running count plus a dot, for example "2."
                                    // for the second number tick in a row.
                                    showNumberTick(
                                        taskExtraTick1, taskExtraNumber, taskExtraNumberTitle, taskExtraNumberText,
                                        taskExtraTick2, taskExtraNumber2, taskExtraNumberTitle2, taskExtraNumberText2,
                                        taskExtraTick3, taskExtraNumber3, taskExtraNumberTitle3, taskExtraNumberText3,
                                        i, "${listNum[i]}.", it.str
                                    )
                                } else if (it.isBullet) {
                                    showBulletTick(
                                        taskExtraTick1, taskExtraNumber, taskExtraNumberTitle, taskExtraNumberText,
                                        taskExtraTick2, taskExtraNumber2, taskExtraNumberTitle2, taskExtraNumberText2,
                                        taskExtraTick3, taskExtraNumber3, taskExtraNumberTitle3, taskExtraNumberText3,
                                        i, "\u2022", it.str
                                    )
                                } else {
                                    // Ticks that are neither numbers nor bullets are drawn as a
                                    // checkbox, struck through when checked.
                                    showBoxTick(
                                        taskExtraTick1, taskExtraNumber, taskExtraNumberTitle, taskExtraNumberText,
                                        taskExtraTick2, taskExtraNumber2, taskExtraNumberTitle2, taskExtraNumberText2,
                                        taskExtraTick3, taskExtraNumber3, taskExtraNumberTitle3, taskExtraNumberText3,
                                        i, it.checked, it.str
                                    )
                                }
                            }
                        }
                    } ?: hideAll(
                        taskExtraNumber, taskExtraNumberTitle, taskExtraNumberText, taskExtraTick1,
                        taskExtraNumber2, taskExtraNumberTitle2, taskExtraNumberText2,
                        taskExtraTick2, taskExtraNumber3, taskExtraNumberTitle3, taskExtraTick3,
                        taskExtraNumberText3, i
                    )
                }


                // if no string in all extra
                val hayString = ticks.any { it.stringNode == null }
                // This looks at every tick, not just the first three. When every tick has a
                // stringNode the shared edit view is hidden, and when there are no ticks at all
                // the whole extra block is hidden too.
                if (!hayString) {
                    taskExtraEdit1.text = ""
                    taskExtraEdit1.visibility = View.GONE
                    if (ticks.isEmpty()) {
                        taskExtraContainer.visibility = View.GONE
                    }
                }
            }


            // A reminder whose time is already past is shown struck through. A reminder set
            // exactly to the current moment is not yet counted as past.
            task.startDate?.let{ date->
                if (date.isTimePassed()) {
                    val taskDate = DateUtils.getTaskDate(date, isAmPm)
                    val spannable = SpannableString(taskDate)
                    taskBottomReminder.text = spannable.setStrike(0, spannable.length)
                }else{
                    taskBottomReminder.text = DateUtils.getTaskDate(date, isAmPm)
                }
                taskBottomReminder.visibility = View.VISIBLE
            } ?: run {
                // With no start date the reminder view is hidden. Its old text stays but cannot be
                // seen.
                taskBottomReminder.visibility = View.GONE
            }

            // The value is turned into a pair by ReminderParser.secondsToHHmm. This code writes
            // first with R.string.h and second with R.string.m.
            task.duration?.let { timeInSecond ->
                val hHmm = ReminderParser.secondsToHHmm(timeInSecond)
                // Examples of the result: pair (0, 45) gives 45 plus the m string, (2, 0) gives 2
                // plus the h string, and (1, 30) gives both parts with a space between them. The
                // pair (0, 0) goes to the first branch and prints 0 minutes.
                val result = if (hHmm.first == 0){
                    String.format("%d" + itemView.context.getString(R.string.m), hHmm.second)
                }else if (hHmm.second == 0){
                    String.format("%d" + itemView.context.getString(R.string.h), hHmm.first)
                }else {
                    String.format(
                        "%d" + itemView.context.getString(R.string.h) + " %d" + itemView.context.getString(R.string.m),
                        hHmm.first, hHmm.second
                    )
                }
                taskBottomDuration.text = result
                taskBottomDuration.visibility = View.VISIBLE
            } ?: run {
                taskBottomDuration.visibility = View.GONE
            }

            // Only this icon shows the repeat setting; the card shows no details of the repeat
            // rule.
            taskBottomRepeat.visibility = if(task.repeat != null) View.VISIBLE else View.GONE


            // A null status or priority hides both the icon and its text. The when blocks below
            // then skip them, so nothing is drawn for a null.
            taskStatusIcon.visibility =  if(task.status != null) View.VISIBLE else View.GONE
            taskStatus.visibility =  if(task.status != null) View.VISIBLE else View.GONE
            taskPriorityIcon.visibility =  if(task.priority != null) View.VISIBLE else View.GONE
            taskPriority.visibility =  if(task.priority != null) View.VISIBLE else View.GONE

            // Each status sets the icon tint and the label together, so a recycled holder never
            // shows one status's colour next to another status's label.
            when(task.status){
                TaskStatus.TODO -> {
                    taskStatusIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_todo)
                    )
                    taskStatus.text = itemView.context.getString(R.string.to_do)
                }
                TaskStatus.IN_PROGRESS -> {
                    taskStatusIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_progress)
                    )
                    taskStatus.text = itemView.context.getString(R.string.in_progress)
                }
                TaskStatus.DONE -> {
                    taskStatusIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_done)
                    )
                    taskStatus.text = itemView.context.getString(R.string.done)
                }
                else -> {}
            }

            when(task.priority){
                TaskPriority.LOW -> {
                    taskPriorityIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_todo)
                    )
                    taskPriority.text = itemView.context.getString(R.string.priority_low)
                }
                TaskPriority.MEDIUM -> {
                    taskPriorityIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_medium)
                    )
                    taskPriority.text = itemView.context.getString(R.string.priority_medium)
                }
                TaskPriority.HIGH -> {
                    taskPriorityIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_high)
                    )
                    taskPriority.text = itemView.context.getString(R.string.priority_high)
                }
                TaskPriority.CRITICAL -> {
                    taskPriorityIcon.setColorFilter(
                        ContextCompat.getColor(itemView.context, R.color.icon_critical)
                    )
                    taskPriority.text = itemView.context.getString(R.string.priority_critical)
                }
                else -> {}
            }


            // The title padding is finally settled here, from the raw task text, ticks included. A
            // task whose text is only ticks therefore gets zero bottom padding, even though its
            // body view was hidden above.
            if (task.task == null || task.task!!.isEmpty()) {
                // No body text: 6px bottom padding
                tasksTitle.setPaddingRelative(0, 0, 0, getPx(6))
            } else {
                // Body text exists: Remove the bottom padding
                tasksTitle.setPaddingRelative(0, 0, 0, 0)
            }


            // The divider line is shown when the task has any of: repeat, start date, longitude,
            // collaborator or voice recording.
            taskLine.visibility = if(task.repeat != null
                || task.startDate != null
                || task.longitude != null
                || task.collaboratorId != null
                || task.voiceUrl != null)
                View.VISIBLE else View.GONE
            // Sets the card background and gives the divider a stroke shade that matches it. When
            // bgColor or its resId is null, both views keep whatever colours they already had.
            task.bgColor?.resId?.let { bgColor ->
                    taskCardBg.setBackgroundColor(
                        ContextCompat.getColor(itemView.context, bgColor)
                    )
                val strokeColor = getStrokeByColor(bgColor)
                 taskLine.setBackgroundColor(
                    ContextCompat.getColor(itemView.context, strokeColor)
                )
            }


            // Selected rows get a getPx(2) stroke in the theme colour. All other rows get a grey
            // stroke of getPx(1) on a clearWhite background and no stroke on any other background.
            taskDragIcon.visibility = View.GONE

            if (arrayOfSelectedItems.contains(position)) {

                mContainer.strokeWidth = getPx(2)

                    val strokeColor =
                        when {
                            isYellow -> R.color.colorPrimaryYellowDark
                            isGreen -> R.color.colorPrimaryGreenDark
                            else -> R.color.item_stroke
                        }

                    mContainer.setStrokeColor(
                        ContextCompat.getColor(
                            itemView.context,
                            strokeColor
                        )
                    )
            }
            else {

                // A white card would not stand out from the list without a border, so only
                // clearWhite keeps a thin visible stroke when the row is not selected.
                mContainer.strokeWidth = if (task.bgColor?.resId == R.color.clearWhite)getPx(1) else 0
                mContainer.setStrokeColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.clearGrey
                    )
                )

            }
        }


    }

    /**
     * Matches each clear background colour with its stroke shade. Any colour not listed here,
     * clearWhite included, falls back to clearWhiteStroke.
     */
    @ColorRes
    private fun getStrokeByColor(@ColorRes color: Int): Int {
        return when (color) {

            R.color.clearTeal ->
                R.color.clearTealStroke

            R.color.clearRed ->
                R.color.clearRedStroke

            R.color.clearPink ->
                R.color.clearPinkStroke

            R.color.clearPurple ->
                R.color.clearPurpleStroke

            R.color.clearBlue ->
                R.color.clearBlueStroke

            R.color.clearLightBlue ->
                R.color.clearLightBlueStroke

            R.color.clearGreen ->
                R.color.clearGreenStroke

            R.color.clearYellow ->
                R.color.clearYellowStroke

            R.color.clearOrange ->
                R.color.clearOrangeStroke

            R.color.clearBrown ->
                R.color.clearBrownStroke

            R.color.clearGrey ->
                R.color.clearGreyStroke

            else ->
                R.color.clearWhiteStroke
        }
    }



    /**
     * Switches slot i (0 to 2) to checkbox mode by hiding that slot's number row and filling its
     * checkbox through manageSpannable. Any other i changes nothing.
     */
    private fun showBoxTick(
        taskExtraTick1 : CheckBox, taskExtraNumber : LinearLayout, taskExtraNumberTitle : TextView, taskExtraNumberText : TextView,
        taskExtraTick2 : CheckBox, taskExtraNumber2 : LinearLayout, taskExtraNumberTitle2 : TextView, taskExtraNumberText2 : TextView,
        taskExtraTick3 : CheckBox, taskExtraNumber3 : LinearLayout, taskExtraNumberTitle3 : TextView, taskExtraNumberText3 : TextView,
        i : Int, checked : Boolean, string : String?
    ) {
        when (i) {
            0 -> {

                taskExtraNumber.visibility = View.GONE
                taskExtraNumberTitle.visibility = View.GONE
                taskExtraNumberText.visibility = View.GONE

                taskExtraTick1.visibility = View.VISIBLE
                manageSpannable(taskExtraTick1, checked, string)
            }
            1 -> {

                taskExtraNumber2.visibility = View.GONE
                taskExtraNumberTitle2.visibility = View.GONE
                taskExtraNumberText2.visibility = View.GONE

                taskExtraTick2.visibility = View.VISIBLE
                manageSpannable(taskExtraTick2, checked, string)
            }
            2 -> {

                taskExtraNumber3.visibility = View.GONE
                taskExtraNumberTitle3.visibility = View.GONE
                taskExtraNumberText3.visibility = View.GONE

                taskExtraTick3.visibility = View.VISIBLE
                manageSpannable(taskExtraTick3, checked, string)
            }
        }
    }

    /**
     * Switches slot i to list mode by hiding its checkbox and putting the bullet as the row's
     * label. Apart from what fills the label, it is the same as showNumberTick.
     */
    private fun showBulletTick(
        taskExtraTick1 : CheckBox, taskExtraNumber : LinearLayout, taskExtraNumberTitle : TextView, taskExtraNumberText : TextView,
        taskExtraTick2 : CheckBox, taskExtraNumber2 : LinearLayout, taskExtraNumberTitle2 : TextView, taskExtraNumberText2 : TextView,
        taskExtraTick3 : CheckBox, taskExtraNumber3 : LinearLayout, taskExtraNumberTitle3 : TextView, taskExtraNumberText3 : TextView,
        i : Int, bullet : String, string : String?
    ) {
        when (i) {
            0 -> {
                taskExtraTick1.visibility = View.GONE

                taskExtraNumber.visibility = View.VISIBLE
                taskExtraNumberTitle.visibility = View.VISIBLE
                taskExtraNumberText.visibility = View.VISIBLE

                taskExtraNumberTitle.text = bullet
                taskExtraNumberText.text = string

            }
            1 -> {
                taskExtraTick2.visibility = View.GONE

                taskExtraNumber2.visibility = View.VISIBLE
                taskExtraNumberTitle2.visibility = View.VISIBLE
                taskExtraNumberText2.visibility = View.VISIBLE

                taskExtraNumberTitle2.text = bullet
                taskExtraNumberText2.text = string

            }
            2 -> {
                taskExtraTick3.visibility = View.GONE

                taskExtraNumber3.visibility = View.VISIBLE
                taskExtraNumberTitle3.visibility = View.VISIBLE
                taskExtraNumberText3.visibility = View.VISIBLE

                taskExtraNumberTitle3.text = bullet
                taskExtraNumberText3.text = string
            }
        }
    }

    /**
     * Same layout steps as showBulletTick, except the label holds a number string such as "1."
     * that was built in bind from the running count.
     */
    private fun showNumberTick(
        taskExtraTick1 : CheckBox, taskExtraNumber : LinearLayout, taskExtraNumberTitle : TextView, taskExtraNumberText : TextView,
        taskExtraTick2 : CheckBox, taskExtraNumber2 : LinearLayout, taskExtraNumberTitle2 : TextView, taskExtraNumberText2 : TextView,
        taskExtraTick3 : CheckBox, taskExtraNumber3 : LinearLayout, taskExtraNumberTitle3 : TextView, taskExtraNumberText3 : TextView,
        i : Int, num : String, text : String?
    ) {

        when (i) {
            0 -> {
                taskExtraTick1.visibility = View.GONE

                taskExtraNumber.visibility = View.VISIBLE
                taskExtraNumberTitle.visibility = View.VISIBLE
                taskExtraNumberText.visibility = View.VISIBLE

                taskExtraNumberTitle.text = num
                taskExtraNumberText.text = text

            }
            1 -> {
                taskExtraTick2.visibility = View.GONE

                taskExtraNumber2.visibility = View.VISIBLE
                taskExtraNumberTitle2.visibility = View.VISIBLE
                taskExtraNumberText2.visibility = View.VISIBLE

                taskExtraNumberTitle2.text = num
                taskExtraNumberText2.text = text

            }
            2 -> {
                taskExtraTick3.visibility = View.GONE

                taskExtraNumber3.visibility = View.VISIBLE
                taskExtraNumberTitle3.visibility = View.VISIBLE
                taskExtraNumberText3.visibility = View.VISIBLE

                taskExtraNumberTitle3.text = num
                taskExtraNumberText3.text = text

            }
        }
    }

    /**
     * Hides all four views of slot i. Its parameter order differs from the show methods, because
     * each slot's checkbox comes after its number views and the third slot's text view is last, so
     * callers have to keep this order.
     */
    private fun hideAll(
        taskExtraNumber : LinearLayout, taskExtraNumberTitle : TextView, taskExtraNumberText : TextView, taskExtraTick1 : CheckBox,
        taskExtraNumber2 : LinearLayout, taskExtraNumberTitle2 : TextView, taskExtraNumberText2 : TextView, taskExtraTick2 : CheckBox,
        taskExtraNumber3 : LinearLayout, taskExtraNumberTitle3 : TextView, taskExtraTick3 : CheckBox, taskExtraNumberText3 : TextView,
        i : Int
    ) {
        when (i) {
            0 -> {
                taskExtraNumber.visibility = View.GONE
                taskExtraNumberTitle.visibility = View.GONE
                taskExtraNumberText.visibility = View.GONE
                taskExtraTick1.visibility = View.GONE
            }
            1 -> {
                taskExtraNumber2.visibility = View.GONE
                taskExtraNumberTitle2.visibility = View.GONE
                taskExtraNumberText2.visibility = View.GONE
                taskExtraTick2.visibility = View.GONE
            }
            2 -> {
                taskExtraNumber3.visibility = View.GONE
                taskExtraNumberTitle3.visibility = View.GONE
                taskExtraTick3.visibility = View.GONE
                taskExtraNumberText3.visibility = View.GONE
            }
        }
    }

    /**
     * Compares the current moment with this date through two Calendar instances. It returns true
     * only when now is strictly later than the date.
     */
    private fun Date.isTimePassed(): Boolean {
        val currentCalendar = Calendar.getInstance().apply { time = Date() }
        val checkCalendar = Calendar.getInstance().apply { time = this@isTimePassed }

        return currentCalendar.after(checkCalendar)
    }

    /**
     * Sets visibility, checked state, text and alpha every time. This resets a recycled checkbox
     * that was earlier dimmed or struck through.
     */
    private fun manageSpannable(textView: CheckBox?, isChecked: Boolean, string: String?) {
        textView?.visibility = View.VISIBLE
        textView?.isChecked = isChecked

        textView?.text = string
        textView?.alpha = 1.0f

        // Null or empty text gets no styling and keeps full opacity, even when the box is checked.
        if (textView?.text?.isNotEmpty() == true) {
            if (isChecked) {
                // Checked items are struck through along their full length, coloured with
                // hint_color, and dimmed to 0.6 alpha.
                val spannableText = SpannableString(textView.text.toString())

                textView.text = spannableText
                    .setStrike(0, spannableText.length)
                    .setColor(
                        ContextCompat.getColor(textView.context, R.color.hint_color),
                        0, spannableText.length)
                textView.alpha = 0.6f
            } else {
                // Setting the text again as a plain String drops any spans left over from an
                // earlier bind.
                textView.text = textView.text?.toString() ?: "" // Revert back to normal
            }
        }
    }

    /**
     * The row count follows the list given to the constructor.
     */
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row view to the parent on its own.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_task, parent, false)
        return ViewHolder(v)
    }

    /**
     * Only passes the task and its position on to bind, which does all the view work.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, position)
    }

    /**
     * The id is just the position, so the same task gets a different id if it moves to another
     * index.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
