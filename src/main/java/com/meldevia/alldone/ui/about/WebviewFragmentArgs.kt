/*
 * Carries the optional url argument for WebviewFragment and moves it in and out of a Bundle or a
 * SavedStateHandle under the key "url". toBundle and fromBundle mirror each other, as do
 * toSavedStateHandle and fromSavedStateHandle, so a change to the key must be made in all four.
 */
package com.meldevia.alldone.ui.about

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class WebviewFragmentArgs(
    val url: String? = null,
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("url", this.url)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("url", this.url)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WebviewFragmentArgs {
            // Setting the class loader before reading lets the bundle unpack its values with this
            // class's loader.
            bundle.classLoader = WebviewFragmentArgs::class.java.classLoader
            val __url : String?
            if (bundle.containsKey("url")) {
                __url = bundle.getString("url")
            } else {
                __url = null
            }
            return WebviewFragmentArgs(
                url = __url,
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): WebviewFragmentArgs {
            val __url : String?
            if (savedStateHandle.contains("url")) {
                __url = savedStateHandle["url"]
            } else {
                __url = null
            }
            return WebviewFragmentArgs(
                url = __url,
            )
        }
    }
}
