/*
 * Sends the given emails as collaborator invites for the fragment's server task through the main
 * view model, then shows a toast if any emails were given.
 */
package com.meldevia.alldone.ui.task

import android.widget.Toast
import com.meldevia.alldone.R

internal class CollaborationInviteCallback(private val fragment: AddTaskFragment) : Function1<List<String>, Unit> {
    override fun invoke(emails: List<String>) {
        val mainViewModel = fragment.mainViewModel
        // Without a server task id, no invite is sent and no toast appears.
        val taskId = fragment.taskIdFromServer ?: return
        mainViewModel.inviteCollaborators(emails, listOf(taskId))
        if (emails.isNotEmpty()) {
            Toast.makeText(fragment.requireContext(), fragment.getString(R.string.collaboration_email), Toast.LENGTH_SHORT).show()
        }
    }
}
