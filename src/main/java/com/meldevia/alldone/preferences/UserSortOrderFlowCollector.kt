/*
 * Decodes the JSON sort order from each preferences snapshot into a map and emits it, so bad
 * stored data never fails the flow.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class UserSortOrderFlowCollector(
    private val collector: FlowCollector<HashMap<Int, Pair<Int, Int>>>,
    private val repository: UserPreferencesRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The token keeps the key and pair types that erasure would otherwise drop.
        val sortOrderTypeToken = SortOrderTypeToken().type
        // Unparseable or null JSON falls back to an empty map
        val sortOrder = try {
            // A missing key parses "{}" into an empty map without logging.
            repository.gson.fromJson<HashMap<Int, Pair<Int, Int>>>(
                value[PreferencesKeys.USER_SORT_ORDER] ?: "{}",
                sortOrderTypeToken
            )!!
        } catch (e: Exception) {
            Timber.e("getUserSortOrder ${e.message}")
            HashMap<Int, Pair<Int, Int>>()
        }
        // Emission sits outside the try, so downstream exceptions are not swallowed.
        collector.emit(sortOrder)
    }
}
