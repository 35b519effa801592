/*
 * Shows a fixed list of sixteen language names with the app's current language marked, and
 * switches the app's locale when a row is tapped. onViewCreated connects the toolbar to the
 * navigation controller. It works out which row to mark from the first configured locale's
 * language tag. It then gives StringAdapter a callback that turns the tapped index back into a
 * language tag. The positions in languageArray, the tag-to-index when and the index-to-tag when
 * must all agree, or the wrong language is marked or applied.
 */
package com.meldevia.alldone.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.meldevia.alldone.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LanguageFragment : Fragment() {

    /**
     * Both views are assigned in onViewCreated; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var languageList: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.language_toolbar)
        // Building from the whole graph makes its start destination the only top-level one, so
        // this screen gets an Up arrow. No drawer is attached, and the fallback returns false when
        // Up cannot navigate further.
        val topLevelDestinations = AppBarConfiguration.Builder(findNavController().graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        NavigationUI.setupWithNavController(toolbar, findNavController(), topLevelDestinations)

        languageList = view.findViewById(R.id.language_list)

        // Names are written in their own language; each position is the key shared by both when
        // blocks below.
        val languageArray = listOf(
            "English",
            "Français",
            "Deutsch",
            "Español",
            "Português",
            "Nederlands",
            "Українська",
            "Polski",
            "Italiano",
            "한국어",
            "日本語",
            "עברית",
            "Čeština",
            "Català",
            "Norsk",
            "Svensk"
        )

        languageList.layoutManager = LinearLayoutManager(requireActivity())
        val adapter = StringAdapter(
            stringList = languageArray,
            selectedItem = resources.configuration.locales[0].toLanguageTag().let { tag ->
                when {
                    // Only the first locale of the current configuration decides the marked row.
                    // For example, pt-BR starts with pt and gives 4 (Português), while a tag with
                    // no listed prefix, such as fi-FI, falls to 0 and marks English.
                    tag.startsWith("en") -> 0
                    tag.startsWith("fr") -> 1
                    tag.startsWith("de") -> 2
                    tag.startsWith("es") -> 3
                    tag.startsWith("pt") -> 4
                    tag.startsWith("nl") -> 5
                    tag.startsWith("uk") -> 6
                    tag.startsWith("pl") -> 7
                    tag.startsWith("it") -> 8
                    tag.startsWith("ko") -> 9
                    tag.startsWith("ja") -> 10
                    // Either the iw or the he prefix selects Hebrew at index 11.
                    tag.startsWith("iw") || tag.startsWith("he") -> 11
                    tag.startsWith("cs") -> 12
                    tag.startsWith("ca") -> 13
                    tag.startsWith("no") -> 14
                    tag.startsWith("sv") -> 15
                    else -> 0
                }
            },
            callback = { it ->
                val locale =
                    when (it) {
                        // This is the inverse of the mapping above: the tapped index becomes a
                        // bare language tag without a region, so 4 gives pt.
                        0 -> "en"
                        1 -> "fr"
                        2 -> "de"
                        3 -> "es"
                        4 -> "pt"
                        5 -> "nl"
                        6 -> "uk"
                        7 -> "pl"
                        8 -> "it"
                        9 -> "ko"
                        10 -> "ja"
                        11 -> "he"
                        12 -> "cs"
                        13 -> "ca"
                        14 -> "no"
                        15 -> "sv"
                        else -> "en_US"
                    }
                lifecycleScope.launch {
                    // The callback runs before the adapter's notifyDataSetChanged, so the tag is
                    // applied about 200 ms after the tap. The coroutine belongs to the fragment's
                    // lifecycle and is cancelled if the fragment is destroyed first.
                    delay(200)
                    launch(Dispatchers.Main) {
                        // AppCompat stores the chosen locales for the app and recreates running
                        // activities, so this screen is rebuilt in the new language.
                        AppCompatDelegate.setApplicationLocales(
                            LocaleListCompat.forLanguageTags(
                                locale
                            )
                        )
                    }
                }
            }
        )
        languageList.adapter = adapter
    }
}
