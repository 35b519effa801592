/*
 * Asks the user why they are deleting their account, then moves on to the delete-account screen.
 * onCreateView inflates the layout. onViewCreated links the toolbar to navigation, tints the
 * continue button from stored colour preferences, and saves the chosen radio option as a reason
 * string in currentSelected. The continue click reads that shared field: it logs an analytics
 * event, posts a feedback message with the signed-in email and the reason on the IO dispatcher,
 * and navigates on without waiting for the post.
 */
package com.meldevia.alldone.ui.settings

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.FeedbackManager
import com.meldevia.alldone.ui.settings.feedback.SlackFeedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class DeleteReasonSurveyFragment : Fragment() {

    /**
     * Empty until a radio option is chosen, and the continue click does nothing while it stays
     * empty, so a reason must be picked first.
     */
    var currentSelected: String = ""
    private lateinit var continueButton: AppCompatButton
    private lateinit var otherInput: AppCompatEditText
    private lateinit var radioGroup: RadioGroup


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_delete_reason, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val toolbar = view.findViewById<MaterialToolbar>(R.id.delete_reason_toolbar)
        val navController = findNavController()
        // The config is built from the whole graph, so the graph's start destination counts as top
        // level; with no drawer and a fallback that returns false, an up press that cannot pop is
        // left unhandled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)


        radioGroup = view.findViewById(R.id.delete_account_group)

        otherInput = view.findViewById(R.id.delete_account_feedback)

        continueButton = view.findViewById(R.id.delete_account_continue)

        // Tint the continue button to match the selected colour theme
        lifecycleScope.launch {
            // Only the first emitted value of each preference is read, and null counts as false.
            // Yellow is checked before green, so it wins when both are true; if neither is true,
            // the layout's own tint stays.
            val isYellow = UserPreferencesRepository(requireContext()).isYellowMode.firstOrNull()
            if (isYellow == true) {

                continueButton.backgroundTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorPrimaryYellow
                        )
                    )
                return@launch
            }
            val isGreen = UserPreferencesRepository(requireContext()).isGreenMode.firstOrNull()
            if (isGreen == true) {

                continueButton.backgroundTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.colorPrimaryGreen
                        )
                    )
                return@launch
            }
        }

        // Each listed option hides the free-text field and stores a fixed reason string. Any other
        // id, including -1 when the check is cleared, leaves currentSelected as it was.
        radioGroup.setOnCheckedChangeListener { radioGroup, i ->
            when (i) {
                R.id.delete_account_radio_difficult -> {
                    otherInput.visibility = View.GONE

                    currentSelected = "Reason: difficult to use"
                    return@setOnCheckedChangeListener
                }
                R.id.delete_account_radio_else -> {
                    otherInput.visibility = View.GONE

                    currentSelected = "Reason: I expected something else"
                    return@setOnCheckedChangeListener
                }

                R.id.delete_account_radio_features -> {
                    otherInput.visibility = View.GONE

                    currentSelected = "Reason: not enough features"
                    return@setOnCheckedChangeListener
                }
                R.id.delete_account_radio_useful -> {
                    otherInput.visibility = View.GONE

                    currentSelected = "Reason: not useful for me"
                    return@setOnCheckedChangeListener
                }
                R.id.delete_account_radio_wrong -> {
                    otherInput.visibility = View.GONE

                    currentSelected = "Reason: something went wrong"
                    return@setOnCheckedChangeListener
                }
            }

        }

        continueButton.clickDebounce {

            if (currentSelected.isEmpty()) return@clickDebounce

            // Logged once for each accepted click, before the feedback is sent.
            PlannduAnalytics.log("Delete Account Reason", "continue_delete_reason")

            if (currentSelected.contains("other")) {

                if (!otherInput.text.isNullOrEmpty()) {

                    currentSelected + " ${otherInput.text?.toString()}"

                }
            }


            // lifecycleScope belongs to the fragment, not its view, so the post keeps running
            // after the navigation below and stops only if the fragment itself is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {


                // The email goes into the string template, so it prints as "null" when nobody is
                // signed in. For example, choosing the "useful" option gives "Deleted account:
                // <email> Reason: not useful for me".
                FeedbackManager.postFeedback(
                    SlackFeedback("Deleted account: ${Firebase.auth.currentUser?.email} $currentSelected")
                )

            }

            // Runs right after the post is launched, on the click's thread, without waiting for
            // the post to finish.
            findNavController().safeNavigate(DeleteReasonSurveyFragmentDirections.actionDeleteReasonFragmentToDeleteAccountFragment())
        }

    }

}
