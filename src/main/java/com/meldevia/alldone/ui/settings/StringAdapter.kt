/*
 * Lists fixed strings in a RecyclerView and marks one row, shown in bold with a visible check,
 * whose index equals selectedItem. A tap stores the new index, reports it through callback, and
 * then rebinds every row so the previous mark is cleared.
 */
package com.meldevia.alldone.ui.settings

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.setStyleBold

/**
 * selectedItem is the adapter's only mutable state. An index outside 0 until stringList.size
 * leaves every row unmarked.
 */
class StringAdapter(
    private val stringList: List<String>,
    private var selectedItem: Int,
    val callback: (Int) -> Unit
): RecyclerView.Adapter<StringAdapter.StringViewHolder>() {

    /**
     * Inflate the recyclerview item and store it in a viewholder
     * */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        return StringViewHolder(itemView)
    }

    /**
     * Set the string to a textview
     * */
    override fun onBindViewHolder(holder: StringViewHolder, position: Int) {
        // Rows are recycled, so both branches must set the text and the check visibility;
        // otherwise a reused row could keep a stale bold or check.
        if (selectedItem == position) {
            // The span runs from 0 to the full string length, so the whole label is styled.
            holder.textView.text = SpannableString(stringList[position]).setStyleBold(0, stringList[position].length)
            holder.check.visibility = View.VISIBLE
        } else {
            holder.textView.text = stringList[position]
            holder.check.visibility = View.GONE
        }
        holder.frame.setOnClickListener {
            // The position is captured when the row is bound; this stays correct because
            // stringList never changes.
            selectedItem = position
            callback(position)
            // A full rebind is needed because both the previously selected row and the new one
            // change appearance.
            notifyDataSetChanged()
        }
    }

    /**
     * Get the count of the items
     * */
    override fun getItemCount(): Int {
        return stringList.size
    }

    class StringViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val frame: FrameLayout = view.findViewById(R.id.layout)
        val check: AppCompatImageView = view.findViewById(R.id.lang_option)
        val textView: AppCompatTextView = view.findViewById(R.id.lang_text)
    }
}
