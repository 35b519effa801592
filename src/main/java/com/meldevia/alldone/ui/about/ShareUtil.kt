/*
 * Starts outside activities from the about screen. The three follow methods read a URL from string
 * resources and open it with ACTION_VIEW. onShareLink shows the system chooser with the link as
 * plain text.
 */
package com.meldevia.alldone.ui.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.ShareCompat
import com.meldevia.alldone.R
import timber.log.Timber

/**
 * Opens the app's social pages (addresses in strings: follow_us_*_url) and shares invite links.
 */
object ShareUtil {

    fun followUsOnFacebook(context: Context) = openPage(context, context.getString(R.string.follow_us_facebook_url))

    fun followUsOnInstagram(context: Context) = openPage(context, context.getString(R.string.follow_us_instagram_url))

    fun followUsOnTwitter(context: Context) = openPage(context, context.getString(R.string.follow_us_twitter_url))

    fun onShareLink(context: Context, link: String) {
        ShareCompat.IntentBuilder(context)
            .setType("text/plain")
            .setText(link)
            .setChooserTitle(R.string.invite_title)
            .startChooser()
    }

    private fun openPage(context: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the activity. When no app
            // can open the URL, the error is only logged.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Timber.e("No app opens $url")
        }
    }
}
