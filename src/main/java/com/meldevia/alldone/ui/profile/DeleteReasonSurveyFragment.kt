package com.meldevia.alldone.ui.profile

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.R
import db.AppDatabase
import db.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import util.singleClickListener

class DeleteReasonSurveyFragment : Fragment() {
    companion object {
        const val INITIAL_STATE = 0
    }

    private lateinit var radioGroup: RadioGroup
    private lateinit var otherInput: AppCompatEditText
    private lateinit var continueButton: MaterialButton

    /**
     * An empty value means no option is chosen yet, and Continue does nothing until one is.
     */
    private var selectedReason: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_delete_reason, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.delete_reason_toolbar)

        val navController = findNavController()
        val appBarConfiguration = AppBarConfiguration(navController.graph)
        //Set up the toolbar
        toolbar.setupWithNavController(navController, appBarConfiguration)

        radioGroup = view.findViewById(R.id.delete_account_group)
        otherInput = view.findViewById(R.id.delete_account_feedback)
        continueButton = view.findViewById(R.id.delete_account_continue)

        //Set the continue button colour depending on theme
        lifecycleScope.launch {
            // Only the first stored value is read, so a theme change made later won't update the
            // button. A missing key gives null, which counts as the light theme.
            val isDarkTheme = requireContext().dataStore.data
                .map { preferences -> preferences[AppDatabase.DARK_THEME] }
                .first()
            //If the app theme is dark
            if (isDarkTheme ?: false) {
                continueButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimaryYellow))
            }
        }

        //Set radio group change listener so we know which option is selected and can react accordingly
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            selectedReason = group.findViewById<RadioButton>(checkedId)?.tag?.toString() ?: ""
        }

        //Set on click listener on the continue button
        continueButton.singleClickListener {
            // This also covers a checked button with no tag, because the change listener then
            // stores "".
            if (selectedReason.isEmpty())
                return@singleClickListener

            var reason = selectedReason
            //If the user has selected the other option
            if (reason.contains("other")) {
                //Check if there is a text in the other option text field
                //If so, then record the text instead of the option "other"
                if (otherInput.text?.isNotEmpty() == true) {
                    // Every "other" in the tag is replaced by the typed text. For example, tag
                    // "other" with input "too slow" gives "too slow". An empty field keeps the tag
                    // unchanged.
                    reason = reason.replace("other", otherInput.text.toString())
                }
            }

            //Record the reason in crashlytics
            val crashlytics = Firebase.crashlytics
            // The reason travels as the message of a non-fatal exception. Sending unsent reports
            // asks Crashlytics to upload what is queued, instead of waiting for its usual
            // schedule.
            crashlytics.recordException(Exception(reason))
            crashlytics.sendUnsentReports()

            //Now navigate to the next screen
            findNavController().navigate(R.id.action_deleteReasonFragment_to_deleteAccountFragment, Bundle())
        }
    }
}
