/*
 * Shows a settings screen as a RecyclerView list of Setting rows, drawing each row with one of
 * five layouts. getItemViewType picks the layout from which fields of a Setting are set,
 * onCreateViewHolder inflates it, and onBindViewHolder casts the holder and calls its bind. Taps
 * go out through three optional callbacks that the host assigns: clickCallback gets a setting id,
 * changedDarkModeCallback gets the switch state and changedColorCallback gets a color code. The
 * host fills listOfSettings directly, and the adapter never calls a notify method, so a caller
 * that edits the list must notify it.
 */
package com.meldevia.alldone.ui.settings

import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setTextColorRes
import com.meldevia.alldone.model.Setting
import com.meldevia.alldone.ui.helpers.SmoothCheckBox

class SettingsAdapter() :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the id of the tapped Setting. While it is null, taps do nothing.
     */
    var clickCallback: ((Int) -> Unit)? = null
    /**
     * Receives the new checked state of the dark mode switch.
     */
    var changedDarkModeCallback: ((Boolean) -> Unit)? = null
    /**
     * Receives 0 for yellow, 1 for blue, 2 for green, or -1 when a locked color is tapped without
     * premium.
     */
    var changedColorCallback: ((Int) -> Unit)? = null
    /**
     * Adapter positions index straight into this list, so its order is the order on screen.
     */
    val listOfSettings: MutableList<Setting> = mutableListOf()
    /**
     * View-type codes. They only need to be distinct from each other.
     */
    private val VIEW_TYPE_GROUP: Int = 1
    private val VIEW_TYPE_REGULAR: Int = 2
    private val VIEW_TYPE_DARK_MODE: Int = 3
    private val VIEW_TYPE_COLOR_THEME: Int = 4
    private val VIEW_TYPE_PREMIUM: Int = 5

    /**
     * The else branch handles VIEW_TYPE_COLOR_THEME, and would also handle any other code.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_PREMIUM -> {
                PremiumViewHolder(layoutInflater.inflate(R.layout.item_settings_premium, parent, false))
            }
            VIEW_TYPE_GROUP -> {
                GroupViewHolder(layoutInflater.inflate(R.layout.item_settings_group, parent, false))
            }
            VIEW_TYPE_REGULAR -> {
                RegularViewHolder(layoutInflater.inflate(R.layout.item_settings, parent, false))
            }
            VIEW_TYPE_DARK_MODE -> {
                DarkModeViewHolder(layoutInflater.inflate(R.layout.item_settings_dark_mode, parent, false))
            }
            else -> {
                ThemeColorViewHolder(layoutInflater.inflate(R.layout.item_settings_color_pick, parent, false))
            }
        }
    }

    override fun getItemCount(): Int = listOfSettings.size

    /**
     * The cast in each branch is safe only because getItemViewType returned the same code that
     * chose the holder class in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_PREMIUM -> {
                (holder as PremiumViewHolder).bind(listOfSettings[position])
            }
            VIEW_TYPE_GROUP -> {
                (holder as GroupViewHolder).bind(listOfSettings[position])
            }
            VIEW_TYPE_REGULAR -> {
                (holder as RegularViewHolder).bind(listOfSettings[position])
            }
            VIEW_TYPE_DARK_MODE -> {
                (holder as DarkModeViewHolder).bind(listOfSettings[position])
            }
            VIEW_TYPE_COLOR_THEME -> {
                (holder as ThemeColorViewHolder).bind(listOfSettings[position])
            }
        }
    }

    /**
     * The order of checks sets priority. For example, a premium Setting that also has isYellowMode
     * and an icon becomes a PREMIUM row. A non-null isYellowMode outranks isDarkMode. A
     * non-premium Setting with all three nullable fields null becomes a group header.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            listOfSettings[position].isPremium -> {
                VIEW_TYPE_PREMIUM
            }
            (listOfSettings[position].isYellowMode != null) -> {
                VIEW_TYPE_COLOR_THEME
            }
            (listOfSettings[position].isDarkMode != null) -> {
                VIEW_TYPE_DARK_MODE
            }
            (listOfSettings[position].icon != null) -> {
                VIEW_TYPE_REGULAR
            }
            else -> {
                VIEW_TYPE_GROUP
            }
        }
    }

    /**
     * Returns the index of the first Setting with a matching id, or 0 when none matches. With ids
     * [5, 7, 9], id 9 gives 2, and both id 5 and the unknown id 4 give 0.
     */
    fun getPositionById(id: Int): Int {
        return listOfSettings.withIndex().find { theme -> theme.value.id == id }?.index ?: 0
    }

    /**
     * Row offering premium, whose button label and colors follow the purchase state and the active
     * theme.
     */
    inner class PremiumViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val settingsText: TextView = view.findViewById(R.id.settings_button)
        private val button: Button = view.findViewById(R.id.settings_premium)
        private val icon: ImageView = view.findViewById(R.id.settings_icon)
        private val container: ConstraintLayout = view.findViewById(R.id.settings_container_premium)

        internal fun bind(setting: Setting) {

            if (setting.isPremiumPurchased)
                button.text = itemView.context.getString(R.string.manage_premium)
            else
                button.text = itemView.context.getString(R.string.upgrade_now)

            // When isYellowMode and isGreenMode are both true, yellow wins. When neither is true,
            // the default colors apply.
            when {
                setting.isYellowMode == true -> {
                    button.setBackground(ContextCompat.getDrawable(button.context, R.drawable.bg_settings_premium_btn_yellow))
                    button.setTextColorRes(R.color.colorPrimaryYellowDark)
                }
                setting.isGreenMode == true -> {
                    button.setBackground(ContextCompat.getDrawable(button.context, R.drawable.bg_settings_premium_btn_green))
                    button.setTextColorRes(R.color.colorPrimaryGreenDark)
                }
                else -> {
                    button.setBackground(ContextCompat.getDrawable(button.context, R.drawable.bg_settings_premium_btn))
                    button.setTextColorRes(R.color.colorPrimary)
                }
            }

            settingsText.text = setting.str
            // The `!!` throws when icon is null, so premium settings must carry an icon even
            // though their view type does not require one.
            icon.setImageResource(setting.icon!!)

            // The button and the whole container report the same id, so a tap on either one acts
            // the same.
            button.clickDebounce { clickCallback?.invoke(setting.id) }
            container.clickDebounce { clickCallback?.invoke(setting.id) }
        }
    }

    /**
     * Plain row with an icon, a label and an arrow. Its type is chosen only when icon is non-null,
     * so the `!!` below holds.
     */
    inner class RegularViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val settingsText: TextView = view.findViewById(R.id.settings_button)
        private val settingsIcon: ImageView = view.findViewById(R.id.settings_icon)
        private val settingsArrow: ImageView = view.findViewById(R.id.settings_arrow)

        internal fun bind(setting: Setting) {
            settingsIcon.setImageResource(setting.icon!!)

            // All three views report the same id. A tap anywhere on these three parts of the row
            // means the same thing.
            settingsIcon.clickDebounce { clickCallback?.invoke(setting.id) }
            settingsArrow.clickDebounce { clickCallback?.invoke(setting.id) }
            settingsText.clickDebounce { clickCallback?.invoke(setting.id) }

            // The delete-account row is found by comparing its text with the localized string, and
            // then its whole text is shown in red.
            if (setting.str == itemView.context.getString(R.string.settings_delete_account)) {
                settingsText.text = SpannableString(setting.str).setColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red
                    ), start = 0, end = setting.str.length
                )
            } else
                settingsText.text = setting.str
        }
    }

    /**
     * Row with a switch, chosen when isDarkMode is non-null. Its type check does not look at icon,
     * so the `!!` needs the caller to supply one.
     */
    inner class DarkModeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val settingsText: TextView = view.findViewById(R.id.settings_button)
        private val settingsIcon: ImageView = view.findViewById(R.id.settings_icon)
        private val settingsSwitch: SwitchMaterial = view.findViewById(R.id.settings_switch)

        internal fun bind(setting: Setting) {
            settingsIcon.setImageResource(setting.icon!!)
            settingsText.text = setting.str

            // The listener is removed before isChecked is restored. Otherwise, setting the state
            // on a recycled holder would fire the listener from the previous row and report a
            // change the user never made.
            settingsSwitch.setOnCheckedChangeListener(null)
            settingsSwitch.isChecked = setting.isDarkMode ?: false

            // Only reports the change. The adapter leaves setting.isDarkMode as it is, so the host
            // must update the list before the next rebind.
            settingsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                changedDarkModeCallback?.invoke(isChecked)
            }

            settingsText.clickDebounce { clickCallback?.invoke(setting.id) }
        }
    }

    /**
     * Row with three SmoothCheckBoxes that act as one radio group, two of them locked behind
     * premium.
     */
    inner class ThemeColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val settingsText: TextView = view.findViewById(R.id.settings_button)
        private val settingsIcon: ImageView = view.findViewById(R.id.settings_icon)
        val colorSwitchYellow: SmoothCheckBox = view.findViewById(R.id.settings_switch)
        val colorSwitchBlue: SmoothCheckBox = view.findViewById(R.id.settings_switch2)
        val colorSwitchGreen: SmoothCheckBox = view.findViewById(R.id.settings_switch3)
        private val colorLock: AppCompatImageView = view.findViewById(R.id.color_lock)
        private val colorLock2: AppCompatImageView = view.findViewById(R.id.color_lock2)

        internal fun bind(setting: Setting) {
            settingsIcon.setImageResource(setting.icon!!)
            settingsText.text = setting.str

            // Both lock icons show only while premium is not purchased.
            colorLock.setVisibility(if (!setting.isPremiumPurchased) View.VISIBLE else View.GONE)
            colorLock2.setVisibility(if (!setting.isPremiumPurchased) View.VISIBLE else View.GONE)

            // All three boxes are cleared first so that a recycled holder keeps no tick from its
            // previous row.
            colorSwitchYellow.setChecked(false, false)
            colorSwitchBlue.setChecked(false, false)
            colorSwitchGreen.setChecked(false, false)
            // Yellow takes priority over green, and blue is chosen when neither flag is true,
            // including when both are null.
            when {
                setting.isYellowMode ?: false -> {
                    colorSwitchYellow.setChecked(true, false)
                }
                setting.isGreenMode ?: false -> {
                    colorSwitchGreen.setChecked(true, false)
                }
                else -> {
                    colorSwitchBlue.setChecked(true, false)
                }
            }

            // Yellow and green need premium; -1 reports a locked color
            colorSwitchYellow.clickDebounce {
                // On a locked tap, no box changes, so the old selection stays visible.
                if(setting.isPremiumPurchased) {
                    colorSwitchYellow.setChecked(true, false)
                    changedColorCallback?.invoke(0)
                    // Clearing the other two boxes keeps exactly one box checked.
                    if (colorSwitchBlue.isChecked)
                        colorSwitchBlue.setChecked(false, false)
                    if (colorSwitchGreen.isChecked)
                        colorSwitchGreen.setChecked(false, false)
                }
                else
                    changedColorCallback?.invoke(-1)
            }
            // Blue has no premium gate, so it can always be chosen and always reports 1.
            colorSwitchBlue.clickDebounce {
                colorSwitchBlue.setChecked(true, false)
                changedColorCallback?.invoke(1)
                if (colorSwitchYellow.isChecked)
                    colorSwitchYellow.setChecked(false, false)
                if (colorSwitchGreen.isChecked)
                    colorSwitchGreen.setChecked(false, false)
            }
            // Mirrors the yellow handler: it is gated on premium and reports 2 on success.
            colorSwitchGreen.clickDebounce {
                if(setting.isPremiumPurchased) {
                    colorSwitchGreen.setChecked(true, false)
                    changedColorCallback?.invoke(2)
                    if (colorSwitchBlue.isChecked)
                        colorSwitchBlue.setChecked(false, false)
                    if (colorSwitchYellow.isChecked)
                        colorSwitchYellow.setChecked(false, false)
                }
                else
                    changedColorCallback?.invoke(-1)
            }

            // Tapping the title is separate from choosing a color and reports the setting id
            // through the general callback.
            settingsText.clickDebounce { clickCallback?.invoke(setting.id) }
        }
    }

    /**
     * Section header that shows only the group text, with no click handling.
     */
    inner class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val settingsText: TextView = view.findViewById(R.id.settings_group)

        internal fun bind(setting: Setting) {
            settingsText.text = setting.str
        }
    }
}
