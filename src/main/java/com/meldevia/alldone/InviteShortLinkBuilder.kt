/*
 * Fills a Dynamic Link builder with an invite link that carries the given user's uid under the
 * invite prefix, plus default Android parameters. It can be passed wherever a builder-configuring
 * function is expected.
 */
package com.meldevia.alldone

import android.net.Uri

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters

internal class InviteShortLinkBuilder(
    private val user: FirebaseUser
) : (DynamicLink.Builder) -> Unit {

    override fun invoke(builder: DynamicLink.Builder) {
        builder.apply {
            link = Uri.parse("https://links.example?invite=${user.uid}")
            domainUriPrefix = "https://links.example/invite"
            androidParameters { }
        }
    }
}
