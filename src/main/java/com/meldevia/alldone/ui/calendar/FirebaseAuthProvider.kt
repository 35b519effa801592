package com.meldevia.alldone.ui.calendar

import com.google.firebase.auth.FirebaseAuth

/**
 * Supplies the shared [FirebaseAuth] instance via [FirebaseAuth.getInstance].
 */
object FirebaseAuthProvider : () -> FirebaseAuth {
    /**
     * The instance is fetched on every call and is not cached here.
     */
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
