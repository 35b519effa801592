/*
 * Shows a web page whose address arrives as a navigation argument, with a toolbar wired to the
 * navigation controller and a spinner during the first load. onViewCreated reads the url, sets up
 * the toolbar, then attaches CustomWebViewClient before calling loadUrl so the first page start is
 * seen. The client and fragment share isShowOrHideWebViewInitialUse: the WebView is hidden only
 * while that flag is true, and the first onPageFinished clears it, reveals the view and removes
 * the spinner.
 */
package com.meldevia.alldone.ui.about

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.MaterialToolbar
import com.meldevia.alldone.R

class WebviewFragment : Fragment() {

    private var args: WebviewFragmentArgs? = null
    private var url: String = ""
    private var isShowOrHideWebViewInitialUse = true

    private lateinit var toolbar: MaterialToolbar
    private lateinit var spinner: ProgressBar
    private lateinit var webview: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            args = WebviewFragmentArgs.fromBundle(bundle)
            // Missing arguments or a null url leave url as an empty string.
            url = args?.url ?: ""
        }
        toolbar = view.findViewById(R.id.webview_toolbar)
        webview = view.findViewById(R.id.webview)

        val navController = findNavController()
        val graph = navController.graph

        // The graph supplies the top-level destination; no drawer is attached, and the fallback
        // returns false, so Up does nothing more when the back stack cannot pop.
        val appBarConf = AppBarConfiguration.Builder(graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()

        NavigationUI.setupWithNavController(toolbar, navController, appBarConf)
        // Assigned before loadUrl because onPageFinished reads this lateinit spinner.
        spinner = view.findViewById(R.id.webview_progress)

        webview.webViewClient = CustomWebViewClient()
        webview.overScrollMode = View.OVER_SCROLL_NEVER
        webview.loadUrl(url)
    }

    private inner class CustomWebViewClient : WebViewClient() {
        override fun onPageStarted(webview: WebView, url: String, favicon: Bitmap?) {
            // Later page loads, such as followed links, leave the view visible.
            if (isShowOrHideWebViewInitialUse) {
                webview.visibility = View.INVISIBLE
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            isShowOrHideWebViewInitialUse = false
            spinner.visibility = View.GONE
            view.visibility = View.VISIBLE
            super.onPageFinished(view, url)
        }
    }
}
