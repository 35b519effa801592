/*
 * Loads blocked domains from the app's assets and checks an e-mail address against them by suffix.
 */
package com.meldevia.alldone.util

import android.app.Activity
import java.io.BufferedReader
import java.io.InputStreamReader

object EmailCheckUtil {

    fun getDataFromAssets(activity: Activity): List<String> {
        val items = ArrayList<String>()
        var reader: BufferedReader? = null
        try {
            // Each line of the UTF-8 asset becomes one entry. On any failure the exception is
            // printed and the lines read so far are returned, possibly none.
            reader =
                BufferedReader(InputStreamReader(activity.assets.open("blocked_domains.txt"), "UTF-8"))
            reader.forEachLine { items.add(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return items
    }

    fun containsDisposableEmail(email: String, list: List<String>): Boolean {
        list.forEach {
            if (email.endsWith(it)) {
                return true
            }
        }
        return false
    }

}
