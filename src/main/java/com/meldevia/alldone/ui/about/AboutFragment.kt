/*
 * Shows the About screen: it inflates the layout, fills in the installed app version and wires
 * four cards to actions. Three cards open the web view screen through the generated navigation
 * directions, each with a URL taken from string resources. The fourth card shows a dialog with the
 * open source licence list rendered from HTML. All view lookups and listeners are set in
 * onViewCreated, so the lateinit view fields can only be used after that point.
 */
package com.meldevia.alldone.ui.about

import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.title

class AboutFragment : Fragment() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var guideCard: CardView
    private lateinit var versionNumberText: TextView

    private lateinit var termsOfService: CardView
    private lateinit var openLicenseCard: CardView
    private lateinit var privacyPolicyCard: CardView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.about_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.about_toolbar)
        // The toolbar's up button follows the nav graph, and with no openable layout there is no
        // drawer toggle. The fallback listener returns false, so an up press with nothing left in
        // the back stack is reported as not handled.
        NavigationUI.setupWithNavController(
            toolbar,
            findNavController(),
            AppBarConfiguration.Builder(findNavController().graph).setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        )

        versionNumberText = view.findViewById(R.id.version_number_text_view)

        termsOfService = view.findViewById(R.id.github_card)
        openLicenseCard = view.findViewById(R.id.open_source_licenses_card)
        privacyPolicyCard = view.findViewById(R.id.privacy_policy_card)
        guideCard = view.findViewById(R.id.guide_card)

        // The version name comes from the package manager entry for this app's own package. If the
        // fragment has no activity or context yet, the text view keeps the value from the layout.
        activity?.packageName?.let { packageName ->
            versionNumberText.text = context?.packageManager?.getPackageInfo(packageName, 0)?.versionName
        }

        // Each web view card passes its URL string as the only navigation argument and navigates
        // through safeNavigate.
        termsOfService.setOnClickListener {
            findNavController().safeNavigate(
                AboutFragmentDirections.actionAboutFragmentToWebviewFragment(
                    getString(R.string.terms_url)
                )
            )
        }

        privacyPolicyCard.clickDebounce {
            findNavController().safeNavigate(
                AboutFragmentDirections.actionAboutFragmentToWebviewFragment(
                    getString(R.string.privacy_url)
                )
            )
        }

        guideCard.clickDebounce {
            findNavController().safeNavigate(
                AboutFragmentDirections.actionAboutFragmentToWebviewFragment(
                    getString(R.string.guide_url)
                )
            )
        }

        openLicenseCard.clickDebounce {
            // FROM_HTML_MODE_COMPACT separates block elements with single line breaks, so the
            // licence list from the string resource shows as compact text in the dialog message.
            val text: Spanned = Html.fromHtml(
                getString(R.string.licences_list),
                Html.FROM_HTML_MODE_COMPACT
            )

            // An override theme id of 0 means no override, so the dialog takes its theme from the
            // context.
            MaterialAlertDialogBuilder(requireContext(), 0).apply {
                title(R.string.open_source)
                message(text)
                positiveButton(R.string.ok)
            }.create().show()
        }

    }
}
