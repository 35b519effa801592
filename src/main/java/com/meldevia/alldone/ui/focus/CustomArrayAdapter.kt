/*
 * Feeds a list of SpinnerFocusItem into a spinner: the closed spinner shows the item text in a
 * default layout, while drop-down rows use a second layout and draw done items struck through in
 * grey. Count, item lookup and ids all read the mutable items property instead of the list passed
 * to the superclass. Both view methods reuse a recycled convertView when one is given and only
 * inflate otherwise.
 */
package com.meldevia.alldone.ui.focus

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.meldevia.alldone.R
import com.meldevia.alldone.model.SpinnerFocusItem

class CustomArrayAdapter(
    context: Context,
    resource: Int,
    items: List<SpinnerFocusItem>
) : ArrayAdapter<SpinnerFocusItem>(context, resource, items) {

    /**
     * Count, ids and items read this property, so reassigning it refreshes the spinner.
     */
    var items = items
    val inflater = LayoutInflater.from(context)

    /**
     * Indexes the list directly, so an out-of-range position throws instead of returning null.
     */
    override fun getItem(position: Int): SpinnerFocusItem? = items[position]

    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    override fun getCount(): Int {
        return items.size
    }


    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        val view = convertView ?: run {
            // attachToRoot is false because the spinner adds the returned row itself.
            inflater.inflate(R.layout.item_spinner_layout_default, container, false)
        }
        val text = view.findViewById<TextView>(R.id.text1)
        val item = getItem(position)

        text.text = item?.text ?: ""
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: run {
                inflater.inflate(R.layout.item_spinner_layout,parent,false)
            } as View

        // Nullable lookup, so a row layout without text1 is returned without text or styling.
        val text: TextView? = view.findViewById<TextView>(R.id.text1)
        val item = getItem(position)
        text?.text = item?.text ?: ""

// Do all the changes needed in our layout when item is done
        if (item?.isDone == true) {
            text?.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
            text?.setTextColor(ContextCompat.getColor(context, R.color.grey))
        } else {
            // Reset explicitly because a recycled row may still carry the strikethrough and grey
            // from a done item.
            text?.paintFlags = Paint.ANTI_ALIAS_FLAG
            text?.setTextColor(ContextCompat.getColor(context, R.color.font_color))

        }

        return view
    }
}
