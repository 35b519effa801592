/*
 * Returns the shared FirebaseAuth instance each time it is invoked.
 */
package com.meldevia.alldone.ui.task

import com.google.firebase.auth.FirebaseAuth

private object FirebaseAuthProvider : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
