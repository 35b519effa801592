/*
 * Supplies, as a no-argument function, the file in app-private storage that holds a child item's
 * first collaborator image.
 */
package com.meldevia.alldone.ui.task.adapter

import com.meldevia.alldone.model.AbstractExpandableDataProvider

import java.io.File

class CollaboratorImage1File(
    private val holder: ItemsDraggableExpandableAdapter.MyChildViewHolder,
    private val item: AbstractExpandableDataProvider.ChildData?
) :
    () -> File {
    override fun invoke(): File {
        // A null item yields the name null_collab1.jpg.
        return File(
            holder.itemView.context.filesDir,
            "${item?.id}_collab1.jpg"
        )
    }
}
