/*
 * Deletes the user's account after they type a confirmation phrase. Setup ties the toolbar to
 * navigation, clears the input error on every edit and attaches the delete action through
 * clickDebounce. On a matching phrase, an IO coroutine deletes the remote account when a uid and
 * e-mail exist. After a successful response, or when there is no remote account, the main thread
 * signs out, cancels reminders, clears preferences, starts the database wipe and finishes the
 * activity. A mismatch logs a failure event and shows an error on the input layout.
 */
package com.meldevia.alldone.ui.settings

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Status
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.util.AlarmHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class DeleteAccountFragment : Fragment() {

    /**
     * Assigned in onViewCreated; reading them before that throws.
     */
    private lateinit var confirmEditText: TextInputEditText
    private lateinit var confirmLayout: TextInputLayout
    private lateinit var deleteAccount: AppCompatButton

    private val firebaseAuth by lazy { FirebaseAuth.getInstance() }
    /**
     * Lazy because requireContext only works once the fragment is attached, so first use must come
     * after that.
     */
    private val userPreferences by lazy { UserPreferencesRepository(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.delete_account_toolbar)
        val navController = findNavController()

        // With the graph alone, only its start destination is top level; no drawer is set, and the
        // fallback returning false means an up press outside the graph does nothing more.
        val appBarConfiguration = AppBarConfiguration
            .Builder(findNavController().graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        confirmEditText = view.findViewById(R.id.delete_account_confirm_edit)
        confirmLayout = view.findViewById(R.id.delete_account_confirm)
        deleteAccount = view.findViewById(R.id.delete_account_button)

        // Removes the mismatch error as soon as the user edits the field.
        confirmEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                confirmLayout.error = null
            }

        })
        deleteAccount.clickDebounce {
            // The match ignores case and surrounding whitespace, so " Delete everything " passes.
            if (confirmEditText.text.toString().lowercase().trim() == "DELETE EVERYTHING".lowercase().trim()) {
                // Read on the main thread before the coroutine starts, so the coroutine uses these
                // captured values.
                val uid = firebaseAuth.currentUser?.uid
                val email = firebaseAuth.currentUser?.email
                lifecycleScope.launch(Dispatchers.IO) {
                    // Without a uid or e-mail there is no remote account; only local data is cleared.
                    if (!uid.isNullOrEmpty() && !email.isNullOrEmpty()) {
                        val api = NetworkManager.getAllDoneApi()
                        val syncRepository = SyncRepository(api)
                        // firstOrNull takes only the first emission and gives null if the flow
                        // completes without one.
                        val response = syncRepository.deleteUserAccount(uid, email).firstOrNull()
                        // An empty or failed response stops here, so the user stays signed in and
                        // no local data is cleared.
                        if (response?.status != Status.SUCCESS) return@launch
                    }
                    // Sign-out, alarm and activity calls run on Main, as a child of the IO
                    // coroutine.
                    launch(Dispatchers.Main) {
                        firebaseAuth.signOut()
                        AlarmHelper(requireActivity()).cancelAllReminders()
                        userPreferences.clearAllPreferences()
                        // The wipe runs as its own IO child, and finish is called right after it
                        // is launched without waiting for it.
                        launch(Dispatchers.IO) {
                            DatabaseManager.nukeDb()
                        }
                        requireActivity().finish()
                    }
                }

                // Logged as soon as the coroutine starts, before the deletion result is known.
                PlannduAnalytics.log("Delete Account", "delete_account")
            } else {
                PlannduAnalytics.log("Delete Account", "delete_account_fail")
                // The error stays until the next edit clears it.
                confirmLayout.error = getString(R.string.incorrect_input)
            }

        }
    }

}
