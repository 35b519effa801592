/*
 * Runs the profile editing screen. It shows the signed-in user's name, email and avatar, and opens
 * dialogs that change the name, email or password through both the app backend (UserRepository)
 * and Firebase. onViewCreated binds the views and fills the text from the Firebase user. It picks
 * the add-icon drawable from the stored colour-mode flags and shows the avatar from a local file,
 * or downloads it using the profile's URL field when the file is missing. A destination listener
 * added in onViewCreated and removed in onDestroyView reloads the avatar after a return from the
 * picture change dialog.
 */
package com.meldevia.alldone.ui.profile

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.FirebaseApi
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.FirebaseRepository
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.ui.profile.dialogs.ChangeEmailDialog
import com.meldevia.alldone.ui.profile.dialogs.ChangeNameDialog
import com.meldevia.alldone.ui.profile.dialogs.ChangePasswordDialog
import java.io.File
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class EditProfileFragment : Fragment() {

    /**
     * Local avatar copy in the app's files directory. Start-up reads it,
     * getProfilePicAccordingToUrl writes it, and the destination listener re-reads it. It is lazy
     * because requireActivity only works once the fragment is attached.
     */
    private val imageFile: File by lazy { File(requireActivity().filesDir, "avatar.jpg") }

    private val firebaseAuth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }
    private lateinit var nameButton: LinearLayout
    private lateinit var emailButton: LinearLayout
    private lateinit var passwordButton: LinearLayout
    private lateinit var deleteButton: LinearLayout
    private lateinit var nameText: AppCompatTextView
    private lateinit var emailText: AppCompatTextView
    private lateinit var arrowPass: AppCompatImageView
    /**
     * Filled from preferences inside a coroutine, so both flags stay false until that read
     * finishes. A dialog opened before then receives false.
     */
    private var isYellow: Boolean = false
    private var isGreen: Boolean = false
    private lateinit var profileImageView: ShapeableImageView
    private lateinit var plusIcon: AppCompatImageView

    /**
     * Id of the previously seen destination, updated by the listener on every change so it can
     * recognise a return from profileChangeDialog.
     */
    private var prevNavigationId: Int? = null

    /**
     * The repositories are created on first use and shared by the avatar download and the three
     * change dialogs.
     */
    private val sync by lazy { SyncRepository(NetworkManager.allDoneApi) }

    private val userRepository by lazy {
        UserRepository(NetworkManager.allDoneApi)
    }

    private val firebaseApi by lazy {
        FirebaseRepository(FirebaseApi(firebaseAuth))
    }

    private val userPreferences: UserPreferencesRepository by lazy {
        UserPreferencesRepository(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<MaterialToolbar>(R.id.edit_profile_toolbar)
        val navController = findNavController()
        val appBarConfiguration = AppBarConfiguration.Builder(findNavController().graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        NavigationUI.setupWithNavController(
            toolbar, navController, appBarConfiguration
        )

        // The listener is added each time a view is created. onDestroyView removes it, so a
        // recreated view does not end up with a second listener touching stale views.
        findNavController().addOnDestinationChangedListener(listener)

        nameButton = view.findViewById(R.id.profile_group_name)
        emailButton = view.findViewById(R.id.profile_group_email)
        passwordButton = view.findViewById(R.id.profile_group_password)
        deleteButton = view.findViewById(R.id.profile_group_delete)
        nameText = view.findViewById(R.id.profile_group_name_text)
        emailText = view.findViewById(R.id.profile_group_email_text)
        profileImageView = view.findViewById(R.id.profile_pic)
        plusIcon = view.findViewById(R.id.plus_icon_profile)
        arrowPass = view.findViewById(R.id.profile_arrow_pass)

        val user = firebaseAuth.currentUser

        // With no signed-in user the two text views keep whatever the layout gives them.
        if (user != null) {
            nameText.text = user.displayName

            emailText.text = user.email
        }

        // Each flag takes only the first emitted value, and an empty flow counts as false. Yellow
        // is checked first, so with both flags true the yellow icon is shown.
        lifecycleScope.launch {
            isYellow = userPreferences.isYellowMode.firstOrNull() ?: false
            isGreen = userPreferences.isGreenMode.firstOrNull() ?: false
            launch (Dispatchers.Main){
                plusIcon.setImageResource(
                    when{
                        isYellow -> {
                            R.drawable.ic_add_profile_yellow
                        }
                        isGreen -> {
                            R.drawable.ic_add_profile_green
                        }
                        else -> {
                            R.drawable.ic_add_profile
                        }
                    }
                )
            }
        }

        // A cached file is shown at once. If decoding throws or returns null, the image view is
        // left as laid out and no download is tried.
        if (imageFile.exists()) {
            val bitmap = try {
                BitmapFactory.decodeFile(imageFile.path)
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) {
                Timber.e("SUCCESS ${imageFile.path}")
                profileImageView.
                visibility = View.VISIBLE
                profileImageView.setImageBitmap(bitmap)
            }


        } else {
            // Runs in GlobalScope, so it is not cancelled with the view. Every profile emission
            // that carries data triggers a download attempt.
            GlobalScope.launch (Dispatchers.IO){
                val currentUser = firebaseAuth.currentUser
                currentUser?.let { fu ->
                    fu.email?.let { email ->
                        userRepository.getProfile(email).collect { result ->
                            val userResult = result.data
                            userResult?.let { user ->
                                getProfilePicAccordingToUrl(user.profileUrl)
                            }
                        }
                    }
                }
            }

        }

        // Reads the cached token (false means no forced refresh) to get the sign-in provider. If
        // the provider string lacks "password", the email row is dimmed to half alpha and
        // disabled, and the password row and its arrow are hidden. A failed task leaves everything
        // enabled.
        firebaseAuth.getAccessToken(false)
            .addOnCompleteListener {
                if (!it.isSuccessful) return@addOnCompleteListener
                val isPasswordProvider = it.result?.signInProvider?.contains("password") ?: false
                if (!isPasswordProvider) {
                    emailText.apply {
                        isEnabled = false
                        isFocusable = false
                        isFocusableInTouchMode = false
                    }
                    emailButton.apply {
                        isEnabled = false
                        isFocusable = false
                        isFocusableInTouchMode = false
                        alpha = 0.5f
                    }

                    passwordButton.visibility = View.GONE
                    arrowPass.visibility = View.GONE
                }
            }

        // Each row opens its dialog or navigation target through clickDebounce.
        nameButton.clickDebounce {
            changeNameDialog()
        }

        emailButton.clickDebounce {
            changeEmailDialog()
        }

        passwordButton.clickDebounce {
            changePasswordDialog()
        }

        deleteButton.clickDebounce {
            findNavController().safeNavigate(
                EditProfileFragmentDirections.actionEditProfileFragmentToDeleteReasonFragment()
            )
        }

        profileImageView.clickDebounce {
            findNavController().safeNavigate(
                EditProfileFragmentDirections.actionEditProfileFragmentToProfileChangeDialog()
            )
        }

    }

    /**
     * The dialog callback sends the current Firebase email (empty if none), the entered current
     * password and the new one to FirebaseRepository. A success stores the new password in
     * preferences, and a toast reports the outcome either way.
     */
    private fun changePasswordDialog() {
        ChangePasswordDialog(requireContext()) { currentPassword, newPassword ->

            firebaseApi.updatePassword(
                oldEmail = firebaseAuth.currentUser?.email ?: "",
                oldTemp = currentPassword,
                newPassword = newPassword
            ) { changed ->
                if (changed) lifecycleScope.launch(Dispatchers.IO) {
                    userPreferences.setUserTemp(newPassword)
                }
                // The toast is posted on Main because the thread the callback runs on is not
                // shown.
                lifecycleScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        requireContext(),
                        getString(if (changed) R.string.password_changed else R.string.error_update_password),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }.showAlertDialog(isYellow).show()

        // Starts as soon as the dialog is shown, not after the user confirms. It reauthenticates
        // with the stored email and password only for an unverified account, and only when both
        // stored values are non-empty.
        lifecycleScope.launch (Dispatchers.IO){
            val email = userPreferences.userEmail.firstOrNull()
            val password = userPreferences.userTemp.firstOrNull()
            if (firebaseAuth.currentUser != null)
                if (!firebaseAuth.currentUser!!.isEmailVerified) {
                    if (email != null && password != null && email.isNotEmpty() && password.isNotEmpty()) {
                        firebaseApi.reauthenticate(
                            email = email,
                            password = password
                        )
                    }
                }
        }

        // Logged each time the dialog is opened, whether or not anything is changed.
        PlannduAnalytics.log(
            "Edit Profile", "password_edit_profile"
        )
    }

    private fun changeEmailDialog() {
        // The new address is displayed before any request is made. Every failure path calls
        // showEmailError, which restores the previous text.
        ChangeEmailDialog(requireContext()) { currentPassword, newEmail ->
            val previousEmail = emailText.text
            emailText.text = newEmail
            // A refused change puts the old address back and says so.
            fun showEmailError() = lifecycleScope.launch(Dispatchers.Main) {
                emailText.text = previousEmail
                Toast.makeText(
                    requireContext(),
                    getString(R.string.error_update_email),
                    Toast.LENGTH_SHORT
                ).show()
            }

            lifecycleScope.launch {

                // The work runs in GlobalScope, so it outlives the view. The backend is updated
                // first, and only a non-null nested data result goes on to Firebase, using the
                // stored email or "" as the old address. The new email is saved to preferences
                // only if no exception is thrown. A missing uid, a null response or any exception
                // restores the old text.
                GlobalScope.launch(Dispatchers.IO) {
                    firebaseAuth.currentUser?.uid?.let { userId ->

                        val response = userRepository
                            .updateProfileEmail(userId, newEmail)
                            .firstOrNull()
                            ?.data
                            ?.data

                        response?.let {

                            try {
                                firebaseApi.updateEmail(
                                    userPreferences.userEmail.firstOrNull() ?: "",
                                    currentPassword,
                                    newEmail
                                )

                                userPreferences.setUserEmail(newEmail)
                            } catch (e: Exception) {
                                showEmailError()
                            }

                        } ?: showEmailError()

                    } ?: showEmailError()

                }
            }

        }.showAlertDialog(isYellow).show()

        // Same stored-credential reauthentication as in changePasswordDialog, started when the
        // dialog opens.
        lifecycleScope.launch(Dispatchers.IO) {
            val email = userPreferences.userEmail.firstOrNull()
            val password = userPreferences.userTemp.firstOrNull()
            if (firebaseAuth.currentUser != null) if (!firebaseAuth.currentUser!!.isEmailVerified) {
                if (email != null && password != null && email.isNotEmpty() && password.isNotEmpty()) {
                    firebaseApi.reauthenticate(
                        email = email, password = password
                    )
                }
            }
        }

        PlannduAnalytics.log(
            "Edit Profile", "email_edit_profile"
        )
    }

    /**
     * The new name is displayed immediately and is never rolled back. A failed backend update only
     * shows a toast. The Firebase display name is changed only after the backend returns non-null
     * data.
     */
    private fun changeNameDialog() {
        ChangeNameDialog(requireContext()) { newName ->

            lifecycleScope.launch {

                nameText.text = newName

                GlobalScope.launch(Dispatchers.IO) {

                    // return@launch leaves the innermost GlobalScope coroutine, so nothing is sent
                    // when no one is signed in.
                    val id = firebaseAuth.currentUser?.uid ?: return@launch

                    Timber.e("USER ID ISS $id")

                    id.let {
                        val result =
                            userRepository.updateProfileName(
                                userId = id,
                                name = newName
                            )
                        val event =
                            result.firstOrNull()?.data?.data

                        event?.let { resp ->

                            firebaseApi.updateProfileName(newName)

                        } ?: lifecycleScope.launch(Dispatchers.Main) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.error_update_name),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

        }.showAlertDialog(firebaseAuth.currentUser?.displayName ?: "", isYellow)
            .show()
    }

    @OptIn(DelicateCoroutinesApi::class)
    private suspend fun getProfilePicAccordingToUrl(time: String?) {
        time ?: return

        FirebaseAuth.getInstance().currentUser?.uid?.let {
            Timber.e("PATH TO GET AVATAR IS $time")
            try {
                // The try/catch is an expression. When getProfilePic throws, the catch yields
                // Timber.e's Unit, so the also block still runs and decodes whatever file is
                // present.
                sync.getProfilePic(it, "$time.jpg", imageFile)
            } catch (e: Exception) {
                Timber.e("ERROR ${imageFile.path}")
            }?.also {
                // The download may have failed, leaving no readable image behind.
                val myBitmap = BitmapFactory.decodeFile(imageFile.path) ?: return
                // Decoding happens on the calling IO thread, and only the view updates are posted
                // to Main.
                GlobalScope.launch(Dispatchers.Main) {
                    profileImageView.
                    visibility = View.VISIBLE
                    profileImageView.setImageBitmap(myBitmap)
                }
                Timber.e("SUCCESS ${imageFile.path}")
            }
        }
    }

    // Reloads the avatar when coming back from the picture change dialog.
    private val listener = NavController.OnDestinationChangedListener { controller, destination, arguments ->
        if (destination.id == R.id.editProfileFragment) {
            // Acts only when this screen becomes current right after profileChangeDialog. Other
            // returns, such as from the delete-reason screen, leave the image alone.
            if (prevNavigationId != null && prevNavigationId == R.id.profileChangeDialog) {
                if (imageFile.exists()) {
                    val bitmap = try {
                        BitmapFactory.decodeFile(imageFile.path)
                    } catch (e: Exception) {
                        null
                    }
                    if (bitmap != null) {
                        profileImageView.visibility = View.VISIBLE
                        profileImageView.setImageBitmap(bitmap)
                    }
                } else {
                    profileImageView.visibility = View.VISIBLE
                    profileImageView.setImageResource(R.drawable.ic_profile)
                }
            }
        }
        // Set after the check for every destination, so the next change compares against this one.
        prevNavigationId = destination.id
    }

    override fun onDestroyView() {
        // Removed before super so the listener cannot fire against views that are being torn down.
        findNavController().removeOnDestinationChangedListener(listener)
        super.onDestroyView()
    }


}
