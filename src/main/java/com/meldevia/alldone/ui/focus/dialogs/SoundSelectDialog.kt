/*
 * Builds and runs a focus-sound picker. showAlertDialog turns the current sound name into a list
 * index, fills a selectable list with six or seven options and highlights the current one. Tapping
 * an option updates selectedSound and plays a one-shot preview through audioStart; "none" and
 * "soundcloud" stop playback instead. Save stops audio, stores the choice in user preferences and
 * then passes it to clickCallback, while any dismissal stops audio and reports the choice to
 * dismissCallback. The mediaPlayer field is shared by every path, and each path calls audioStop
 * before replacing or abandoning the player so the old one is released.
 */
package com.meldevia.alldone.ui.focus.dialogs

import android.app.AlertDialog
import android.content.Context
import android.media.MediaPlayer
import android.view.LayoutInflater
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldevia.alldone.R
import com.meldevia.alldone.model.OptionItem
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.ui.task.adapter.OptionsSelectableAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The dialog that appears is built separately from a Builder in showAlertDialog. This instance
 * only holds the state and callbacks that dialog uses.
 */
class SoundSelectDialog(
    context: Context,
    callback: (String) -> Unit,
    private var dismissCallback: (String) -> Unit,
) : AlertDialog(context) {

    /**
     * Starts as currentSelected and follows each tapped option; null only before the dialog is built.
     */
    var selectedSound: String? = null
    /**
     * Lazy, so the repository is created on first use, which is when Save is pressed.
     */
    private val userPreferences by lazy {
        UserPreferencesRepository(context)
    }

    /**
     * The current preview player, or null when none exists. It is replaced only after audioStop
     * has released the previous one.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Starts as the constructor callback and can be reassigned. The Save handler reads it at click
     * time, so a later assignment still takes effect.
     */
    var clickCallback: (String) -> Unit = callback

    fun showAlertDialog(
        currentSelected: String,
        isYellow: Boolean,
        isGreen: Boolean,
        isSoundCloud: Boolean,
    ): AlertDialog {
        // Resets the choice to the caller's value, so a second call on the same instance does not
        // keep an earlier tap.
        selectedSound = currentSelected
        val builder = Builder(context, R.style.StyleDialogRoundedCorner)
        builder.setCancelable(true)

        val inflater = LayoutInflater.from(context)

        val dialogView = inflater.inflate(
            R.layout.dialog_focus_sound,
            null,
        )

        val alertDialog = builder.create()


        alertDialog.apply {
            setTitle(context.getString(R.string.focus_sound))
            setButton(
                BUTTON_POSITIVE,
                context.getString(R.string.save),
            ) { _, _ ->
                audioStop()
                // The outer coroutine stores the choice first. The nested launch is queued behind
                // it on the main thread, so clickCallback runs after the preference call returns.
                GlobalScope.launch(Dispatchers.Main) {
                    selectedSound?.let { userPreferences.setSoundEnabled(it) }

                    launch(Dispatchers.Main) {
                        clickCallback(selectedSound ?: "none")
                    }
                }
            }

            setButton(BUTTON_NEGATIVE, context.getString(R.string.close)) { _, _ ->
                audioStop()
                alertDialog.dismiss()
            }
            // Runs however the dialog closes, whether by Close, by Save or by a cancel (the
            // builder allows cancelling), so audio is stopped on every exit.
            setOnDismissListener {
                audioStop()
                dismissCallback(selectedSound ?: "none")
            }
            setView(dialogView)
        }

        val optionsRecyclerView: RecyclerView = dialogView.findViewById(R.id.focus_sounds_list)

        val optionsAdapter = OptionsSelectableAdapter().apply {
            this.isYellow = isYellow
            this.isGreen = isGreen
        }

        // The index is both the list position and the option id. For example, "rain" gives 5. Any
        // unknown name, including "soundcloud", gives 6, which only has a row when isSoundCloud is
        // true.
        val soundSelectedIndex =  when (currentSelected) {
            "none" -> 0
            "brown noise" -> 1
            "birds" -> 2
            "ocean" -> 3
            "fireplace" -> 4
            "rain" -> 5
            else -> 6
        }

        // Same id-to-resource table as audioStart. For example, "ocean" gives index 3 and then
        // focus_ocean; 0 and 6 give null.
        val soundToStart = when (soundSelectedIndex) {
            1 -> R.raw.focus_brown
            2 -> R.raw.focus_birds
            3 -> R.raw.focus_ocean
            4 -> R.raw.focus_fireplace
            5 -> R.raw.focus_rain
            else -> null
        }


        if (soundToStart != null) {
            // The player is prepared but not started here. MediaPlayer.create returns null on
            // failure, which leaves the field null.
            mediaPlayer = MediaPlayer.create(context, soundToStart)?.apply {
                isLooping = false
            }
        }

        // The extra option has id 6, so ids keep matching list positions in both branches.
        if (isSoundCloud) {
            val options = arrayOf(
                OptionItem(
                    0,
                    context.getString(R.string.none),
                    R.drawable.ic_volume_off
                ),
                OptionItem(
                    1,
                    context.getString(R.string.brown_noise),
                    R.drawable.ic_brown_noise
                ),
                OptionItem(
                    2,
                    context.getString(R.string.birds),
                    R.drawable.ic_birds
                ),
                OptionItem(
                    3,
                    context.getString(R.string.ocean),
                    R.drawable.ic_ocean
                ),
                OptionItem(
                    4,
                    context.getString(R.string.fireplace),
                    R.drawable.ic_fireplace
                ),
                OptionItem(
                    5,
                    context.getString(R.string.rain),
                    R.drawable.ic_rain
                ),
                OptionItem(
                    6,
                    context.getString(R.string.soundcloud),
                    R.drawable.ic_spotify_black
                ),
            )

            optionsAdapter.submitList(options.toList())
        } else {
            val options = arrayOf(
                OptionItem(
                    0,
                    context.getString(R.string.none),
                    R.drawable.ic_volume_off
                ),
                OptionItem(
                    1,
                    context.getString(R.string.brown_noise),
                    R.drawable.ic_brown_noise
                ),
                OptionItem(
                    2,
                    context.getString(R.string.birds),
                    R.drawable.ic_birds
                ),
                OptionItem(
                    3,
                    context.getString(R.string.ocean),
                    R.drawable.ic_ocean
                ),
                OptionItem(
                    4,
                    context.getString(R.string.fireplace),
                    R.drawable.ic_fireplace
                ),
                OptionItem(
                    5,
                    context.getString(R.string.rain),
                    R.drawable.ic_rain
                ),
            )

            optionsAdapter.submitList(options.toList())
        }


        optionsRecyclerView.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = optionsAdapter
        }


        optionsAdapter.optionSelectedListener = (object : OptionsSelectableAdapter.OptionSelectedListener {
            override fun onOptionSelected(option: OptionItem) {
                // Reverses the name-to-index table above. Any id outside 0 to 5 maps to
                // "soundcloud".
                selectedSound = when(option.id) {
                    0 -> "none"
                    1 -> "brown noise"
                    2 -> "birds"
                    3 -> "ocean"
                    4 -> "fireplace"
                    5 -> "rain"
                    else -> "soundcloud"
                }

                // Only real sounds get a preview. Choosing "none" or "soundcloud" silences any
                // preview already playing.
                if (selectedSound != "none" && selectedSound != "soundcloud") {
                    audioStart(option.id)
                } else {
                    audioStop()
                }

                // Rebinding the adapter and refreshing every row redraws both the old and the new
                // highlight.
                optionsRecyclerView.adapter = optionsAdapter
                optionsAdapter.notifyDataSetChanged()
            }
        })

        // Sets the initial highlight. Only that row is refreshed, because no other row has been
        // drawn as selected yet.
        optionsAdapter.optionSelected = soundSelectedIndex
        optionsAdapter.notifyItemChanged(optionsAdapter.optionSelected ?: 0)

        return alertDialog
    }

    /**
     * Stops the previous player first, so at most one preview plays. Ids outside 1 to 5 return
     * after stopping, leaving silence. With looping off, the clip plays once.
     */
    private fun audioStart(option: Int) {
        audioStop()

        val soundToStart = when (option) {
           1 -> R.raw.focus_brown
           2 -> R.raw.focus_birds
           3 -> R.raw.focus_ocean
           4 -> R.raw.focus_fireplace
           5 -> R.raw.focus_rain
           else -> return
        }

        mediaPlayer = MediaPlayer.create(context, soundToStart)?.apply {
            isLooping = false
        }

        mediaPlayer?.start()
    }

    /**
     * Each call is skipped while the field is null. Clearing the field keeps a released player
     * from being stopped or started again.
     */
    private fun audioStop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
