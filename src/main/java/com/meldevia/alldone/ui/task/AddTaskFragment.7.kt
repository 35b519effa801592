package com.meldevia.alldone.ui.task

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.repository.SyncRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class AddTaskFragment : BottomSheetDialogFragment(){
    var sync : SyncRepository? = null

    private lateinit var collab1 : ShapeableImageView
    private lateinit var collab2 : ShapeableImageView
    private lateinit var collab3 : ShapeableImageView

    private lateinit var taskPriorityIcon : ImageView
    private lateinit var taskPriority : TextView
    private lateinit var reminderRecyclerView : RecyclerView

    lateinit var separationLine : View

    private fun updateCollaboration(collaborationIds : String?){
        if(collaborationIds.isNullOrEmpty()) {
            collab1.visibility = View.GONE
            collab2.visibility = View.GONE
            collab3.visibility = View.GONE
            reminderRecyclerView.setPadding(0, 0, 0, getPx(64))
            return
        }

        // Counts every comma-separated piece, empty ones included, so "[a!1],[b!2]," gives 3.
        val collabTotal = if (collaborationIds.contains(",")) collaborationIds.split(",").size else 1

        when(collabTotal){
            1 ->{
                collab1.visibility = View.VISIBLE
                collab2.visibility = View.GONE
                collab3.visibility = View.GONE
            }
            2 ->{
                collab1.visibility = View.VISIBLE
                collab2.visibility = View.VISIBLE
                collab3.visibility = View.GONE
            }
            3->{
                collab1.visibility = View.VISIBLE
                collab2.visibility = View.VISIBLE
                collab3.visibility = View.VISIBLE
            }
            else ->{
                collab1.visibility = View.GONE
                collab2.visibility = View.GONE
                collab3.visibility = View.GONE
                reminderRecyclerView.setPadding(0, 0, 0, getPx(64))

                return
            }
        }

        // The top gap is added only when at least one avatar is shown; the bottom padding matches
        // the empty case.
        reminderRecyclerView.setPadding(0, getPx(20), 0, getPx(64))

        val collab = getCollabImageFile1()

            // The whole string is passed here, so only its first bracketed entry is parsed for
            // collab1.
            setupCollaborator(
                collaborationIds,
                collab,
                collab1
            )

        if (!collaborationIds.isNullOrEmpty()) {
            // Keep only entries of the form "[email!task]"
            val collaborators = arrayListOf<String>()
            // A lone entry with no comma is kept without the "!" and bracket checks.
            if(collaborationIds.contains(",")) {
                collaborationIds.split(",").filter { it.isNotEmpty() }.forEach { cId ->
                    if (cId.contains("!")) {
                        if (cId.contains("[") && cId.contains("]")) {
                            collaborators.add(cId)
                        }
                    }
                }
            }else
                collaborators.add(collaborationIds)


            // The filtered list can be shorter than collabTotal, so the visibility set by the last
            // index here replaces what the count set above. Indexes never go past 2, because
            // collabTotal is at most 3.
            collaborators.forEachIndexed { index,  nCId ->
                when(index){
                    0->{
                        val collab = getCollabImageFile1()
                        setupCollaborator(
                            nCId,
                            collab,
                            collab1
                        )

                        collab1.visibility = View.VISIBLE
                        collab2.visibility = View.GONE
                        collab3.visibility = View.GONE

                    }
                    1 -> {
                        val collab = getCollabImageFile2()
                        setupCollaborator(
                            nCId,
                            collab,
                            collab2
                        )

                        collab1.visibility = View.VISIBLE
                        collab2.visibility = View.VISIBLE
                        collab3.visibility = View.GONE

                    }
                    else -> {
                        val collab = getCollabImageFile3()
                        setupCollaborator(
                            nCId,
                            collab,
                            collab3
                        )

                        collab1.visibility = View.VISIBLE
                        collab2.visibility = View.VISIBLE
                        collab3.visibility = View.VISIBLE

                    }
                }
            }
        } else {
            collab1.visibility = View.GONE
            collab2.visibility = View.GONE
            collab3.visibility = View.GONE
        }
    }

    private fun setupCollaborator(collaborationIds : String, collab : File, collabImage : ShapeableImageView){
        val string = collaborationIds.substringAfter("[").substringBefore("]")
        val arr = string.split("!")
        val email = arr[0]
        val task = arr[1]

        // An image file that already exists is shown directly. Otherwise it is fetched on the IO
        // dispatcher.
        if(collab.exists()) {
            separationLine.visibility = View.VISIBLE
            collabImage.setImageURI(collab.let { file ->
                Uri.fromFile(
                    file
                )
            })
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val resultFile = sync?.getCollabProfilePic(email, task, collab)

                    // View changes must run on the main thread, so results are posted back through
                    // Dispatchers.Main.
                    launch(Dispatchers.Main) {
                        // The result is null when sync is unset or the fetch returns nothing, and
                        // then the image is left unchanged.
                        if (resultFile != null) {
                            separationLine.visibility = View.VISIBLE
                            collabImage.setImageURI(Uri.fromFile(resultFile))
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("collab error ${e.message}")

                    launch(Dispatchers.Main) {
                        // A failed fetch hides only this avatar and leaves the others as they are.
                        collabImage.visibility = View.GONE
                    }
                }
            }
        }
    }


    fun updatePriority(priority: TaskPriority?){
        // A null priority hides both the icon and the label, then reaches the else branch below
        // and is logged.
        taskPriorityIcon.visibility = if(priority != null) View.VISIBLE else View.GONE
        taskPriority.visibility = if(priority != null) View.VISIBLE else View.GONE

        when(priority){
            TaskPriority.LOW ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_todo))
                taskPriority.text = getString(R.string.priority_low)
            }
            TaskPriority.MEDIUM ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_medium))
                taskPriority.text = getString(R.string.priority_medium)
            }
            TaskPriority.HIGH ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_high))
                taskPriority.text = getString(R.string.priority_high)
            }
            TaskPriority.CRITICAL ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_critical))
                taskPriority.text = getString(R.string.priority_critical)
            }
            else ->{
                Timber.e("Wrong TaskPriority")
            }
        }
    }

}
