/*
 * Shows the invite-friend dialog for a deep link, and its action shares that link through
 * ShareUtil.
 */
package com.meldevia.alldone.ui.task

import com.meldevia.alldone.ui.about.InviteFriendDialog
import com.meldevia.alldone.ui.about.ShareUtil

internal fun TasksFragment.showInviteFriendDialog(deepLink: String) {
    InviteFriendDialog(requireContext()) {
        ShareUtil.onShareLink(requireContext(), deepLink)
    }.showAlertDialog(deepLink).show()
}
