/*
 * Handles the buttons of the e-mail verification dialog that TasksFragment builds, given the
 * pressed index. It reads the fragment's firebaseAuth and verifyDialog and calls requireActivity
 * and requireContext, so it must run while the fragment is attached. Other indexes do nothing.
 */
package com.meldevia.alldone.ui.task

import android.content.Intent
import android.widget.Toast
import androidx.navigation.fragment.findNavController
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics

internal class VerifyEmailActionHandler(val fragment: TasksFragment) : (Int) -> Unit {

    // 0 = verify, 1 = resend the e-mail, 2 = cancel
    override fun invoke(which: Int) {
        when (which) {
            0 -> {
                PlannduAnalytics.log("Tasks", "verify_tasks")
                // reload refreshes the verified flag; if the user is still unverified, a chooser
                // of mail apps opens.
                fragment.firebaseAuth.currentUser?.reload()?.addOnSuccessListener {
                    if (fragment.firebaseAuth.currentUser?.isEmailVerified == true) {
                        fragment.verifyDialog?.dismiss()
                    } else {
                        val intent = Intent.makeMainSelectorActivity(
                            Intent.ACTION_MAIN,
                            Intent.CATEGORY_APP_EMAIL
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        fragment.requireActivity().startActivity(
                            Intent.createChooser(
                                intent,
                                fragment.getString(R.string.email)
                            )
                        )
                    }
                }
            }
            1 -> {
                PlannduAnalytics.log("Tasks", "verify_resend_tasks")
                // The toast does not wait for the send or check its result.
                FirebaseAuth.getInstance().currentUser?.sendEmailVerification()
                Toast.makeText(
                    fragment.requireContext(),
                    R.string.email_sent,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            2 -> {
                PlannduAnalytics.log("Tasks", "verify_cancel_tasks")
                fragment.verifyDialog?.dismiss()
                // Cancel closes the dialog and leaves for the main fragment.
                fragment.findNavController()
                    .safeNavigate(TasksFragmentDirections.actionTasksFragmentToMainFragment())
            }
        }
    }
}
