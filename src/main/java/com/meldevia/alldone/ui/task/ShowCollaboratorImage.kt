/*
 * Shows the separation line, then displays the collaborator's image from the given file, or the
 * default profile drawable when the file is null.
 */
package com.meldevia.alldone.ui.task

import android.net.Uri
import android.view.View
import com.google.android.material.imageview.ShapeableImageView
import com.meldevia.alldone.R
import java.io.File

fun AddTaskFragment.showCollaboratorImage(file: File?, collabImage: ShapeableImageView) {
    separationLine.visibility = View.VISIBLE

    file?.let {
        val uri = Uri.fromFile(it)
        collabImage.setImageURI(uri)
    } ?: collabImage.setImageResource(R.drawable.ic_profile)
}
