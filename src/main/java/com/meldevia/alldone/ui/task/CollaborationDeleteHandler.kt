/*
 * Works as a callback that takes a list of deleted task ids. It keeps the entries of the
 * fragment's comma-separated selectedCollaborations whose original task id is in that list and
 * whose second split id is non-empty. It then asks the view model to delete those collaborators
 * for the fragment's server task id.
 */
package com.meldevia.alldone.ui.task

class CollaborationDeleteHandler(private val addTaskFragment: AddTaskFragment) :
    (List<String>) -> Unit {
    override fun invoke(listDeleted: List<String>) {
        if (listDeleted.isNotEmpty()) {
            addTaskFragment.taskIdFromServer?.let { taskIdFromServer ->
                // Collect the collaborations whose original task is among the deleted ones
                val listString = mutableListOf<String>()
                addTaskFragment.selectedCollaborations?.run {
                    split(",").forEach { collab ->
                        val splittedCollabs =
                            addTaskFragment.mainViewModel.splitToPair(collab)
                        // An entry that does not split into exactly two parts is skipped, and
                        // return@forEach only ends this iteration.
                        if (splittedCollabs.size != 2) {
                            return@forEach
                        }
                        val splittedId =
                            addTaskFragment.mainViewModel.splitTaskIds(splittedCollabs)
                        val originalTaskId = splittedId.first

                        splittedId.second.takeIf { it.isNotEmpty() }?.let {
                            if (listDeleted.contains(originalTaskId)) {
                                listString.add(collab)
                            }
                        }
                    }
                }
                // This call runs even when nothing matched, so it can receive an empty string, and
                // createdTaskId must be non-null here.
                addTaskFragment.mainViewModel.deleteCollaborator(
                    listString.joinToString(","),
                    taskIdFromServer,
                    addTaskFragment.createdTaskId!!
                )
            }
        }
    }
}
