/*
 * Makes the profile image visible and loads it from the given local file.
 */
package com.meldevia.alldone.ui.profile

import android.net.Uri
import android.view.View

import java.io.File

fun setProfilePic(fragment: ProfileFragment, file: File) {
    fragment.profileImage.visibility = View.VISIBLE
    fragment.profileImage.setImageURI(Uri.fromFile(file))
}
