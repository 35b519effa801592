/*
 * Serves as the success callback for short-link creation: it stores the short link in a shared
 * reference the caller reads afterwards and logs both the short and preview links.
 */
package com.meldevia.alldone

import com.google.firebase.dynamiclinks.ShortDynamicLink

import kotlin.jvm.internal.Ref

import timber.log.Timber

internal class ShareLinkCapture(
    private val shareLink: Ref.ObjectRef<String>
) : (ShortDynamicLink) -> Unit {

    override fun invoke(link: ShortDynamicLink) {
        shareLink.element = link.shortLink.toString()
        Timber.i("createDynamicLink: ${link.shortLink} ${link.previewLink}")
    }
}
