// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (firebase-dynamic-links, not served by any
// registry here). No link-shortening service is called: the short link is the long link built from its parts,
// the preview link the same with d=1.
package com.google.firebase.dynamiclinks

import android.net.Uri

interface ShortDynamicLink {
    val shortLink: Uri?
    val previewLink: Uri?
}
