/*
 * Builds a Sneaker banner telling the user they earned points. Title and subtitle are chosen by
 * the kind of event and, for tasks, by how many were done. The three public factories map their
 * event to a type code (0 tasks, 1 focus cycles, 2 status) and hand it to create, which returns
 * the configured Sneaker.
 */
package com.meldevia.alldone.ui.gamification

import android.view.ViewGroup
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.util.pointsView.Sneaker

class PlannduPointsSnackBar {
    companion object {
        fun pointsForTasks(view: ViewGroup, numOfTasks: Int) = create(view, numOfTasks, 0)
        fun pointsForFocus(view: ViewGroup, numOfCycles: Int) = create(view, numOfCycles, 1)
        /**
         * The count of 1 is not used, because the type-2 strings are fetched without a format
         * argument.
         */
        fun pointsForStatus(view: ViewGroup) = create(view, 1, 2)

        private fun create(view: ViewGroup, numOfTasks: Int, typeOfSnackBar: Int): Sneaker {

            // For type 0 there are three tiers: 8 or more tasks gets earned_points4, 4 to 7 gets
            // earned_points3, and anything lower, including 0, gets earned_points. For example, 5
            // tasks falls into the middle tier. Type 1 always gets earned_points2 whatever the
            // count, and any other type code falls through to earned_points5.
            val title =
            if(typeOfSnackBar == 0 && numOfTasks > 7){
                view.context.getString(R.string.earned_points4, numOfTasks)
            }
            else if(typeOfSnackBar == 0 && numOfTasks > 3){
                view.context.getString(R.string.earned_points3, numOfTasks)
            }
            else if(typeOfSnackBar == 0) {
                view.context.getString(R.string.earned_points, numOfTasks)
            }
            else if(typeOfSnackBar == 1){
                view.context.getString(R.string.earned_points2, numOfTasks)
            }
            else{
                view.context.getString(R.string.earned_points5)
            }


            // The same conditions in the same order are used here, so the subtitle always belongs
            // to the same tier as the title.
            val bodyMessage =
                if(typeOfSnackBar == 0 && numOfTasks > 7){
                    view.context.getString(R.string.earned_points_subtitle4)
                }
                else if(typeOfSnackBar == 0 && numOfTasks > 3){
                    view.context.getString(R.string.earned_points_subtitle3)
                }
                else if(typeOfSnackBar == 0) {
                    view.context.getString(R.string.earned_points_subtitle)
                }
                else if(typeOfSnackBar == 1){
                    view.context.getString(R.string.earned_points_subtitle2)
                }
                else{
                    view.context.getString(R.string.earned_points_subtitle5)
                }

            // Icon size and corner radii are fixed for every banner type. Only the title and
            // message vary.
            return Sneaker.with(view)
                .setTitle(title)
                .setIconSize(getPx(120))
                .setCornerRadius(5,5)
                .setMessage(bodyMessage)
        }
    }
}
