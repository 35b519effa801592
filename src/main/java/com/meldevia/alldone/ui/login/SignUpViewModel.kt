/*
 * Checks sign-up form input, creates a Firebase account, then registers the user with the app's
 * backend, reporting each stage through LiveData. signUpUser checks fields in a fixed order and
 * posts the first failure to userLiveData. If all pass, it creates the account, sets the display
 * name, sends a verification email, caches the credentials in preferences and hands off to
 * saveUser. saveUser fetches a fresh ID token, gives it to NetworkManager, calls the backend and
 * posts the result to saveUserLiveData. Observers need both streams, because userLiveData never
 * carries a success.
 */
package com.meldevia.alldone.ui.login

import android.text.TextUtils
import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.meldevia.alldone.model.Resource
import com.meldevia.alldone.model.User
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.FirebaseApi
import com.meldevia.alldone.remote.NetworkControl
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.FirebaseRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.util.EmailCheckUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull

class SignUpViewModel(
    private val networkControl: NetworkControl,
    private val userPreferences: UserPreferencesRepository
): ViewModel() {
    /**
     * The first stream covers checks and account creation; the second covers backend completion.
     */
    private val _userLiveData = MutableLiveData<Resource<User>>()
    private val _saveUserLiveData = MutableLiveData<Resource<User>>()


    val userLiveData: MutableLiveData<Resource<User>>
        get() = _userLiveData

    val saveUserLiveData: MutableLiveData<Resource<User>>
        get() = _saveUserLiveData

    /**
     * Created on first use and passed into FirebaseApi, so the repository and the currentUser
     * lookups below share one FirebaseAuth instance.
     */
    private val firebaseAuth: FirebaseAuth by lazy {
        FirebaseAuth.getInstance()
    }
    private val repository: FirebaseRepository by lazy {
        FirebaseRepository(
            FirebaseApi(firebaseAuth)
        )
    }
    private val userRepository: UserRepository by lazy {
        UserRepository(
            NetworkManager.allDoneApi
        )
    }



    /**
     * Only the first failing check is posted. For example, an empty fullName with a malformed
     * email reports "field must not be empty".
     */
    fun signUpUser(email:String, password: String, fullName: String, forbiddenEmails: List<String>){
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || TextUtils.isEmpty(fullName)) {
            _userLiveData.postValue(Resource.error(null,"field must not be empty"))
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // check if email is not valid
            _userLiveData.postValue(Resource.error(null,"invalid email"))
        }else if (EmailCheckUtil.containsDisposableEmail(email, forbiddenEmails)) {
            // The length check counts characters: "abc12345" (8) passes, while a 7-character
            // password fails.
            _userLiveData.postValue(Resource.error(null,"not supported email address"))
        } else if (password.length < 8){
            // check if password less than required length
            _userLiveData.postValue(Resource.error(null,"password must not be less than 8"))
        }else{
            // Connectivity is checked only after all field checks pass, so invalid input still
            // gets a field error when offline.
            if (networkControl.isConnected()){

                // Loading is posted before the asynchronous call, and the completion listener
                // later posts an error or moves on to saveUser.
                _userLiveData.postValue(Resource.loading(null))

                // create user
                repository.signUpUser(email, password, fullName).addOnCompleteListener { task ->
                    if (task.isSuccessful) {

                        // update display name
                        val profileUpdates = UserProfileChangeRequest.Builder()
                            .setDisplayName(fullName).build()
                        // The profile update and the verification email are started without
                        // waiting on their results, and saveUser runs right after.
                        firebaseAuth.currentUser?.updateProfile(profileUpdates)

                        firebaseAuth.currentUser?.sendEmailVerification()

                        // cache password and email
                        viewModelScope.launch(Dispatchers.IO) {
                            // These writes run in their own IO coroutine, so they may finish after
                            // saveUser has started.
                            userPreferences.apply {
                                setUserTemp(password)
                                setUserEmail(email)
                            }
                        }

                        // complete the sign up process
                        // get id token first
                        saveUser(email, fullName)

                    } else {
                        // If the task has no exception, calling toString on null gives the text
                        // "null".
                        _userLiveData.postValue(Resource.error(null,task.exception?.message.toString()))
                    }
                }
            }else{
                _userLiveData.postValue(Resource.noInternetError(null, "No internet connection"))
            }
        }
    }


    /**
     * Loading is posted on saveUserLiveData before the token request, separately from the loading
     * state on userLiveData.
     */
    private fun saveUser (email: String, fullName: String){
        _saveUserLiveData.postValue(Resource.loading(null))

        // getIdToken(true) forces a token refresh. addOnCompleteListener returns a Task, so the
        // elvis branch runs only when there is no current user.
        firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { tokenTask ->
            if (tokenTask.isSuccessful){
                val token = tokenTask.result?.token
                val id = firebaseAuth.currentUser?.uid
                val userEmail = firebaseAuth.currentUser?.email

                // The error branch puts the email parameter in its message, not the userEmail read
                // here.
                if(userEmail != null && token != null && id != null && fullName.isNotEmpty()){

                    viewModelScope.launch(Dispatchers.IO) {
                        // save the token timestamp
                        viewModelScope.launch { userPreferences.setTokenTimeStamp(System.currentTimeMillis()) }

                        // set token to the NetworkManager so other requests can use it...
                        NetworkManager.setToken(token)

                        try {
                            // firstOrNull reads only the first emission. An empty flow gives null,
                            // which posts "null response".
                            userRepository.completeSignUp(userEmail,token,fullName,id).firstOrNull().let {
                                if(it != null){
                                    _saveUserLiveData.postValue(
                                        Resource.success(
                                            User(
                                                email = firebaseAuth.currentUser?.email!!,
                                                fullName = fullName,
                                                socialId = id
                                            )
                                        )
                                    )
                                }else{
                                    _saveUserLiveData.postValue(Resource.error(null,"null response"))
                                }
                            }

                        } catch (e: Exception) {
                            // An exception with no message posts an empty error string.
                            _saveUserLiveData.postValue(Resource.error(null,e.message ?: ""))
                        }
                    }
                }else{
                    _saveUserLiveData.postValue(Resource.error(null,
                        "something is null during signup completion " +
                                "email: $email " +
                                "token: $token " +
                                "id: $id"
                    ))
                }

            } else {
                _saveUserLiveData.postValue(Resource.error(null, tokenTask.exception?.message ?: "failed to get id token"))
            }
        } ?: _saveUserLiveData.postValue(Resource.error(null, "no signed in user"))
    }
}
