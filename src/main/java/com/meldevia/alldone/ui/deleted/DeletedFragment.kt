/*
 * Shows the user's deleted tasks, read from the user preferences store, in a list. Tapping a row
 * asks to restore that one task. A long press enters a selection mode whose toolbar shows a
 * counter and offers restore, permanent delete and search. Every data change goes through
 * updateAdapter, which builds a fresh DeletedAdapter and rewires its toolbar and click callbacks,
 * so the selection lives only until the next rebuild. Restoring passes each task to
 * MainViewModel.insertOrReplace and saves the remaining list back to preferences, while permanent
 * delete only saves the remaining list.
 */
package com.meldevia.alldone.ui.deleted

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.util.TranslationManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class DeletedFragment : Fragment(), SearchView.OnQueryTextListener {

    lateinit var mainViewModel: MainViewModel
    /**
     * Assigned only in updateAdapter, which first runs inside a coroutine started in
     * onViewCreated. The close button, the menu actions and the dialogs all read it, so using them
     * before that first load finishes throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: DeletedAdapter
    lateinit var toolbar: MaterialToolbar
    private lateinit var deletedList : RecyclerView
    private lateinit var closeToolbar: ImageView
    private lateinit var toolbarCounter: TextView

    private lateinit var emptyImage: AppCompatImageView
    private lateinit var emptyText: AppCompatTextView

    /**
     * Lazy because requireContext works only once the fragment is attached. The first access
     * happens in onViewCreated.
     */
    internal val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    private val repository: TaskRepository by lazy { TaskRepository(DatabaseManager.provideTaskDao())}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_deleted, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.deleted_toolbar)
        deletedList = view.findViewById(R.id.deleted_list)
        closeToolbar = view.findViewById(R.id.toolbar_close)
        toolbarCounter = view.findViewById(R.id.toolbar_counter)

        emptyImage = view.findViewById(R.id.deleted_empty)
        emptyText = view.findViewById(R.id.deleted_empty_text)

        // A new view model is built each time the view is created, sharing this fragment's
        // preferences and repository instances. The restore actions write through it.
        mainViewModel = (MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(requireActivity())))

        val navController = findNavController()
        // Uses the graph's start destination as the top level and sets no drawer. The fallback
        // listener returns false, so a failed navigate-up is reported as not handled.
        val appBarConfiguration = AppBarConfiguration.Builder(
            navController.graph
        )
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }
            .build()
        NavigationUI.setupWithNavController(
            toolbar,
            navController,
            appBarConfiguration
        )

        // These are the basic-mode colours and icon. setLongClickToolbar switches to the bottomBar
        // colour and setBasicToolbar restores these values.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)

        toolbar.inflateMenu(R.menu.deleted_screen_menu_basic)
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            itemSelected(item)
        }
        lifecycleScope.launch {
            // Each mode flag is read once, not observed. Yellow is checked before green, so if
            // both flags are true the yellow image wins.
            if(userPreferences.getIsYellowMode().firstOrNull() == true) emptyImage.setImageResource(R.drawable.bg_deleted_yellow)
            else if(userPreferences.getIsGreenMode().firstOrNull() == true) emptyImage.setImageResource(R.drawable.bg_deleted_green)
            else emptyImage.setImageResource(R.drawable.bg_deleted)
            // If the flow yields null or completes without emitting, only the empty image and text
            // are shown. No adapter is set in that case.
            userPreferences.getDeletedTasks().firstOrNull()?.let {
                updateAdapter(it)
            } ?: let { showEmpty() }
        }

        // Clears the selection and redraws every row so the selected marks disappear, then returns
        // to the basic toolbar.
        closeToolbar.clickDebounce {
            setBasicToolbar(toolbar)
            adapter.arrayOfSelectedItems.clear()
            adapter.notifyDataSetChanged()
        }
    }

    private fun showEmpty() {
        emptyImage.visibility = View.VISIBLE
        emptyText.visibility = View.VISIBLE
    }


    /**
     * Replaces the whole adapter on each call, so previous selections and scroll position are
     * lost. Loading, searching, deleting and restoring all end here. A non-empty list shows the
     * RecyclerView; an empty one shows the image and text instead.
     */
    internal fun updateAdapter(tasks: List<Task>) {
        deletedList.visibility = if(tasks.isNotEmpty()) View.VISIBLE else View.GONE
        emptyImage.visibility = if(tasks.isEmpty()) View.VISIBLE else View.GONE

        emptyText.visibility = if(tasks.isEmpty()) View.VISIBLE else View.GONE

        adapter = DeletedAdapter(tasks)

        // These flags are assigned in a separate coroutine, so the adapter receives them after it
        // has been attached to the list below.
        lifecycleScope.launch(Dispatchers.Main) {
            adapter.isYellow = userPreferences.getIsYellowMode().firstOrNull()?: false
            adapter.isGreen = userPreferences.getIsGreenMode().firstOrNull()?: false
            adapter.isAmPm = userPreferences.isAmPm().firstOrNull()?: false
        }
        deletedList.layoutManager = LinearLayoutManager(requireContext())
        deletedList.adapter = adapter

        // A count of 0 means the last selection was removed, so the screen returns to basic mode.
        // Any other count only updates the counter text.
        adapter.toolbarUpdater = DeletedAdapter.ToolbarUpdater { count ->
            if(count == 0) setBasicToolbar(toolbar)
            else toolbarCounter.text = count.toString()
        }
        adapter.listener = (object : DeletedAdapter.Listener{
            override fun onTaskClicked(task: Task, position: Int) {
                showRestoreAlert(task)
            }

            // selectItems holds the adapter's selected positions after the long press. An empty
            // list means the press deselected the last item.
            override fun onLongClicked(task: Task, selectItems: ArrayList<Int>) {
                requireActivity().vibrate()
                if(selectItems.isEmpty()) setBasicToolbar(toolbar)
                else setLongClickToolbar(toolbar)
            }
        })
    }

    /**
     * The counter ends up showing "1" on entry, because the fixed text is set after the size.
     * Later counts arrive through the adapter's toolbarUpdater. The menu is swapped for the full
     * one and the back arrow is removed while selecting.
     */
    private fun setLongClickToolbar(toolbar: MaterialToolbar) {
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.bottomBar)
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bottomBar))

        toolbarCounter.text = adapter.arrayOfSelectedItems.size.toString()
        closeToolbar.visibility = View.VISIBLE
        toolbarCounter.visibility = View.VISIBLE
        toolbarCounter.text = "1"
        toolbar.title = ""
        toolbar.menu.clear()
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bottomBar))
        toolbar.inflateMenu(R.menu.deleted_screen_menu_full)

        // A click listener is attached again after the new menu is inflated.
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            itemSelected(item)
        }
        toolbar.navigationIcon = null
    }

    /**
     * Undoes the selection toolbar: it hides the counter and resets it to "0", and restores the
     * title, colours, back arrow and basic menu.
     */
    internal fun setBasicToolbar(toolbar: MaterialToolbar) {
        closeToolbar.visibility = View.GONE
        toolbarCounter.visibility = View.GONE
        toolbarCounter.text = "0"

        toolbar.setTitle(R.string.deleted)

        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)

        toolbar.menu.clear()
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
        toolbar.inflateMenu(R.menu.deleted_screen_menu_basic)

        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            itemSelected(item)
        }
    }

    //Delete Alert
    private fun showDeleteAlert() {
        val builder = MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme)
        // The count only controls the message. More than one selected item shows the explanatory
        // body; otherwise the message is empty.
        val count = adapter.arrayOfSelectedItems.size

        builder.title(getString(R.string.alert_title_delete_permanently))
        builder.message(if (count > 1) getString(R.string.alert_body_delete_permanently) else "")
        builder.positiveButton(getString(R.string.delete)) {
            PlannduAnalytics.log("Deleted Tasks", "permanently_deleted")
            lifecycleScope.launch {
                // Selected positions are turned into Task objects before anything is removed, so
                // the indices still refer to the unchanged adapter.items. Example: items [A, B, C]
                // with positions [0, 2] selected gives [A, C], leaving [B] to be saved and shown.
                // Removal is by equality and drops only the first matching task each time.
                val array = adapter.arrayOfSelectedItems.map { adapter.items[it] }
                val items = adapter.items.toMutableList()
                array.forEach { items.remove(it) }
                adapter.arrayOfSelectedItems.clear()
                // Permanent delete only stores the shortened list; nothing is written through the
                // repository.
                userPreferences.replaceUserTasksDeleted(items.toList())
                setBasicToolbar(toolbar)
                updateAdapter(items.toList())
            }
        }
        builder.negativeButton(getString(R.string.cancel))
        builder.create().show()
    }

    //Restore Alert
    private fun showRestoreAlert(task: Task? = null) {
        val builder = MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme)
        val count = adapter.arrayOfSelectedItems.size

        builder.title(getString(R.string.alert_title_restore_selected))
        builder.message(if (count > 1) getString(R.string.alert_restore_body) else "")
        builder.positiveButton(getString(R.string.restore)) {
            lifecycleScope.launch {
                PlannduAnalytics.log("Deleted Tasks", "restore_deleted")
                task?.let {
                    // The tapped task is written back through the view model, then removed from
                    // the stored deleted list.
                    mainViewModel.insertOrReplace(it)
                    val items = adapter.items.toMutableList()
                    items.remove(it)
                    userPreferences.replaceUserTasksDeleted(items.toList())
                    adapter.arrayOfSelectedItems.clear()
                    updateAdapter(items.toList())
                }
                    ?: run {
                        // Each selected position is restored one at a time, in selection order.
                        // The list is read before any removal.
                        for(i in adapter.arrayOfSelectedItems) {
                            mainViewModel.insertOrReplace(adapter.items[i])
                        }
                        val array = adapter.arrayOfSelectedItems.map { adapter.items[it] }
                        val items = adapter.items.toMutableList()
                        array.forEach { items.remove(it) }

                        userPreferences.replaceUserTasksDeleted(items.toList())
                        adapter.arrayOfSelectedItems.clear()
                        updateAdapter(items.toList())
                    }
            }
            // These two calls run as soon as the coroutine is launched, without waiting for it to
            // finish. The screen then navigates to the tasks screen.
            setBasicToolbar(toolbar)
            findNavController().safeNavigate(
                DeletedFragmentDirections.actionDeletedFragmentToTasksFragment()
            )
        }
        builder.negativeButton(getString(R.string.cancel))
        builder.create().show()
    }

    /**
     * Returns true for the three ids handled here and false for anything else, so other handlers
     * can take those items.
     */
    private fun itemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_restore_deleted -> {
                showRestoreAlert()
                Timber.d("Restore all clicked")
                return true
            }
            R.id.menu_delete_deleted -> {
                showDeleteAlert()
                Timber.d("Delete all clicked")
                return true
            }
            R.id.menu_search_deleted -> {
                showSearchView(item)
                return true
            }
            else -> return false
        }
    }

    private fun showSearchView(item: MenuItem) {
        PlannduAnalytics.log("Deleted Tasks", "search_deleted")
        // The cast requires the menu item's action view to be a SearchView; any other type throws
        // ClassCastException. Setting isIconified to false expands the search field immediately.
        val searchView = item.actionView as SearchView
        searchView.setIconifiedByDefault(true)
        searchView.isFocusableInTouchMode = true
        searchView.setOnQueryTextListener(this@DeletedFragment)
        searchView.queryHint = getString(R.string.search_hint)
        searchView.isIconified = false

        // search_src_text is the AppCompat id of the query field. The lookup may return null,
        // hence the safe call.
        val txtSearch: EditText? = searchView.findViewById(R.id.search_src_text)
        txtSearch?.includeFontPadding = false
    }

    /**
     * Both query callbacks filter the full stored list rather than the rows currently shown, so
     * each query starts from every deleted task. Returning false leaves the SearchView's default
     * handling in place.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        lifecycleScope.launch {
            var list: List<Task> = userPreferences.getDeletedTasks().firstOrNull()?.filter { findString(
                query,
                it
            ) } ?: listOf()
            updateAdapter(list)
        }
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        lifecycleScope.launch {
            var list: List<Task> = userPreferences.getDeletedTasks().firstOrNull()?.filter { findString(
                newText,
                it
            ) } ?: listOf()
            updateAdapter(list)
        }
        return false
    }

    /**
     * A null or empty query matches every task. Otherwise it matches when the title or the task
     * text contains the query, ignoring case, using Locale.ROOT so the case conversion does not
     * depend on the device locale. Example: "Milk" matches the title "buy milk", while a task
     * whose title and text are both null never matches.
     */
    private fun findString(fString: String?, item: Task): Boolean {
        return fString?.let {
            if (it.isNotEmpty()) {
                item.title?.lowercase(Locale.ROOT)?.contains(it.lowercase(Locale.ROOT)) == true
                    || item.task?.lowercase(Locale.ROOT)?.contains(it.lowercase(Locale.ROOT)) == true
            } else {
                true
            }
        } ?: true
    }

}
