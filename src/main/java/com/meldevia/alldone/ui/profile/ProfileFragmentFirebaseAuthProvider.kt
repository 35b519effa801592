/*
 * Supplies the shared FirebaseAuth instance each time it is invoked.
 */
package com.meldevia.alldone.ui.profile

import com.google.firebase.auth.FirebaseAuth

class ProfileFragmentFirebaseAuthProvider : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
