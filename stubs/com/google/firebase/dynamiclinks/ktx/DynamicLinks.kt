// Stand-in for firebase-dynamic-links-ktx (not served by any registry here): Firebase.dynamicLinks and the link
// builders, over the FirebaseDynamicLinks stand-in.
package com.google.firebase.dynamiclinks.ktx

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

private val instance = FirebaseDynamicLinks()

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = instance

fun FirebaseDynamicLinks.dynamicLink(init: DynamicLink.Builder.() -> Unit): DynamicLink =
    createDynamicLink().apply(init).buildDynamicLink()

/** No shortening service: the "short" link is the long one (see ShortDynamicLink.kt). */
fun FirebaseDynamicLinks.shortLinkAsync(init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> {
    val uri = try {
        dynamicLink(init).uri
    } catch (e: IllegalArgumentException) {
        return Tasks.forException(e)
    }
    return Tasks.forResult(object : ShortDynamicLink {
        override val shortLink: Uri = uri
        override val previewLink: Uri = uri.buildUpon().appendQueryParameter("d", "1").build()
    })
}

fun DynamicLink.Builder.androidParameters(init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    setAndroidParameters(DynamicLink.AndroidParameters.Builder().apply(init).build())
}
