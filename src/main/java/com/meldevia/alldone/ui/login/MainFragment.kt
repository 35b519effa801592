/*
 * Serves as the app's entry screen. If the view model reports an existing login, it goes straight
 * to the tasks screen. Otherwise it wires the sign-up text, the email sign-in button and the
 * Google button, and themes the background and sign-up text from stored preferences. A Google tap
 * checks the network, launches the sign-in intent through a result launcher and hands the returned
 * account to the view model. Login, social login and password-reset results come back through
 * three LiveData observers that toggle the loading state, show toasts, navigate on success or open
 * the email verification dialog.
 */
package com.meldevia.alldone.ui.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.model.AppTheme
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Status
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkControl
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class MainFragment : Fragment() {
    /**
     * Built directly in onViewCreated from the lazily created network control and preferences, so
     * each new view gets a fresh instance.
     */
    private lateinit var viewModel: LoginViewModel

    /**
     * Lazy because requireContext only works once the fragment is attached; the first access
     * happens in onViewCreated.
     */
    private val userPreferences: UserPreferencesRepository by lazy {
        UserPreferencesRepository(requireContext())
    }

    private lateinit var signUpButton: AppCompatTextView
    private lateinit var signInButton: AppCompatButton
    private lateinit var googleMaterialButton: AppCompatButton
    private lateinit var bg: AppCompatImageView
    private lateinit var loading: CircularProgressIndicator

    /**
     * Configured to request an ID token, email and profile; googleSignIn takes its sign-in intent
     * from this client.
     */
    private lateinit var googleSignInClient: GoogleSignInClient

    /**
     * Assigned in the same onViewCreated call that sets the click listeners, so it is in place
     * before any click can be handled.
     */
    private lateinit var googleLoginLauncher: ActivityResultLauncher<Intent>

    /**
     * Kept in a field so the dialog's own click callback can dismiss it; it is replaced on every
     * NOT_VERIFIED result.
     */
    private lateinit var verifyDialog: AlertDialog


    private val networkControl: NetworkControl by lazy {
        NetworkControl(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        viewModel = LoginViewModel(networkControl, userPreferences)

        // This early return skips all of the view wiring below, so the lateinit views and the
        // launcher stay unset on this path.
        val isLoggedIn = viewModel.isLoggedIn()

        if (isLoggedIn) {
            findNavController().safeNavigate(MainFragmentDirections.actionMainFragmentToTasksFragment())
            return
        }

        // The web client ID makes the returned account carry an ID token, which signInWithGoogle
        // receives with the account.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(requireContext().getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build()

        googleSignInClient = GoogleSignIn.getClient(requireActivity(), signInOptions)


        signUpButton = view.findViewById(R.id.main_sign_up_text)
        bg = view.findViewById(R.id.main_login_bg)
        signInButton = view.findViewById(R.id.main_sign_in_button)
        googleMaterialButton = view.findViewById(R.id.main_google_sign_in_button)
        loading = view.findViewById(R.id.main_loading)

        // Must run after signUpButton is found, because it reads and restyles that view's current
        // text.
        updateSignUpBtnUI()

        // Only the first stored night-mode value is read. The light background stays unless the
        // theme is DARK, or FOLLOW_SYSTEM while the system is in night mode.
        lifecycleScope.launch {
            userPreferences.isDarkMode.firstOrNull()?.let { nightMode ->
                AppTheme.THEME_ARRAY.firstOrNull { it.modeNight == nightMode }?.let {
                    if (it == AppTheme.DARK)
                        bg.setImageResource(R.drawable.bg_login_dark)
                    // Masking uiMode keeps only the night bits, so a dark system setting compares
                    // equal to UI_MODE_NIGHT_YES.
                    if (it == AppTheme.FOLLOW_SYSTEM &&
                            resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                    ) {
                        bg.setImageResource(R.drawable.bg_login_dark)
                    }
                }
            }
        }

        signUpButton.clickDebounce {
            signUpButtonClicked()
        }
        signInButton.clickDebounce {
            loginButtonClicked()
        }
        googleMaterialButton.clickDebounce {
            googleButtonClicked()
        }

        googleLoginLauncher = googleLoginLauncherResult()

        // Every status except LOADING hides the spinner. Any status other than SUCCESS or
        // NO_INTERNET falls to the generic email-error toast.
        viewModel.sendResetPasswordLiveData.observe(viewLifecycleOwner,
                { resource ->
                    when (resource.status) {
                        Status.LOADING -> showLoading(true)
                        Status.SUCCESS -> {
                            showLoading(false)
                            Toast.makeText(requireContext(), getString(R.string.reset_email_sent), Toast.LENGTH_SHORT).show()
                        }
                        Status.NO_INTERNET -> {
                            showLoading(false)
                            Toast.makeText(requireContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            showLoading(false)
                            Toast.makeText(requireContext(), getString(R.string.error_sending_email), Toast.LENGTH_SHORT).show()
                        }
                    }
                })

        viewModel.userLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Status.LOADING -> {
                    showLoading(true)
                }
                Status.SUCCESS -> {
                    showLoading(false)
                    // Navigates only while mainFragment is still the current destination, so a
                    // repeated SUCCESS after leaving the screen does not fire the action from
                    // elsewhere.
                    if (findNavController().currentDestination?.id == R.id.mainFragment) {
                        NavHostFragment.findNavController(this).safeNavigate(MainFragmentDirections.actionMainFragmentToTasksFragment())
                    }
                }
                Status.ERROR -> {
                    showLoading(false)
                    Toast.makeText(requireContext(), "Login error", Toast.LENGTH_SHORT).show()
                }
                Status.NO_INTERNET -> {
                    showLoading(false)
                    Toast.makeText(requireContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show()
                }
                Status.NOT_VERIFIED -> {
                    showLoading(false)
                    // The callback receives the chosen option. 0 opens an email app chooser, 1
                    // resends verification to the current Firebase user, and 2 cancels. Options 0
                    // and 1 fall through to the dismiss at the end, while 2 dismisses and returns
                    // early.
                    verifyDialog = VerifyDialog(requireContext()) { which ->
                        when (which) {
                            0 -> {
                                PlannduAnalytics.log("Main", "verify_main")
                                // The selector intent matches any app in the email category;
                                // NEW_TASK lets it start outside this activity's task.
                                val emailAppIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                                emailAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                requireActivity().startActivity(
                                        Intent.createChooser(
                                                emailAppIntent, getString(R.string.email)
                                        )
                                )
                            }
                            1 -> {
                                PlannduAnalytics.log("Main", "resend_verify_main")
                                FirebaseAuth.getInstance().currentUser?.sendEmailVerification()
                                Toast.makeText(requireContext(), getString(R.string.email_sent), Toast.LENGTH_SHORT).show()
                            }
                            2 -> {
                                PlannduAnalytics.log("Main", "cancel_verify_main")
                                verifyDialog.dismiss()
                                return@VerifyDialog
                            }
                        }
                        verifyDialog.dismiss()
                    }
                            .showAlertDialog(true)
                    verifyDialog.show()
                }
                else -> {
                    showLoading(false)
                    Timber.e("Wrong Status")
                }
            }
        }

        viewModel.socialUserLiveData.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Status.LOADING -> {
                    showLoading(true)
                }
                Status.SUCCESS -> {
                }
                Status.NO_INTERNET -> {
                    showLoading(false)
                    Toast.makeText(requireContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show()
                }
                else -> {
                    showLoading(false)
                    Toast.makeText(requireContext(), getString(R.string.google_login_error), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun googleButtonClicked() {
        // The network check comes before the Google UI opens, and analytics is logged only when
        // the launch is attempted.
        if (networkControl.isConnected()) {
            googleSignIn()
            PlannduAnalytics.log("Main", "google_main")
        }
        else {
            Toast.makeText(requireActivity(), R.string.error_no_internet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This guard stops a second quick tap from firing the action after navigation has already
     * moved off this screen.
     */
    private fun signUpButtonClicked() {
        if (findNavController().currentDestination?.id == R.id.mainFragment) {
            findNavController().safeNavigate(MainFragmentDirections.actionMainFragmentToSignUpFragment())
        }
    }

    /**
     * Both sign-in buttons are disabled and dimmed to half alpha while loading; the sign-up text
     * stays clickable.
     */
    private fun showLoading(iShow: Boolean) {
        loading.visibility = if (iShow) View.VISIBLE else View.GONE
        signInButton.isEnabled = !iShow
        googleMaterialButton.isEnabled = !iShow
        signInButton.alpha = if (iShow) 0.5.toFloat() else 1.toFloat()
        googleMaterialButton.alpha = if (iShow) 0.5.toFloat() else 1.toFloat()
    }

    private fun updateSignUpBtnUI() {
        val text = signUpButton.text.toString()
        // pos is the index of the first "?". For a text like "No account? Sign up", pos is 10, so
        // bold and color cover indices 11 to 19. With no "?", pos is -1 and the whole text is
        // styled from 0.
        val pos = text.indexOf("?")

        lifecycleScope.launch {
            val repository = UserPreferencesRepository(requireContext())
            val isGreenMode = repository.isGreenMode.firstOrNull()

            // Green wins over yellow, and the yellow flag is read only when green is not true;
            // otherwise the default primary color is used.
            val color: Int = if (isGreenMode == true) {
                ContextCompat.getColor(requireActivity(), R.color.colorPrimaryGreenDark)
            } else if (repository.isYellowMode.firstOrNull() == true) {
                ContextCompat.getColor(requireActivity(), R.color.colorPrimaryYellowDark)
            } else {
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary)
            }

            // Highlight the part of the text after the question mark
            val spannableString = SpannableString(text)
            val boldSpannableString = setStyleBold(spannableString, pos + 1, text.length)
            val finalSpannableString = setColor(boldSpannableString, color, pos + 1, text.length)

            signUpButton.text = finalSpannableString

        }
    }

    private fun googleLoginLauncherResult(): ActivityResultLauncher<Intent> {
        // Any result code other than RESULT_OK, such as a cancelled picker, is ignored with no
        // message.
        return registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data: Intent? = result.data
            if (result.resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // Google Sign In was successful, pass the account to the view model
                    val account = task.getResult(ApiException::class.java)
                    account?.let {
                        viewModel.signInWithGoogle(it)
                    }
                } catch (e: ApiException) {
                    // Google Sign In failed, update UI appropriately
                    Timber.e("google login error ${e.message}")
                    Toast.makeText(requireContext(), getString(R.string.google_login_error), Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * The email path only navigates to the login screen; it makes no network check here.
     */
    private fun loginButtonClicked() {
        PlannduAnalytics.log("Main", "email_main")
        findNavController().safeNavigate(MainFragmentDirections.actionMainFragmentToLoginFragment())
    }

    private fun googleSignIn() {
        // A client with default options signs out the cached Google account so the account picker
        // is offered again. The intent itself comes from googleSignInClient, and the sign-out task
        // is not awaited before the launch.
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
        val google = GoogleSignIn.getClient(requireContext(), signInOptions)
        google.signOut()
        val signInIntent = googleSignInClient.signInIntent
        googleLoginLauncher.launch(signInIntent)
    }
}
