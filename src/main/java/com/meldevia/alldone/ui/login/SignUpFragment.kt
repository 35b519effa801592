/*
 * Runs the sign-up screen: it collects full name, email and password, sends them to
 * SignUpViewModel, and offers Google sign-in through LoginViewModel. onViewCreated builds the
 * Google client, finds the views, creates both view models and registers the activity-result
 * launcher. It then wires listeners and observes four LiveData streams that move the sign-up
 * button between its loading and idle states, show toasts, set field errors or navigate. Both view
 * models share one NetworkControl and one UserPreferencesRepository. The colour theme (green,
 * yellow or default) is read from preferences in coroutines and applied to the button, the input
 * outlines and the login link.
 */
package com.meldevia.alldone.ui.login

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.hideSoftKeyboard
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Status
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkControl
import com.meldevia.alldone.util.EmailCheckUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Fragment that owns the sign-up form and the Google sign-in flow, routing each result to a field
 * error, a toast or navigation to the tasks or login screen.
 */
class SignUpFragment : Fragment() {

    /**
     * Handles email sign-up; its saveUserLiveData and userLiveData streams drive the form's result
     * handling.
     */
    private lateinit var viewModel: SignUpViewModel
    /**
     * Handles Google sign-in here; its userLiveData and socialUserLiveData streams are observed
     * alongside the sign-up streams.
     */
    private lateinit var lViewModel: LoginViewModel
    private lateinit var toolbar: MaterialToolbar
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var fullnameLayout: TextInputLayout
    private lateinit var fullNameEditText: TextInputEditText
    private lateinit var signUpBtn: LoadingMaterialButton
    private lateinit var loginTextView: TextView
    private lateinit var googleMaterialButton: AppCompatButton

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Created in onViewCreated by googleLoginLauncherResult, which runs before onStart, when
     * result registration is still allowed.
     */
    private lateinit var googleLoginLauncher: ActivityResultLauncher<Intent>

    /**
     * Created on first access, then shared by both view models.
     */
    private val userPreferences by lazy { UserPreferencesRepository(requireContext()) }

    private val networkControl by lazy {
        NetworkControl(requireContext())
    }

