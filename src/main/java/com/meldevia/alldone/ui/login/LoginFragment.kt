/*
 * Drives the login screen: email and password sign-in, Google sign-in through an activity-result
 * launcher, and a password-reset dialog, each handed to a LoginViewModel. The view model reports
 * back through three LiveData streams, and this fragment observes them to drive the button
 * spinner, field errors, toasts and navigation. onViewCreated builds the view model first and goes
 * straight to the tasks screen if the user is already logged in. Otherwise it builds the Google
 * client, binds views, wires listeners and registers observers. Theme colours are read from user
 * preferences in coroutines and applied once the first stored values arrive.
 */
package com.meldevia.alldone.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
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
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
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
import com.google.firebase.auth.FirebaseAuth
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class LoginFragment : Fragment() {


    private lateinit var toolbar: MaterialToolbar
    private lateinit var signUpButton: AppCompatTextView
    /**
     * Shared by the email and Google flows: the click handler and both user observers call
     * startLoading and stopLoading on it.
     */
    private lateinit var signInButton: LoadingMaterialButton
    private lateinit var emailEditText: TextInputEditText
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var emailInputLayout: TextInputLayout
    private lateinit var passwordInputLayout: TextInputLayout
    private lateinit var googleMaterialButton: AppCompatButton
    private lateinit var forgotPasswordButton: AppCompatTextView
    private lateinit var viewModel: LoginViewModel
    /**
     * Registered in onViewCreated through googleLoginLauncherResult and launched from googleSignIn
     * with the Google client's sign-in intent.
     */
    private lateinit var googleLoginLauncher: ActivityResultLauncher<Intent>

    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Lazy, so requireContext is first called in onViewCreated, when the fragment is attached; the
     * same instance is shared with the view model and the Google button check.
     */
    private val networkControl by lazy {
        NetworkControl(requireContext())
    }
    private val userPreferences by lazy {
        UserPreferencesRepository(requireContext())
    }
    /**
     * Reassigned each time a NOT_VERIFIED state arrives; the choice callback dismisses whichever
     * dialog is current.
     */
    lateinit var verifyDialog: AlertDialog

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.login_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built directly rather than through a provider, so each run of onViewCreated gets a new
        // view model with fresh LiveData.
        viewModel = LoginViewModel(networkControl, userPreferences)

        // The early return skips all view binding, listeners and observers below, so none of the
        // lateinit views are set in this case.
        if (viewModel.isLoggedIn()) {
            findNavController().safeNavigate(LoginFragmentDirections.actionLoginFragmentToTasksFragment())
            return
        }
        // The ID token request uses the web client id so the returned account carries a token that
        // signInWithGoogle can pass on.
        googleSignInClient = GoogleSignIn.getClient(
            requireActivity(), GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
                .requestIdToken(requireContext().getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build()
        )
        toolbar = view.findViewById(R.id.sign_in_toolbar)

        val navController = findNavController()

        // The graph's start destination is the top-level destination here; the navigation icon is
        // then replaced with a back arrow.
        val appBarConfiguration = AppBarConfiguration(findNavController().graph)
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)
        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)

        signUpButton = view.findViewById(R.id.login_sign_up_text)
        signInButton = view.findViewById(R.id.login_sign_in_button)

        // Tint the sign-in button and input fields with the selected theme colour
        lifecycleScope.launch(Dispatchers.Main) {
            val userPreferencesRepository = UserPreferencesRepository(requireContext())
            // A missing preference counts as false, and green wins when both green and yellow are
            // stored as true.
            val isGreen = userPreferencesRepository.isGreenMode.firstOrNull() ?: false
            val isYellow = userPreferencesRepository.isYellowMode.firstOrNull() ?: false

            val colorPrimary = when {
                isGreen -> ContextCompat.getColor(requireActivity(), R.color.colorPrimaryGreenDark)
                isYellow -> ContextCompat.getColor(requireActivity(), R.color.colorPrimaryYellowDark)
                else -> ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
            }
            signInButton.setBackground(isGreen, isYellow)
            // The layouts used here are assigned further down; this runs only after the first
            // preference values arrive, once onViewCreated has returned, so they are set by then.
            emailInputLayout.boxStrokeColor = colorPrimary
            emailInputLayout.setHintTextColor(ColorStateList.valueOf(colorPrimary))
            passwordInputLayout.boxStrokeColor = colorPrimary
            passwordInputLayout.setHintTextColor(ColorStateList.valueOf(colorPrimary))

        }

        emailEditText = view.findViewById(R.id.login_email_edit_text)
        passwordEditText = view.findViewById(R.id.login_password_edit_text)
        emailInputLayout = view.findViewById(R.id.login_email_input)
        passwordInputLayout = view.findViewById(R.id.login_password_input)
        googleMaterialButton = view.findViewById(R.id.sign_in_button)
        forgotPasswordButton = view.findViewById(R.id.login_forgot_password_tv)
        googleLoginLauncher = googleLoginLauncherResult()
        // Returning false from these listeners lets the keyboard's default handling of the action
        // run as well.
        emailEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordEditText.requestFocus()
                // Puts the cursor after any existing password text, or at 0 when the text is null.
                passwordEditText.setSelection(passwordEditText.text?.length ?: 0)
            }
            false
        }
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireActivity().hideSoftKeyboard()
                loginButtonClicked()
            }
            false
        }

        emailEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Any error shown under the field is cleared on every keystroke, so a stale
                    // message disappears as soon as the user edits.
                    emailInputLayout.error = null
                }

                override fun afterTextChanged(s: Editable?) {

                }
            }
        )

        passwordEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    passwordInputLayout.error = null
                }

                override fun afterTextChanged(s: Editable?) {

                }
            }
        )


        signUpButton.clickDebounce {
            // Navigates only while the login screen is still current, so a second tap after
            // navigation has begun does not fire the action from another destination.
            if (findNavController().currentDestination != null && findNavController().currentDestination?.id == R.id.loginFragment) {
                findNavController().safeNavigate(LoginFragmentDirections.actionLoginFragmentToSignUpFragment())
            }
        }

        signInButton.clickDebounce {
            loginButtonClicked()
        }
        googleMaterialButton.clickDebounce {
            googleButtonClicked()
        }
        forgotPasswordButton.setOnClickListener {
            forgotPasswordClicked()
        }

        viewModel.userLiveData.observe(viewLifecycleOwner, Observer { resource ->
            val email = emailEditText.text?.toString()?.trim() ?: ""
            val password = passwordEditText.text?.toString()?.trim() ?: ""
            Timber.e("STATE ${resource.status.name} ${resource.data} ${resource.message}")
            when(resource.status) {
                Status.LOADING -> {
                    signInButton.startLoading()
                }
                Status.SUCCESS -> {
                    signInButton.stopLoading()
                    Toast.makeText(requireContext(), "Login successful", Toast.LENGTH_SHORT).show()
                    if (findNavController().currentDestination != null && findNavController().currentDestination?.id == R.id.loginFragment) {
                        findNavController().safeNavigate(LoginFragmentDirections.actionLoginFragmentToTasksFragment())
                    }
                }
                Status.ERROR -> {
                    signInButton.stopLoading()
                    when {
                        email.isEmpty() -> {
                            emailInputLayout.error = getString(R.string.error_email_empty)
                        }
                        password.isEmpty() -> {
                            passwordInputLayout.error = getString(R.string.error_password_empty)
                        }
                        !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                            emailInputLayout.error = getString(R.string.error_email_is_not_valid)
                        }
                        else -> {
                            Toast.makeText(requireContext(), "Login error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                Status.NO_INTERNET -> {
                    signInButton.stopLoading()
                    Toast.makeText(requireContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show()
                }

                Status.NOT_VERIFIED -> {
                    signInButton.stopLoading()

                    // 0: open the mail app, 1: resend the verification mail, 2: cancel
                    verifyDialog = VerifyDialog(requireContext()) { verifyChoice ->
                        when (verifyChoice) {
                            0 -> {
                                PlannduAnalytics.log("Login", "verify_login")
                                // The selector intent opens the device's email app, wrapped in a
                                // chooser titled with the email string.
                                val emailIntent = Intent.makeMainSelectorActivity(
                                    Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL
                                )
                                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                requireActivity().startActivity(
                                    Intent.createChooser(
                                        emailIntent,
                                        getString(R.string.email)
                                    )
                                )

                            }
                            1 -> {
                                PlannduAnalytics.log("Login", "resend_verify_login")
                                // The verification mail is sent only when FirebaseAuth has a
                                // current user, but the "sent" toast is shown either way.
                                val firebaseUser = FirebaseAuth.getInstance().currentUser
                                firebaseUser?.sendEmailVerification()
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.email_sent),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            2 -> {
                                PlannduAnalytics.log("Login", "cancel_verify_login")
                            }
                        }
                        // Every choice, including cancel, closes the dialog.
                        verifyDialog.dismiss()
                    }.showAlertDialog(true)
                    // verifyDialog holds the value returned by showAlertDialog(true), and this
                    // call is what puts it on screen.
                    verifyDialog.show()

                }
                else -> {
                    Timber.e("Wrong Status")
                }
            }

        })

        viewModel.sendResetPasswordLiveData.observe(viewLifecycleOwner, Observer { resource ->
            when (resource.status) {
                // Loading shows nothing, because the reset dialog has already closed when its
                // button is pressed.
                Status.LOADING -> {
                }
                Status.SUCCESS -> {
                    Toast.makeText(requireContext(), getString(R.string.reset_email_sent), Toast.LENGTH_SHORT)
                        .show()
                }
                Status.NO_INTERNET -> {
                    Toast.makeText(requireContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG)
                        .show()
                }
                else -> {
                    Toast.makeText(requireContext(), getString(R.string.error_sending_email), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })

        // Google sign-in reuses the email sign-in button's spinner; SUCCESS leaves it untouched in
        // this observer.
        viewModel.socialUserLiveData.observe(viewLifecycleOwner, Observer { resource ->
            when (resource.status) {
                Status.LOADING -> {
                    signInButton.startLoading()
                }
                Status.SUCCESS -> {

                }
                Status.NO_INTERNET -> {
                    signInButton.stopLoading()
                    Toast.makeText(requireContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG)
                        .show()
                }
                else -> {
                    signInButton.stopLoading()
                    Toast.makeText(requireContext(), getString(R.string.google_login_error), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
        lifecycleScope.launch {
            // Prefills the email field from the stored user email; a null or empty value leaves
            // the field as it is.
            val mail = userPreferences.userEmail.firstOrNull()
            if (mail != null) {
                if (mail.isNotEmpty()) {
                    emailEditText.setText(mail)
                }
            }
        }

        updateSignUpBtnUI()
    }

    private fun forgotPasswordClicked() {
        initAlert().show()
        // Each tap builds a new dialog through initAlert, prefilled from the login field.
        PlannduAnalytics.log("Login", "forgot_login")
    }

    private fun googleButtonClicked() {
        // Connectivity is checked before the Google flow starts, so no intent is launched while
        // offline.
        if (networkControl.isConnected()) {
            googleSignIn()
            PlannduAnalytics.log("Login", "google_login")
        } else {
            Toast.makeText(requireActivity(), R.string.error_no_internet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Bolds and colours the part of the sign-up text after its first '?'. For a text such as
     * "Don't have an account? Sign up", the '?' is at index 21, so styling runs from 22 to the
     * end. With no '?', indexOf gives -1 and the whole text is styled from 0.
     */
    private fun updateSignUpBtnUI() {
        // The text and index are read before the coroutine starts, so styling uses the text as it
        // was when this was called.
        val signUpText = signUpButton.text.toString()
        val endOfQuestion = signUpText.indexOf("?")
        lifecycleScope.launch {
            val userPreferencesRepository = UserPreferencesRepository(requireContext())
            val colorPrimary = when {
                userPreferencesRepository.isGreenMode.firstOrNull() == true -> {
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimaryGreenDark)
                }
                userPreferencesRepository.isYellowMode.firstOrNull() == true -> {
                    ContextCompat.getColor(requireActivity(), R.color.colorPrimaryYellowDark)
                }
                else -> ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
            }
            val mySpannable = SpannableString(signUpText)
            signUpButton.text = setColor(
                setStyleBold(mySpannable, endOfQuestion + 1, signUpText.length), colorPrimary, endOfQuestion + 1, signUpText.length
            )
        }

    }

    private fun loginButtonClicked() {
        // The spinner and cleared errors come before the view model call, and input is checked
        // only afterwards, in the userLiveData ERROR branch.
        signInButton.startLoading()
        clearErrors()
        val email = emailEditText.text?.toString()?.trim() ?: ""
        val password = passwordEditText.text?.toString()?.trim() ?: ""
        viewModel.signInUser(email, password)
        PlannduAnalytics.log("Login", "email_login")
    }

    private fun googleSignIn() {
        // Signing out a default client first clears the last chosen Google account, so the sign-in
        // intent offers account choice again rather than silently reusing it.
        GoogleSignIn.getClient(
            requireContext(), GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        ).signOut()
        val signInIntent = googleSignInClient.signInIntent
        googleLoginLauncher.launch(signInIntent)
    }

    private fun clearErrors() {
        emailInputLayout.error = null
        passwordInputLayout.error = null
    }

    /**
     * Returns a new, non-cancelable dialog, so only its two buttons close it.
     */
    private fun initAlert(): Dialog {

        val builder =
            AlertDialog.Builder(requireContext(), R.style.StyleDialogRoundedCorner)
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.forgot_password, null)

        // This local emailEditText shadows the field; this.emailEditText below refers to the login
        // screen's email input.
        val emailEditText = dialogView.findViewById<TextInputEditText>(R.id.forgot_email_edit_text)

        // The login email is copied untrimmed; only the value read on send is trimmed.
        val email = this.emailEditText.text?.toString() ?: ""
        if (email.isNotEmpty()) {
            emailEditText.setText(email)
        }

        builder.setView(dialogView)
            .setTitle(getString(R.string.forgot_password_title))
            .setPositiveButton(getString(R.string.send_button)) { dialogInterface, i ->
                val text = emailEditText.text?.toString()?.trim()
                // A blank or badly formed address closes the dialog without sending and without
                // feedback; only a valid one reaches sendResetPassword.
                if (!text.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    viewModel.sendResetPassword(text)
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->}
            .setCancelable(false)
        return builder.create()
    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker returns silently.
     */
    private fun googleLoginLauncherResult() = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult())
    { data ->
        if (data.resultCode == Activity.RESULT_OK) {
            val accountTask = GoogleSignIn.getSignedInAccountFromIntent(data.data)
            try {
                // getResult throws ApiException when Google sign-in failed, which the catch turns
                // into a toast; a null account is ignored.
                val account = accountTask.getResult(ApiException::class.java)
                account?.let {
                    viewModel.signInWithGoogle(it)
                }
            } catch (e: ApiException) {
                Timber.e("google login error ${e.message}")
                Toast.makeText(requireContext(), getString(R.string.google_login_error), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
