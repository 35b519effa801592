package com.meldevia.alldone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch
import javax.inject.Inject

//todo: possible alternative is to use enum
const val SORT_PERSONAL = 0

const val SORT_DATE = 1

const val SORT_PRIORITY = 2

const val SORT_STATUS = 3


const val GROUP_STATUS_TODO = "todo"

const val GROUP_STATUS_IN_PROGRESS = "in_progress"

const val GROUP_STATUS_DONE = "done"


const val GROUP_PERSONAL = "personal"

const val GROUP_WORK = "work"

const val GROUP_STUDY = "study"

const val GROUP_GROCERIES = "groceries"


const val GROUP_PRIORITY_CRITICAL = "critical"

const val GROUP_PRIORITY_HIGH = "high"

const val GROUP_PRIORITY_MEDIUM = "medium"

const val GROUP_PRIORITY_LOW = "low"

const val GROUP_UNDEFINED = "undefined"


const val GROUP_DATE_TODAY = "today"

const val GROUP_DATE_TOMORROW = "tomorrow"

const val GROUP_DATE_NEXT_WEEK = "next_week"

const val GROUP_DATE_UPCOMING = "upcoming"


@HiltViewModel
class MainViewModel @Inject constructor(
        application: Application,
        val userPreferencesRepository: UserPreferencesRepository)
    : AndroidViewModel(application)
{
    /**
     * Calculate new list positions and store them as the user sort order
     *
     * @param provider ExpandableDataProvider
     */
    fun updateListPositions(provider: ExpandableDataProvider) {
        // viewModelScope starts on the main dispatcher immediately, so when called on the main
        // thread the provider is read before this returns; clearing the ViewModel cancels the
        // store.
        viewModelScope.launch {
            // child id -> (group position, child position)
            val orderMap = java.util.HashMap<Int, Pair<Int, Int>>(provider.totalItemsCount * 2)

            for (groupPosition in 0 until provider.groupsCount) {
                for (childPosition in 0 until provider.getChildCount(groupPosition)) {
                    val childItem = provider.getChildItem(groupPosition, childPosition)
                    // Null children get no entry, but later siblings' positions still count them.
                    if (childItem != null) {
                        val id = childItem.id
                        // A repeated id keeps only its last position in group-then-child order.
                        // Example: the third child of the second group is stored as (1, 2).
                        orderMap[id] = Pair(groupPosition, childPosition)
                    }
                }
            }

            userPreferencesRepository.setUserSortOrder(orderMap)
        }
    }
}
