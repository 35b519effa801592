/*
 * Runs the login screen's email and password sign-in, Google sign-in and password-reset requests
 * against Firebase, and reports each outcome as a Resource state on one of three LiveData streams.
 * Email sign-in and the backend sign-up completion after Google sign-in both post to userLiveData.
 * Google sign-in also posts its own result to socialUserLiveData. Firebase callbacks hand
 * preference writes and the backend call to viewModelScope coroutines on the IO dispatcher.
 * FirebaseAuth and both repositories are created only when first used.
 */
package com.meldevia.alldone.ui.login

import android.text.TextUtils
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.model.Resource
import com.meldevia.alldone.model.User
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.FirebaseApi
import com.meldevia.alldone.remote.NetworkControl
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.FirebaseRepository
import com.meldevia.alldone.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Takes a connectivity check and the user preferences store from outside; the Firebase and backend
 * repositories are built inside.
 */
class LoginViewModel(
    private val networkControl: NetworkControl,
    private val userPreferences: UserPreferencesRepository
) : ViewModel() {

    /**
     * Private backing streams; the public getters below return these same instances, typed as
     * MutableLiveData.
     */
    private val _userLiveData = MutableLiveData<Resource<User>>()
    private val _socialUserLiveData = MutableLiveData<Resource<User>>()
    private val _sendResetPasswordLiveData = MutableLiveData<Resource<User>>()

    val userLiveData: MutableLiveData<Resource<User>> get() = _userLiveData
    val socialUserLiveData: MutableLiveData<Resource<User>> get() = _socialUserLiveData
    val sendResetPasswordLiveData: MutableLiveData<Resource<User>> get() = _sendResetPasswordLiveData

    /**
     * The lazy delegate means FirebaseAuth is first fetched when a sign-in method or isLoggedIn
     * first touches it, and the same instance backs repository.
     */
    private val firebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }

    private val repository: FirebaseRepository by lazy {
        FirebaseRepository(FirebaseApi(firebaseAuth))
    }

    /**
     * Used only by completeAuthSocialMedia, through the shared NetworkManager API client.
     */
    private val userRepository: UserRepository by lazy {
        UserRepository(NetworkManager.allDoneApi)
    }


    fun signInUser(email: String, password: String) {
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (password.length >= 8) {

                    if (networkControl.isConnected()) {
                        // Loading is posted before the Firebase task starts, so observers see it
                        // ahead of any result.
                        _userLiveData.postValue(Resource.loading(null))
                        repository.signInUser(email, password).addOnCompleteListener {
                            // Three outcomes: signed in and verified, signed in but unverified, or
                            // a failed task. The isEmailVerified read comes after the currentUser
                            // null check in the same condition.
                            if (it.isSuccessful && firebaseAuth.currentUser != null && firebaseAuth.currentUser?.isEmailVerified!!) {
                                Timber.i("Login firebase success")

                                // Password and email are written one after the other, and success
                                // is posted only once both calls have returned.
                                viewModelScope.launch(Dispatchers.IO) {
                                    userPreferences.setUserTemp(password)
                                    userPreferences.setUserEmail(email)


                                    val displayName = firebaseAuth.currentUser?.displayName ?: ""

                                    _userLiveData.postValue(
                                        Resource.success(
                                            User(
                                                email,
                                                displayName
                                            )
                                        )
                                    )

                                }
                            } else if (it.isSuccessful && firebaseAuth.currentUser != null && !firebaseAuth.currentUser?.isEmailVerified!!) {
                                Timber.e("Not verified error")

                                // Only the email is stored for an unverified account, not the
                                // password, and a notVerifiedError is posted instead of success.
                                viewModelScope.launch(Dispatchers.IO) {

                                    userPreferences.setUserEmail(email)
                                    _userLiveData.postValue(
                                        Resource.notVerifiedError(
                                            null,
                                            "Not verified"
                                        )
                                    )
                                }
                            } else {
                                Timber.e("General login error")

                                // If the task has no exception, the message becomes the literal
                                // text "null" through toString.
                                _userLiveData.postValue(Resource.error(null, it.exception?.message.toString()))
                            }
                        }
                    } else {
                        _userLiveData.postValue(
                            Resource.noInternetError(
                                null,
                                "No internet connection"
                            )
                        )
                    }
                }else{
                    _userLiveData.postValue(Resource.error(null, "password must not be less than 8"))
                }

            } else {
                _userLiveData.postValue(Resource.error(null, "invalid email"))
            }


        } else {
            _userLiveData.postValue(Resource.error(null, "Enter email and password"))
        }
    }

    /**
     * Success starts three things in order: backend completion (reported on userLiveData), storing
     * the email, and a social success posted right away. The social success does not wait for the
     * other two, so observers can see it before userLiveData settles.
     */
    fun signInWithGoogle(acct: GoogleSignInAccount) {

            _socialUserLiveData.postValue(Resource.loading(null))
            repository.signInWithGoogle(acct).addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    // An empty email here makes completeAuthSocialMedia post an error on
                    // userLiveData, while the social stream still reports success.
                    completeAuthSocialMedia(task.result?.user?.email ?: "")

                    viewModelScope.launch(Dispatchers.IO) {
                        userPreferences.setUserEmail(task.result?.user?.email ?: "")

                    }

                    _socialUserLiveData.postValue(
                        Resource.success(
                            User(
                                firebaseAuth.currentUser?.email ?: "",
                                firebaseAuth.currentUser?.displayName ?: ""
                            )
                        )
                    )

                } else {
                    _socialUserLiveData.postValue(
                        Resource.error(
                            null,
                            "couldn't sign in user (google)"
                        )
                    )
                }
            }

    }

    /**
     * Refreshes the Firebase ID token (true forces a new one) and then registers the user with the
     * backend, using email as the first argument and uid as id.
     */
    private fun completeAuthSocialMedia(email: String) {

        if (email.isEmpty()) {
            Timber.e("completeSignUp - email is empty !")
            _userLiveData.postValue(Resource.error(null, "email is empty"))
            return
        }

        firebaseAuth.currentUser?.getIdToken(true)
            ?.addOnCompleteListener { idTokenTask ->
                if (idTokenTask.isSuccessful) {

                    val token = idTokenTask.result?.token
                    val name = firebaseAuth.currentUser?.displayName ?: ""
                    val id = firebaseAuth.currentUser?.uid
                    val uuid = firebaseAuth.currentUser?.email

                    // Each null is reported together with the other values in one error message,
                    // and the listener returns without touching the network.
                    if (uuid == null || token == null || id == null) {
                        _userLiveData.postValue(
                            Resource.error(
                                null,
                                "something is null during signup completion email: $email token: $token id: $id"
                            )
                        )
                        return@addOnCompleteListener
                    }

                    viewModelScope.launch(Dispatchers.IO) {

                        // This inner launch has no dispatcher of its own, so it runs in
                        // viewModelScope's default context. The timestamp write is not awaited
                        // before the token is set.
                        viewModelScope.launch {
                            userPreferences.setTokenTimeStamp(System.currentTimeMillis())
                        }

                        // The token is set on NetworkManager before the completeSignUp flow is
                        // collected.
                        NetworkManager.setToken(token)

                        try {
                            // Each value the flow emits posts a success that carries the uid. Any
                            // exception thrown while collecting is caught below and posted as an
                            // error, with an empty message if it has none.
                            userRepository.completeSignUp(uuid, token, name, id).collect {
                                Timber.i("completeSignUp success ${firebaseAuth.currentUser?.email!!}")
                                _userLiveData.postValue(
                                    Resource.success(
                                        User(
                                            firebaseAuth.currentUser?.email!!,
                                            name,
                                            id
                                        )
                                    )
                                )
                            }

                        } catch (e: Exception) {
                            Timber.e("completeSignUp register error ${e.message}")
                            _userLiveData.postValue(Resource.error(null, e.message ?: ""))
                        }

                    }

                } else {
                    Timber.e("completeSignUp token error ${idTokenTask.exception?.message}")
                    _userLiveData.postValue(Resource.error(null, idTokenTask.exception?.message ?: ""))
                }
            }

    }


    /**
     * Unlike signInUser, the email is checked only for being non-empty, not against an email
     * pattern. On success an empty User() is posted, since only the outcome matters to observers.
     */
    fun sendResetPassword(email: String) {
        if (TextUtils.isEmpty(email)) {
            _sendResetPasswordLiveData.postValue(
                Resource.error(
                    null,
                    "Enter registered email"
                )
            )
        } else {
            if (networkControl.isConnected()) {
                _sendResetPasswordLiveData.postValue(Resource.loading(null))

                repository.sendForgotPassword(email).addOnCompleteListener {
                    if (it.isSuccessful) {
                        _sendResetPasswordLiveData.postValue(Resource.success(User()))
                    } else {
                        _sendResetPasswordLiveData.postValue(
                            Resource.error(
                                null,
                                it.exception?.message.toString()
                            )
                        )
                    }
                }

            } else {
                _sendResetPasswordLiveData.postValue(
                    Resource.noInternetError(
                        null,
                        "No internet connection"
                    )
                )
            }
        }
    }

    /**
     * Reads the cached Firebase user synchronously with no network call. It returns true only when
     * a user exists and that user's email is verified.
     */
    fun isLoggedIn(): Boolean {
        return firebaseAuth.currentUser != null && firebaseAuth.currentUser?.isEmailVerified!!
    }
}
