package com.meldevia.alldone.ui.task

/**
 * Saved-state key. Changing it loses state saved under the old key.
 */
private const val SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager"
