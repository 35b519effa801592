/*
 * Dismisses the verify dialog once the signed-in user's email is verified, and ignores its Void
 * argument.
 */
package com.meldevia.alldone.ui.task

private class VerifiedEmailDismisser(
    private val fragment: TasksFragment,
) : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        fragment.firebaseAuth.currentUser?.let {
            if (it.isEmailVerified) fragment.verifyDialog?.dismiss()
        }
    }
}
