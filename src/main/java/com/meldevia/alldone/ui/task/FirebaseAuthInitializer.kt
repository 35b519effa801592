/*
 * Supplies the shared FirebaseAuth instance as a no-argument function object.
 */
package com.meldevia.alldone.ui.task

import com.google.firebase.auth.FirebaseAuth

internal object FirebaseAuthInitializer : Function0<FirebaseAuth> {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
