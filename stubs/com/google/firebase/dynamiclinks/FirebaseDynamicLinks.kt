// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (firebase-dynamic-links, not served by any
// registry here): builds links (see DynamicLink.kt) and reads the deep link back from an opened one.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDynamicLinks internal constructor() {

    fun createDynamicLink(): DynamicLink.Builder = DynamicLink.Builder()

    /** The deep link of the dynamic link the intent opened, or null data when it opened none. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        val deepLink = intent?.data?.takeIf { it.isHierarchical }?.getQueryParameter("link")
        return Tasks.forResult(deepLink?.let { PendingDynamicLinkData(Uri.parse(it)) })
    }
}
