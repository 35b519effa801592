/*
 * Announces a new level in a rounded-corner dialog with share and cancel buttons. The callback
 * passed to the constructor is kept in onShareClicked and invoked from onClick when share is
 * pressed. showAlertDialog fills the level and XP into dialog_level_up and returns the dialog
 * unshown.
 */
package com.meldevia.alldone.ui.gamification

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.meldevia.alldone.R
import timber.log.Timber

class LevelUpDialog(context: Context, shareClicked : () -> Unit) : android.app.AlertDialog(context), DialogInterface.OnClickListener {
    /**
     * This is a nullable var, so callers can swap or clear it. When it is null, share only
     * dismisses.
     */
    var onShareClicked: (() -> Unit)? = shareClicked

    fun showAlertDialog(level: Int, xpEarned: Int): AlertDialog {
        val builder = Builder(context, R.style.StyleDialogRoundedCorner)
        val dialog = builder.create()
        val customLevelUpLayout =
            LayoutInflater.from(context).inflate(R.layout.dialog_level_up, null)

        dialog.setCancelable(true)
        dialog.setButton(BUTTON_POSITIVE, context.getString(R.string.share), this)
        dialog.setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this)
        dialog.setView(customLevelUpLayout)

        val lottie = customLevelUpLayout.findViewById<LottieAnimationView>(R.id.level_up_lottie)
        val bodyMessage = customLevelUpLayout.findViewById<AppCompatTextView>(R.id.level_up_subtitle)
        val earnedPoints = customLevelUpLayout.findViewById<AppCompatTextView>(R.id.level_up_earned)
        // The sentence is built in code with the level inserted, not taken from a string resource.
        // The XP is shown as a bare number.
        bodyMessage.text = "You just leveled up! You're level $level!"
        earnedPoints.text = xpEarned.toString()
        return dialog
    }


    /**
     * -1 is BUTTON_POSITIVE (share) and -2 is BUTTON_NEGATIVE (cancel). Either way the dialog is
     * dismissed afterwards.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(which){
            -1 -> {
                onShareClicked?.invoke()
            }
            -2 -> {
                Timber.i("LevelUpDialog: Negative btn clicked")
            }
        }
        dismiss()
    }



}
