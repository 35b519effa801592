/*
 * Builds one collaboration Dynamic Link per invited email for the given task ids, then sends them
 * through the view model's sync repository on behalf of the signed-in user. Each link is built
 * locally with the email and the joined ids in its data parameter. All the links go out together
 * in a single inviteCollaborator call.
 */
package com.meldevia.alldone

import android.net.Uri

import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase

import timber.log.Timber

internal class CollaboratorInviter(
    private val emailsList: List<String>,
    private val arrayOfIds: List<Int>,
    private val viewModel: MainViewModel
) {

    suspend fun invite() {
        Timber.i("COLLAB addCollaborators ${emailsList.joinToString(", ") { it }} ${arrayOfIds.joinToString(", ") { it.toString() }}")

        // With ids 3 and 7 the argument is "3#7". With no ids nothing is built or sent.
        val taskDocIdArg = when {
            arrayOfIds.size > 1 -> arrayOfIds.joinToString("#") { it.toString() }
            arrayOfIds.size == 1 -> arrayOfIds[0].toString()
            else -> return
        }

        // One collaboration link per invited e-mail address
        val shortLegs = emailsList.map { email ->
            Firebase.dynamicLinks.dynamicLink {
                link = Uri.parse("https://links.example?data=[$email!$taskDocIdArg]")
                domainUriPrefix = "https://links.example/collaboration"
                androidParameters { }
            }.uri.toString()
        }

        // Returns without sending when nobody is signed in, even though the links were already
        // built.
        val user = viewModel.firebaseAuth.currentUser ?: return

        // Two links are sent as one comma-joined string. An empty email list sends nothing.
        val envelope = when {
            shortLegs.size > 1 -> shortLegs.joinToString(",") { it }
            shortLegs.size == 1 -> shortLegs.first()
            else -> return
        }

        viewModel.sync.inviteCollaborator(user.uid, envelope, user.displayName ?: "")

        Timber.i("COLLAB SENDING $envelope")
    }
}
