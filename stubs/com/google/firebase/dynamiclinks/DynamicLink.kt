// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no registry here serves
// and whose service is shut down: a link is built from its parts, no service is called. The long form is
// <domainUriPrefix>?link=<deep link, encoded>&apn=<package of the Android app>; FirebaseDynamicLinks reads the
// deep link back from it.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.firebase.FirebaseApp

class DynamicLink private constructor(val uri: Uri) {

    class Builder internal constructor() {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        private var androidParameters: AndroidParameters? = null

        fun setAndroidParameters(parameters: AndroidParameters): Builder = apply { androidParameters = parameters }

        fun buildDynamicLink(): DynamicLink {
            val prefix = requireNotNull(domainUriPrefix) { "A domain URI prefix is required" }
            val deepLink = requireNotNull(link) { "A link is required" }
            val uri = Uri.parse(prefix).buildUpon().appendQueryParameter("link", deepLink.toString())
            androidParameters?.packageName?.let { uri.appendQueryParameter("apn", it) }
            return DynamicLink(uri.build())
        }
    }

    class AndroidParameters private constructor(internal val packageName: String?) {

        /** Without a package name, the running app's. */
        class Builder(private val packageName: String? = FirebaseApp.getApplicationContext()?.packageName) {
            fun build() = AndroidParameters(packageName)
        }
    }
}
