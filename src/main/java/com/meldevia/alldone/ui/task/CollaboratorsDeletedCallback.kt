/*
 * Handles the collaborators removed from one task. It checks each entry of the task's
 * comma-separated collaborator field, passes the matching entries to the main view model for
 * deletion, and then hides the multi-select toolbar.
 */
package com.meldevia.alldone.ui.task

import com.meldevia.alldone.model.Task

import timber.log.Timber

internal class CollaboratorsDeletedCallback(
    private val task: Task,
    private val fragment: TasksFragment,
) : (List<String>) -> Unit {
    override fun invoke(listDeleted: List<String>) {
        Timber.i("COLLAB DELETED LIST ${listDeleted.joinToString(",")}")
        // An empty list skips deletion but still closes the toolbar.
        if (listDeleted.isNotEmpty()) {
            task.taskId?.let { taskId ->

                val deleteList: MutableList<String> = ArrayList()
                task.collaboratorId?.let { collabIds ->
                    for (collabId in collabIds.split(",").toTypedArray()) {
                        val collabRangeList = fragment.mainViewModel.splitToPair(collabId)

                        // Entries that do not split into exactly two parts are skipped.
                        if (collabRangeList.size == 2) {
                            val splitted = fragment.mainViewModel.splitTaskIds(collabRangeList)
                            val collaboratorId = splitted.first
                            val ids = splitted.second

                            // An entry matches only if it has a non-empty id list and its
                            // collaborator is in the removed list.
                            if (ids.isNotEmpty()) {
                                if (listDeleted.contains(collaboratorId)) deleteList.add(collabId)
                            }
                        }
                    }
                }
                // Called with an empty string when no entry matched.
                fragment.mainViewModel.deleteCollaborator(
                    deleteList.joinToString(","),
                    taskId,
                    task.id
                )
            }
        }

        // Runs in every case, even when the task has no id.
        fragment.hideMultiSelectToolbar()
    }
}
