/*
 * Shows a confirmation screen that hands the signed-in user's ID and email to
 * deleteAllFirestoreData once the user types the required phrase. onCreateView inflates the
 * layout, then onViewCreated binds the toolbar to the navigation graph and wires the text field
 * and button. A failed match sets an error on the input layout, and the text watcher clears it on
 * the next edit.
 */
package com.meldevia.alldone.ui.profile

import analytics.trackEvent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.R
import db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.singleClickListener
import java.util.Locale

class DeleteAccountFragment : Fragment() {
    private val database: AppDatabase by lazy {
        AppDatabase(requireContext())
    }

    /**
     * These are assigned in onViewCreated, so reading them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var confirmEditText: TextInputEditText
    private lateinit var confirmLayout: TextInputLayout
    private lateinit var deleteAccount: MaterialButton

    private val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.delete_account_toolbar)

        val navController = findNavController()
        val appBarConfiguration = AppBarConfiguration(navController.graph)
        //Set up the toolbar
        toolbar.setupWithNavController(navController, appBarConfiguration)

        confirmEditText = view.findViewById(R.id.delete_account_confirm_edit)
        confirmLayout = view.findViewById(R.id.delete_account_confirm)
        deleteAccount = view.findViewById(R.id.delete_account_button)

        //Clear the error when user types into the confirm edit text
        confirmEditText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // This runs after every edit, so the "incorrect input" error from a failed tap
            // disappears as soon as the user changes the text.
            override fun afterTextChanged(s: Editable?) {
                confirmLayout.error = null
            }

        })

        //Set on click listener on delete button
        deleteAccount.singleClickListener {
            // The event is logged before the phrase is checked, so every tap counts, including
            // ones that fail confirmation.
            trackEvent("menu", "delete_account", Firebase.analytics, "settings_menu")

            // Both sides are lowercased with Locale.ROOT, so the match ignores case. For example,
            // "Delete Everything" passes, but "delete everything " with a trailing space fails
            // because nothing is trimmed.
            val confirm = confirmEditText.text.toString().lowercase(Locale.ROOT)

            if (confirm == "DELETE EVERYTHING".lowercase(Locale.ROOT)) {
                //Acquire user ID and email
                val uid = firebaseAuth.currentUser?.uid
                val email = firebaseAuth.currentUser?.email
                // lifecycleScope cancels this coroutine if the fragment is destroyed, and
                // Dispatchers.IO keeps the work off the main thread. uid and email are null when
                // no user is signed in and are passed on as they are.
                lifecycleScope.launch(Dispatchers.IO) {
                    deleteAllFirestoreData(uid, email, this@DeleteAccountFragment)
                }

            } else {
                //The user has not completed the confirmation info
                confirmLayout.error = getString(R.string.incorrect_input)
            }
        }
    }

}
