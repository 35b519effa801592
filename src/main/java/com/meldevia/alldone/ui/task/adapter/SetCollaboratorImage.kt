/*
 * Shows a collaborator picture from a file, or the default profile drawable when there is no file.
 */
package com.meldevia.alldone.ui.task.adapter

import android.net.Uri

import com.google.android.material.imageview.ShapeableImageView
import com.meldevia.alldone.R

import java.io.File

fun setCollaboratorImage(file: File?, image: ShapeableImageView) {
    if (file != null)
        image.setImageURI(Uri.fromFile(file))
    else
        image.setImageResource(R.drawable.ic_profile)
}