    /**
     * Loaded from the app's assets on first access and passed to the sign-up request, and also
     * used to explain a failed sign-up as a disposable-address error.
     */
    private val emailsList: List<String> by lazy {
        EmailCheckUtil.getDataFromAssets(
            requireActivity()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.signup_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks Google for an ID token tied to the web client id, plus email and profile; the token
        // comes back in the account that is passed to signInWithGoogle.
        val googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(requireContext().getString(R.string.default_web_client_id))
            .requestEmail()
            .requestProfile()
            .build()

        googleSignInClient = GoogleSignIn.getClient(requireActivity(), googleSignInOptions)

        toolbar = view.findViewById(R.id.sign_up_toolbar)
        // The trailing lambda is the fallback for navigate-up requests the controller cannot
        // handle; returning false means nothing else is done in that case.
        val configuration = AppBarConfiguration(findNavController().graph) {
            false
        }
        NavigationUI.setupWithNavController(toolbar, findNavController(), configuration)
        toolbar.navigationIcon =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)

        signUpBtn = view.findViewById(R.id.sign_up_btn)
        // Dispatchers.Main posts this body instead of running it inline, so it runs after the
        // emailLayout, passwordLayout and fullnameLayout lookups below. It reads them, so those
        // lookups must stay inside onViewCreated.
        lifecycleScope.launch(Dispatchers.Main) {
            val repository = UserPreferencesRepository(requireContext())
            val isGreenMode = repository.isGreenMode.firstOrNull() ?: false
            val isYellowMode = repository.isYellowMode.firstOrNull() ?: false
            // The 0 is never used, because every branch below assigns a colour.
            var color = 0
            // Green takes priority: if both flags are true, the green colour is used.
            if (isGreenMode) {
                color = ContextCompat.getColor(requireActivity(), R.color.colorPrimaryGreenDark)
            } else if (isYellowMode) {
                color = ContextCompat.getColor(requireActivity(), R.color.colorPrimaryYellowDark)
            } else {
                color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
            }

            signUpBtn.setBackground(isGreenMode, isYellowMode)

            emailLayout.setBoxStrokeColor(color)
            emailLayout.setHintTextColor(ColorStateList.valueOf(color))
            passwordLayout.setBoxStrokeColor(color)
            passwordLayout.setHintTextColor(ColorStateList.valueOf(color))
            fullnameLayout.setBoxStrokeColor(color)
            fullnameLayout.setHintTextColor(ColorStateList.valueOf(color))
        }

        emailLayout = view.findViewById(R.id.sign_up_email_input)
        emailEditText = view.findViewById(R.id.sign_up_email_edit_text)
        passwordLayout = view.findViewById(R.id.sign_up_password_input)
        passwordEditText = view.findViewById(R.id.sign_up_password_edit_text)
        fullnameLayout = view.findViewById(R.id.sign_up_full_name_input)
        fullNameEditText = view.findViewById(R.id.sign_up_full_name_edit_text)
        loginTextView = view.findViewById(R.id.sign_up_login_text)


        googleMaterialButton = view.findViewById(R.id.sign_up_button)

        viewModel = SignUpViewModel(networkControl, userPreferences)
        lViewModel = LoginViewModel(networkControl, userPreferences)
        googleLoginLauncher = googleLoginLauncherResult()

        // IME Next on the name field moves focus to email, with the cursor at the end of its text;
        // returning false leaves the action unconsumed.
        fullNameEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                emailEditText.requestFocus()
                emailEditText.setSelection(emailEditText.text?.length ?: 0)
            }
            false
        }

        // Next on the email field sends focus back to the name field rather than on to the
        // password.
        emailEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                fullNameEditText.requestFocus()
                fullNameEditText.setSelection(fullNameEditText.text?.length ?: 0)
            }
            false
        }

        // Done on the password field submits the form the same way the sign-up button does, after
        // hiding the keyboard.
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireActivity().hideSoftKeyboard()
                signUpClicked(emailsList)
            }
            false
        }

        // Each watcher clears its own field's error on any edit, so a message set after a failed
        // sign-up disappears once the user changes that field.
        fullNameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                fullnameLayout.error = null
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                emailLayout.error = null
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                passwordLayout.error = null
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        googleMaterialButton.clickDebounce { googleSignIn() }
        signUpBtn.clickDebounce { signUpClicked(emailsList) }
        // Navigates to login only while signUpFragment is the current destination, so repeated
        // taps after leaving this screen do nothing.
        loginTextView.setOnClickListener {
            val currentDestination: NavDestination? = findNavController().currentDestination
            if (currentDestination != null && currentDestination.id == R.id.signUpFragment) {
                findNavController().safeNavigate(SignUpFragmentDirections.actionSignUpFragmentToLoginFragment())
            }
        }

        // A completed sign-up: success goes to the tasks screen, and every other status stops the
        // button's loading state.
        viewModel.saveUserLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.SUCCESS -> {
                    signUpBtn.stopLoading()
                    findNavController().navigate(SignUpFragmentDirections.actionSignUpFragmentToTasksFragment())
                }
                Status.ERROR -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.sign_up_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                Status.NO_INTERNET -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.error_no_internet),
                        Toast.LENGTH_LONG
                    ).show()
                }
                else -> {
                    signUpBtn.stopLoading()
                }
            }
        }

        // Result of the Google-based login started from googleLoginLauncherResult; LOADING starts
        // the button spinner and each other status stops it.
        lViewModel.userLiveData.observe(viewLifecycleOwner) {

            Timber.i("STATE ${it.status.name} ${it.data} ${it.message}")

            when (it.status) {
                Status.LOADING -> {
                    signUpBtn.startLoading()
                }
                Status.SUCCESS -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(requireContext(), "Login successful", Toast.LENGTH_SHORT).show()
                    // Same destination guard as the login link, so a repeated SUCCESS does not
                    // navigate twice.
                    val currentDestination: NavDestination? = findNavController().currentDestination
                    if (currentDestination != null && currentDestination.id == R.id.signUpFragment) {
                        findNavController().safeNavigate(SignUpFragmentDirections.actionSignUpFragmentToTasksFragment())
                    }
                }

                Status.ERROR -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(requireContext(), "Login error", Toast.LENGTH_SHORT).show()
                }
                Status.NO_INTERNET -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.error_no_internet),
                        Toast.LENGTH_LONG
                    ).show()
                }

                Status.NOT_VERIFIED -> {
                    signUpBtn.stopLoading()
                }

                else -> {
                    signUpBtn.stopLoading()
                    Timber.e("Wrong Status")
                }
            }
        }

        // On ERROR the fields are checked again on this side, in a fixed order, to choose which
        // field gets the message. Example: name "Ann", email "ann@", password "12345678" fails the
        // email pattern and sets the invalid-email error. With a valid, non-disposable email and
        // the 7-character password "1234567", the password-too-short error is set. If every check
        // passes, a generic toast is shown.
        viewModel.userLiveData.observe(viewLifecycleOwner) {
            val email = emailEditText.text?.toString() ?: ""
            val password = passwordEditText.text?.toString() ?: ""
            val fullname = fullNameEditText.text?.toString() ?: ""
            when (it.status) {
                Status.ERROR -> {
                    signUpBtn.stopLoading()
                    if (fullname.isEmpty()) {
                        fullnameLayout.error = getString(R.string.error_full_name_empty)
                    } else if (email.isEmpty()) {
                        emailLayout.error = getString(R.string.error_email_empty)
                    } else if (password.isEmpty()) {
                        passwordLayout.error = getString(R.string.error_password_empty)
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        emailLayout.error = getString(R.string.error_email_is_not_valid)
                    } else if (EmailCheckUtil.containsDisposableEmail(email, emailsList)) {
                        emailLayout.error = getString(R.string.error_email_is_not_valid)
                    } else if (password.length < 8) {
                        passwordLayout.error = getString(R.string.error_password_too_short)
                    } else {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.sign_up_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                Status.NO_INTERNET -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.error_no_internet),
                        Toast.LENGTH_LONG
                    ).show()
                }
                Status.LOADING -> {
                    signUpBtn.startLoading()
                }

                Status.USER_EXISTS -> {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.sign_up_exists),
                        Toast.LENGTH_SHORT
                    ).show()
                    signUpBtn.stopLoading()
                }
                else -> Timber.e("Wrong Status")
            }
        }

        // Google account login progress; ERROR shows the view model's message text directly in a
        // toast.
        lViewModel.socialUserLiveData.observe(viewLifecycleOwner) {
            when (it.status) {
                Status.LOADING -> {
                    signUpBtn.startLoading()
                }
                Status.SUCCESS -> {

                }
                Status.ERROR -> {
                    signUpBtn.stopLoading()
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    signUpBtn.stopLoading()
                }
            }
        }

        // Styles the "log in" link once the views are bound.
        updateLoginBtnUI()
    }

    /**
     * Makes everything after the first "?" in the login link bold and colours it with the theme
     * colour. Example: in "Already have an account? Log in", "?" is at index 23, so characters 24
     * to the end are styled. If there is no "?", indexOf returns -1 and the whole text is styled
     * from index 0.
     */
    private fun updateLoginBtnUI() {
        val text = loginTextView.text.toString()
        val substring = "?"
        // The text is read before the coroutine starts, so the indices match the string styled in
        // the coroutine below.
        val startIndexWhole: Int = text.indexOf(substring)
        lifecycleScope.launch {
            val repository = UserPreferencesRepository(requireContext())
            val isGreenMode = repository.isGreenMode.firstOrNull() ?: false
            // The yellow mode is only read when the green mode is off
            val isYellowMode = !isGreenMode && (repository.isYellowMode.firstOrNull() ?: false)
            // Same colour choice as the theme coroutine in onViewCreated: green, then yellow, then
            // the default primary.
            val color = when {
                isGreenMode -> {
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorPrimaryGreenDark
                    )
                }

                isYellowMode -> {
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorPrimaryYellowDark
                    )
                }

                else -> {
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.colorPrimary
                    )
                }
            }

            var signText = SpannableString(text)
            signText = signText.setStyleBold(start = startIndexWhole + 1, end = text.length)
            signText = signText.setColor(color, start = startIndexWhole + 1, end = text.length)
            loginTextView.text = signText
        }
    }

    /**
     * Shows the loading state and clears old errors before reading the fields. Null text becomes
     * an empty string, so the view model always gets non-null values and the ERROR handler can
     * report empty fields. The disposable-email list goes to the view model with the request.
     */
    private fun signUpClicked(list: List<String>) {
        signUpBtn.startLoading()
        clearErrors()
        val email = emailEditText.text?.toString() ?: ""
        val password = passwordEditText.text?.toString() ?: ""
        val name = fullNameEditText.text?.toString() ?: ""
        // The result comes back through viewModel's saveUserLiveData and userLiveData observers
        // set up in onViewCreated.
        viewModel.signUpUser(email, password, name, list)
        PlannduAnalytics.log("Sign Up", "email_signup")
    }

    private fun clearErrors() {
        emailLayout.error = null
        passwordLayout.error = null
        fullnameLayout.error = null
    }

    /**
     * Starts Google sign-in only when NetworkControl reports a connection; otherwise it shows the
     * no-internet toast and launches nothing.
     */
    private fun googleSignIn() {
        if (networkControl.isConnected()) {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build()
            // Signing out a default client first clears the cached Google account, so the sign-in
            // intent asks for an account again.
            GoogleSignIn.getClient(requireContext(), gso).signOut()

            // The intent comes from the client built in onViewCreated, so it carries the ID-token,
            // email and profile request.
            val signInIntent = googleSignInClient.signInIntent
            googleLoginLauncher.launch(signInIntent)

            PlannduAnalytics.log("Sign Up", "google_signup")
        } else {
            Toast.makeText(requireActivity(), R.string.error_no_internet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Registers the handler for the Google sign-in activity. Any result code other than RESULT_OK
     * is ignored with no message. On success the account goes to lViewModel.signInWithGoogle, and
     * progress is reported through socialUserLiveData and userLiveData.
     */
    private fun googleLoginLauncherResult(): ActivityResultLauncher<Intent> {
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data: Intent? = result.data
            if (result.resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when the sign-in task failed; a null account
                    // ends the callback without a message.
                    val account = task.getResult(ApiException::class.java) ?: return@registerForActivityResult
                    lViewModel.signInWithGoogle(account)
                } catch (e: ApiException) {
                    // A failed Google sign-in is logged with the exception message and shown to
                    // the user as a generic toast.
                    Timber.e("google login error ${e.message}")
                    Toast.makeText(requireContext(), getString(R.string.google_login_error), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

}
