/*
 * Connects an Activity to Google Tasks. initIntegration builds a sign-in client that asks for the
 * email and the Tasks scope. signIn launches that client's intent, and onActivityResult stores the
 * signed-in email. getTasks then builds a Tasks service with an OAuth2 credential for that email,
 * and reports the first task list's tasks through tasksCallback or an IOException message through
 * errorCallback. The activity, client, email and callbacks are mutable fields, so initIntegration
 * must run before signIn or getTasks, and sign-in must finish before getTasks has an account name.
 */
package com.meldevia.alldone.integrations.tasks

import android.app.Activity
import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.tasks.Tasks
import com.google.api.services.tasks.model.Task
import com.meldevia.alldone.R

import java.io.IOException

class GTasksIntegration {
    /**
     * Request code that ties the result in onActivityResult back to the intent launched by signIn.
     */
    private val RC_SIGN_IN = 9001
    private var mSignInClient: GoogleSignInClient? = null
    private var mActivity: Activity? = null
    private var errorCallback: ((String) -> Unit)? = null
    /**
     * The transport and JSON factory are created once per instance and reused by every Tasks
     * service that getTasks builds.
     */
    private val httpTransport: HttpTransport = AndroidHttp.newCompatibleTransport()
    private val jsonFactory: JsonFactory = JacksonFactory.getDefaultInstance()
    private var mEmail: String? = null
    /**
     * Holds the last fetched items and is overwritten on each getTasks call; it may be null when
     * the API returns no items.
     */
    private var tasks: List<Task>? = null
    private var tasksCallback: ((List<Task>) -> Unit)? = null

    fun initIntegration(activity: Activity) {
        this.mActivity = activity
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(TASK_SCOPE))
            .build()
        mSignInClient = GoogleSignIn.getClient(activity, signInOptions)
    }

    fun setErrorCallback(callback: (String) -> Unit) {
        this.errorCallback = callback
    }

    fun setTasksCallback(callback: (List<Task>) -> Unit) {
        this.tasksCallback = callback
    }

    fun signIn(activity: Activity) {
        val signInIntent = mSignInClient!!.signInIntent
        activity.startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // A failed sign-in leaves mEmail unchanged, so getTasks keeps using any account name
            // set earlier.
            if (task.isSuccessful) {
                val account: GoogleSignInAccount = task.result
                mEmail = account.email
            }
        }
    }

    fun getTasks() {
        try {
            val credential = GoogleAccountCredential.usingOAuth2(mActivity, setOf(TASK_SCOPE))
            credential.selectedAccountName = mEmail
            val tasksService = Tasks.Builder(httpTransport, jsonFactory, credential)
                .setApplicationName(mActivity!!.getString(R.string.app_name))
                .build()
            // execute() blocks on network I/O, so getTasks runs synchronously on the caller's
            // thread.
            val taskLists = tasksService.tasklists().list().execute()
            // Tasks are read from the first task list only
            val taskListId = taskLists.items[0].id
            tasks = tasksService.tasks().list(taskListId).execute().items
            // Callers always get a non-null list: a null or empty result becomes emptyList(). An
            // IOException goes to errorCallback instead.
            if (tasks != null && tasks!!.isNotEmpty()) {
                tasksCallback?.invoke(tasks!!)
            } else {
                tasksCallback?.invoke(emptyList())
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            errorCallback?.invoke(ex.toString())
        }
    }

    val signInClient: GoogleSignInClient? get() = mSignInClient
}
