/*
 * Builds the navigation action from the About screen to the web view screen and packs an optional
 * URL into its argument bundle under the key "url".
 */
package com.meldevia.alldone.ui.about

import android.os.Bundle

import androidx.navigation.NavDirections

import com.meldevia.alldone.R

class AboutFragmentDirections private constructor() {
  private data class ActionAboutFragmentToWebviewFragment(
    val url: String? = null,
  ) : NavDirections {
    override val actionId: Int = R.id.action_aboutFragment_to_webviewFragment

    /**
     * A new Bundle is built on each read, and a null url is still stored under the key.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("url", this.url)
        return result
      }
  }

  companion object {
    public fun actionAboutFragmentToWebviewFragment(url: String? = null): NavDirections =
        ActionAboutFragmentToWebviewFragment(url)
  }
}
