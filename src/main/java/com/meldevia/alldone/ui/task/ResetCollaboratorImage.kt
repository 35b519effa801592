/*
 * Resets the collaborator image view to the default profile drawable.
 */
package com.meldevia.alldone.ui.task

import com.google.android.material.imageview.ShapeableImageView
import com.meldevia.alldone.R

fun resetCollaboratorImage(collabImage: ShapeableImageView) {
    collabImage.setImageResource(R.drawable.ic_profile)
}
