/*
 * Supplies the default FirebaseAuth instance as a no-argument function.
 */
package com.meldevia.alldone

import com.google.firebase.auth.FirebaseAuth

internal object FirebaseAuthProvider : () -> FirebaseAuth {
    override fun invoke(): FirebaseAuth = FirebaseAuth.getInstance()
}
