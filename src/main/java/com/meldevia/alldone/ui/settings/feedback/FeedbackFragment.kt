/*
 * Shows a feedback form where the user picks a topic from a spinner and types details, then sends
 * both as one message wrapped in SlackFeedback. All wiring happens in onViewCreated: the toolbar
 * is bound to navigation, spinner selections update the subject field, a text watcher enables the
 * send button, and a saved theme choice tints that button. The subject field and the details input
 * are the state read when the button is pressed. Sending runs on the IO dispatcher, then switches
 * to Main to count the click, show a toast and navigate up.
 */
package com.meldevia.alldone.ui.settings.feedback

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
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
import com.meldevia.alldone.extensions.fixArrowLocation
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.FeedbackManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class FeedbackFragment : Fragment() {

    private lateinit var sendButton: AppCompatButton
    private lateinit var arrow: AppCompatImageView
    private lateinit var spinner: AppCompatSpinner
    /**
     * Holds the spinner's current text. It is written by onItemSelected and read when sending, so
     * it stays empty until the first selection callback runs.
     */
    var subject = ""
    /**
     * Incremented only after a post finishes, on Main. Once it equals maxClicksAllowed (5), the
     * click handler ignores presses.
     */
    var clicksCounter = 0
    private var maxClicksAllowed = 5
    lateinit var detailsInput: AppCompatEditText
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_help_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<View>(R.id.delete_reason_toolbar) as MaterialToolbar
        // A null openable layout means there is no drawer. Because the fallback listener returns
        // false, navigating up from the graph's start does nothing more.
        val appBarConfiguration = AppBarConfiguration.Builder(findNavController().graph).setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }.build()
        NavigationUI.setupWithNavController(toolbar, findNavController(), appBarConfiguration)

        sendButton = view.findViewById(R.id.help_feedback_continue)
        arrow = view.findViewById(R.id.spinner_arrow)
        spinner = view.findViewById(R.id.help_feedback_spinner)
        detailsInput = view.findViewById(R.id.help_feedback_feedback)

        // Create an ArrayAdapter from a resource array
        ArrayAdapter.createFromResource(requireContext(), R.array.feedback_help_sections,
                R.layout.item_spinner).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
            // Apply the adapter to the spinner
            spinner.adapter = adapter
        }

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selected = spinner.selectedItem.toString()
                // The arrow adjustment runs only when a parent is passed, but subject is updated
                // either way.
                parent?.fixArrowLocation(selected, arrow)
                subject = selected
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        // Requests the first entry of the resource array as the initial topic, so subject need not
        // stay empty.
        spinner.setSelection(0)

        // disable and reduce "send button" alpha
        sendButton.isEnabled = false
        // The button starts disabled and dimmed; the text watcher below is the only place that
        // turns it back on.
        sendButton.alpha = 0.7f

        // Send button becomes clickable once there is any text in the feedback input
        detailsInput.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable?) {
                // Reads the field rather than s; after a change both hold the same text. Deleting
                // the last character gives length 0, which disables the button and sets alpha back
                // to 0.7.
                val text = detailsInput.text.toString()
                val text_length = text.length

                sendButton.isEnabled = text_length > 0
                sendButton.alpha = if (text_length > 0) 1f else 0.7f
            }

        })

        // theme settings
        lifecycleScope.launch {
            // Only the first emitted value is used, and null counts as off. Yellow is checked
            // first, so it wins when both flags are true; if neither is set, the default tint
            // stays.
            if (UserPreferencesRepository(requireContext()).isYellowMode.firstOrNull() == true)
                sendButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPrimaryYellow
                    )
                )
            else if (UserPreferencesRepository(requireContext()).isGreenMode.firstOrNull() == true)
                sendButton.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPrimaryGreen
                    )
                )
        }

        // Resizes the window for the keyboard so the input and the button stay in view.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        sendButton.clickDebounce {
            // Empty text, or a counter that has reached the limit, skips the send without any
            // message.
            if (detailsInput.text?.toString()?.isEmpty() == true || clicksCounter==maxClicksAllowed){
                // do nothing -> user mindlessly pressing the button
            }else{
                lifecycleScope.launch(Dispatchers.IO) {
                    // Copies the field when the coroutine starts, so the message uses the topic
                    // chosen at that moment.
                    val subject = subject
                    val details = detailsInput.text?.toString()

                    val user = Firebase.auth.currentUser

                    // A subject "Bug" with details "Crash" gives "Bug: Crash. User: " followed by
                    // the email; with no signed-in user, the email part reads "null".
                    val message = "$subject: $details. User: ${user?.email}"

                    val feedback = SlackFeedback(message)
                    FeedbackManager.postFeedback(feedback)
                    // The counter, the toast and the navigation touch the UI, so they run in a
                    // child coroutine on Main, and only after postFeedback returns.
                    launch(Dispatchers.Main){
                        clicksCounter +=1
                        Toast.makeText(requireActivity(), getString(R.string.feedback_message_sent),
                                Toast.LENGTH_SHORT).show()
                        findNavController().navigateUp()
                    }
                }
            }
        }
    }
}
