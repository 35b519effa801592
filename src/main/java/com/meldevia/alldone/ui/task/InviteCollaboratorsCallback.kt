/*
 * Sends the chosen collaborators and the selected task ids to the main view model as invitations,
 * logs the ids, then hides the multi-select toolbar.
 */
package com.meldevia.alldone.ui.task

import timber.log.Timber

internal class InviteCollaboratorsCallback(
    private val fragment: TasksFragment,
    private val arrayOfIds: List<Int>,
) : (List<String>) -> Unit {
    override fun invoke(list: List<String>) {
        fragment.mainViewModel.inviteCollaborators(list, arrayOfIds)

        Timber.i("COLLAB ADDED $arrayOfIds")

        fragment.hideMultiSelectToolbar()
    }
}
