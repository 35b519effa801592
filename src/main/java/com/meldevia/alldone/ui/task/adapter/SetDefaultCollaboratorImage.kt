/*
 * Resets a collaborator image view to the default profile drawable.
 */
package com.meldevia.alldone.ui.task.adapter

import com.google.android.material.imageview.ShapeableImageView
import com.meldevia.alldone.R

fun setDefaultCollaboratorImage(image: ShapeableImageView) {
    image.setImageResource(R.drawable.ic_profile)
}
