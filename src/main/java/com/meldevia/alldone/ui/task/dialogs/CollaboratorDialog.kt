package com.meldevia.alldone.ui.task.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.meldevia.alldone.R
import com.meldevia.alldone.ui.task.views.TagsEditText

/**
 * Edits a task's collaborators as e-mail chips. On the positive button onRemoved gets the e-mails
 * of the collaborators taken out and onInvite the e-mails added; both are called, possibly with an
 * empty list.
 */
class CollaboratorDialog(
    private val context: Context,
    private val onInvite: (List<String>) -> Unit,
    private val onRemoved: (List<String>) -> Unit
) {

    fun showAlertDialog(emails: List<String>, isYellow: Boolean, isGreen: Boolean): AlertDialog {
        val tagsEditText = TagsEditText(context)
        emails.forEach { tagsEditText.addNewChip(it) }

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.collaborators)
            .setView(tagsEditText)
            .setPositiveButton(R.string.invite) { _, _ ->
                val current = tagsEditText.getEmailsList()
                onRemoved(tagsEditText.removedChips.filter { it in emails && it !in current }.distinct())
                onInvite(current.filter { it !in emails }.distinct())
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

        // The buttons take the colour of the theme the user picked.
        dialog.setOnShowListener {
            val color = ContextCompat.getColor(
                context, when {
                    isYellow -> R.color.colorPrimaryYellowDark
                    isGreen -> R.color.colorPrimaryGreenDark
                    else -> R.color.colorPrimary
                }
            )
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
        }
        return dialog
    }
}
