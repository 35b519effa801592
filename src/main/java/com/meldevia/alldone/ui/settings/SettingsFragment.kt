/*
 * Shows the settings screen as a RecyclerView of Setting rows and handles the row taps, dark-mode
 * toggles and color picks that the adapter reports back. onViewCreated starts the purchase check
 * and ties the toolbar to navigation. A coroutine then fills the adapter from getFullList, using
 * the current configuration's night mode and the stored yellow and green flags, and afterwards
 * corrects the dark-mode row from the stored night-mode preference. The handlers write
 * preferences, log to PlannduAnalytics, and then recreate the activity, change the app-wide night
 * mode, open a dialog or navigate. isPurchased is set by a coroutine and read by the list build
 * and the premium-gated handlers, each seeing whatever value it holds at that moment.
 */
package com.meldevia.alldone.ui.settings

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.model.AppTheme
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Setting
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.about.FollowUsDialog
import com.meldevia.alldone.ui.about.ShareUtil
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.util.AlarmHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber

class SettingsFragment : Fragment() {

    /**
     * Lazy because requireContext() only works once the fragment is attached, and the first access
     * happens from view callbacks.
     */
    private val userPreferences: UserPreferencesRepository by lazy { UserPreferencesRepository(requireContext()) }
    private val firebaseAuth by lazy { FirebaseAuth.getInstance() }

    private lateinit var settingsList : RecyclerView
    private lateinit var toolbar: MaterialToolbar
    /**
     * Built on first use, which in this class only happens in the logout branch of
     * onOptionClicked.
     */
    private val taskRepository: TaskRepository by lazy {
        TaskRepository(DatabaseManager.provideTaskDao())
    }

    /**
     * Assigned in onViewCreated, so it must not be touched before the view exists.
     */
    private lateinit var premiumRepository: MakePurchaseViewModel

    private var isDark = false
    /**
     * Starts false and is replaced by the ownership result from the coroutine in onViewCreated;
     * options 1 and 8 read it at tap time.
     */
    private var isPurchased = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        premiumRepository = MakePurchaseViewModel()
        // initPurchase gets the activity before isOwnedProduct is queried below.
        premiumRepository.initPurchase(requireActivity())

        // The list-building coroutine below does not wait for this one, so getFullList receives
        // isPurchased as it stands when that coroutine reaches it.
        lifecycleScope.launch {
            isPurchased = premiumRepository.isOwnedProduct()
        }

        settingsList = view.findViewById(R.id.settings_recyclerview)
        toolbar = view.findViewById(R.id.settings_toolbar)

        // No drawer layout is given, and the fallback lambda returns false, so an up press the nav
        // controller cannot handle is not passed on anywhere else.
        NavigationUI.setupWithNavController(
            toolbar,
            findNavController(),
            AppBarConfiguration(findNavController().graph, null) {
                return@AppBarConfiguration false
            }
        )

        val settingsAdapter = SettingsAdapter()
        // The Int from the adapter is matched against Setting ids in onOptionClicked; because
        // getFullList puts ids 0 to 14 in order, an index and its id are the same number (index 7
        // is id 7, notifications).
        settingsAdapter.clickCallback = { onOptionClicked(it) }
        settingsAdapter.changedDarkModeCallback = { onDarkModeChanged(it) }
        settingsAdapter.changedColorCallback = {

            onThemeColorChanged(it)
        }

        lifecycleScope.launch {
            // Masks uiMode down to its night bits; the result is true only when the current
            // configuration reports UI_MODE_NIGHT_YES.
            val isDarkTheme = (resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            // firstOrNull takes a single value from each preference flow and does not keep
            // collecting; a flow that completes empty counts as false.
            settingsAdapter.listOfSettings.addAll(getFullList(
                isDarkTheme,
                userPreferences.isYellowMode.firstOrNull() ?: false,
                userPreferences.isGreenMode.firstOrNull() ?: false,
                isPurchased
            ))
            // The layout manager and adapter are attached only after the list is filled, so the
            // first bind already has all fifteen rows.
            settingsList.layoutManager = LinearLayoutManager(requireContext())
            settingsList.adapter = settingsAdapter

            // A null stored value skips the dark-mode correction, leaving the row with the
            // configuration-based value from getFullList.
            val flowDayNightMode = userPreferences.isDarkMode.firstOrNull()
            if (flowDayNightMode != null) {
                // Looks up the AppTheme whose modeNight equals the stored value; if none matches,
                // the row is left unchanged.
                val appTheme = AppTheme.THEME_ARRAY.find { appTheme ->
                    appTheme.modeNight == flowDayNightMode
                }
                if (appTheme != null) {
                    Timber.i("appTheme $appTheme")
                    // Finds the dark-mode row by its id (4) rather than by a fixed index.
                    val darkModeSettingPosition = settingsAdapter.getPositionById(4)

                    Timber.i("isDarkTheme $isDarkTheme")
                    isDark = appTheme == AppTheme.DARK || isDarkTheme

                    // The row shows dark when either the stored theme is DARK or the system is
                    // currently in night mode; e.g. stored theme not DARK but uiMode night yes
                    // gives true.
                    settingsAdapter.listOfSettings[darkModeSettingPosition].isDarkMode = if (appTheme != AppTheme.DARK && !isDarkTheme) false else true

                    // Only the one changed row is rebound.
                    settingsAdapter.notifyItemChanged(darkModeSettingPosition)
                }
            }
        }
    }

    /**
     * Maps 0 to yellow, 1 to the base theme and 2 to green, writing both flags each time so at
     * most one is true; any other value opens the premium dialog instead.
     */
    private fun onThemeColorChanged(it: Int) {
        when (it) {
            0 -> {
                PlannduAnalytics.log("Settings", "yellow_theme")
                lifecycleScope.launch {
                    userPreferences.setIsYellowMode(true)
                    userPreferences.setIsGreenMode(false)
                    // setTheme followed by recreate makes the activity rebuild its views with the
                    // newly chosen style.
                    requireActivity().setTheme(R.style.AllDoneTheme_YELLOW)
                    requireActivity().recreate()
                }
            }
            1 -> {
                PlannduAnalytics.log("Settings", "blue_theme")
                lifecycleScope.launch {
                    userPreferences.setIsYellowMode(false)
                    userPreferences.setIsGreenMode(false)
                    requireActivity().setTheme(R.style.AllDoneTheme)
                    requireActivity().recreate()
                }
            }
            2 -> {
                PlannduAnalytics.log("Settings", "green_theme")
                lifecycleScope.launch {
                    userPreferences.setIsYellowMode(false)
                    userPreferences.setIsGreenMode(true)
                    requireActivity().setTheme(R.style.AllDoneTheme_GREEN)
                    requireActivity().recreate()
                }
            }
            else -> {
                PlannduAnalytics.log("Settings", "ad_theme_color")
                findNavController().safeNavigate(
                    SettingsFragmentDirections.actionSettingsFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * true is logged as "light_theme" and maps to THEME_ARRAY[1], false is logged as "dark_theme"
     * and maps to THEME_ARRAY[2].
     */
    private fun onDarkModeChanged(it: Boolean) {
        if (it) {
            PlannduAnalytics.log("Settings", "light_theme")
        } else {
            PlannduAnalytics.log("Settings", "dark_theme")
        }
        // The preference is written on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            val themeMode = when (it) {
                true -> AppTheme.THEME_ARRAY[1]
                else -> AppTheme.THEME_ARRAY[2]
            }.modeNight
            userPreferences.setIsDarkMode(themeMode)
            // setDefaultNightMode is switched to the main thread and only runs after setIsDarkMode
            // has returned, so the stored value is written first.
            launch(Dispatchers.Main) {
                AppCompatDelegate.setDefaultNightMode(themeMode)
            }
        }
    }

    /**
     * Cases match getFullList ids; ids 0, 3, 4, 5 and 9 have no branch and do nothing here, as
     * dark mode and color arrive through their own callbacks.
     */
    private fun onOptionClicked(position: Int) {
        when(position) {
            1 -> {
                PlannduAnalytics.log("Settings", "premium_settings")
                lifecycleScope.launch {
                    // Already-premium users get a toast; everyone else is sent to the premium
                    // dialog.
                    if (isPurchased) {
                        Toast.makeText(requireContext(), getString(R.string.you_are_premium), Toast.LENGTH_SHORT).show()
                    } else {
                        findNavController().safeNavigate(
                            SettingsFragmentDirections.actionSettingsFragmentToPremiumDialog()
                        )
                    }
                }
            }
            2 -> {
                PlannduAnalytics.log("Settings", "profile_settings")
                findNavController().safeNavigate(
                    SettingsFragmentDirections.actionSettingsFragmentToEditProfileFragment()
                )
            }
            6 -> {
                PlannduAnalytics.log("Settings", "date_time_settings")
                findNavController().safeNavigate(
                    SettingsFragmentDirections.actionSettingsFragmentToDatetimeSettingsFragment()
                )
            }
            7 -> {
                PlannduAnalytics.log("Settings", "notifications_settings")
                lifecycleScope.launch {
                    val intent = Intent()
                    // Both branches use the same action; on API 26 and newer the package goes in
                    // the platform's package extra, while older versions get the package name and
                    // the app's uid under separate keys.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        intent.putExtra(
                            "android.provider.extra.APP_PACKAGE",
                            requireActivity().packageName
                        )
                    } else {
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        intent.putExtra(
                            "app_package",
                            requireActivity().packageName
                        )
                        intent.putExtra(
                            "app_uid",
                            requireActivity().applicationInfo.uid
                        )
                    }
                    startActivity(intent)
                }
            }
            // Integration settings are gated on isPurchased as read at tap time; without a
            // purchase the premium dialog opens and a different analytics event is logged.
            8 -> {
                lifecycleScope.launch {
                    if (isPurchased) {
                        PlannduAnalytics.log("Settings", "integration_settings")
                        findNavController().safeNavigate(
                            SettingsFragmentDirections.actionSettingsFragmentToIntegrationFragment()
                        )
                    } else {
                        PlannduAnalytics.log("Settings", "ad_integration_settings")
                        findNavController().safeNavigate(
                            SettingsFragmentDirections.actionSettingsFragmentToPremiumDialog()
                        )
                    }
                }
            }
            10 -> {
                PlannduAnalytics.log("Settings", "language_settings")
                findNavController().safeNavigate(
                    SettingsFragmentDirections.actionSettingsFragmentToLanguageFragment()
                )
            }
            11 -> {
                PlannduAnalytics.log("Settings", "help_settings")
                findNavController().safeNavigate(
                    SettingsFragmentDirections.actionSettingsFragmentToFeedbackFragment()
                )
            }
            12 -> {
                PlannduAnalytics.log("Settings", "follow_us_settings")
                // The dialog reports the chosen network as 0, 1 or 2; any other index does
                // nothing.
                FollowUsDialog(requireContext()) {
                    when (it) {
                        0 -> ShareUtil.followUsOnFacebook(requireContext())
                        1 -> ShareUtil.followUsOnInstagram(requireContext())
                        2 -> ShareUtil.followUsOnTwitter(requireContext())
                        else -> {}
                    }
                }.showAlertDialog().show()
            }
            13 -> {
                PlannduAnalytics.log("Settings", "about_settings")
                findNavController().safeNavigate(
                    SettingsFragmentDirections.actionSettingsFragmentToAboutFragment()
                )
            }
            14 -> {
                // Logout runs only after the user confirms in this dialog; cancel just dismisses
                // it.
                MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
                    title(R.string.are_you_sure_logout)
                    positiveButton(getString(R.string.log_out)) {
                        PlannduAnalytics.log("Settings", "log_out_settings")
                        // Sign-out happens immediately, then reminders are cancelled, the token
                        // cleared and local tasks deleted, in that order, inside a coroutine.
                        firebaseAuth.signOut()
                        lifecycleScope.launch {
                            AlarmHelper(requireActivity()).cancelAllReminders()
                            userPreferences.clearToken()
                            taskRepository.deleteAllTasksLocally()
                        }
                        // Navigation to the main fragment is started right away and does not wait
                        // for the cleanup coroutine above.
                        findNavController().safeNavigate(
                            SettingsFragmentDirections.actionSettingsFragmentToMainFragment()
                        )
                    }
                    negativeButton(getString(R.string.cancel))
                }.create().show()
            }
        }
    }

    /**
     * Builds fifteen rows with ids 0 to 14 in order, so each id equals its list index. Ids 0, 3
     * and 9 carry only a title. Row 1 is marked isPremium = true and row 5 isPremium = false,
     * while both carry the purchase state and the yellow and green flags. Row 5 also takes isDark,
     * alongside the dark-mode row 4.
     */
    private fun getFullList(isDark: Boolean, isYellowTheme: Boolean = false, isGreenTheme: Boolean, isPremium: Boolean): List<Setting> {
        return listOf(
            Setting(id = 0, str = getString(R.string.settings_account)),
            Setting(id = 1, str = getString(R.string.premium), icon = R.drawable.ic_settings_crown, isYellowMode = isYellowTheme, isGreenMode = isGreenTheme, isPremium = true, isPremiumPurchased = isPremium),
            Setting(id = 2, str = getString(R.string.edit_account), icon = R.drawable.ic_settings_profile),
            Setting(id = 3, str = getString(R.string.settings_app)),
            Setting(id = 4, str = getString(R.string.settings_dark_mode), icon = R.drawable.ic_settings_dark_mode, isDarkMode = isDark),
            Setting(id = 5, str = getString(R.string.settings_color_theme), icon = R.drawable.ic_settings_theme, isDarkMode = isDark, isYellowMode = isYellowTheme, isGreenMode = isGreenTheme, isPremium = false, isPremiumPurchased = isPremium),
            Setting(id = 6, str = getString(R.string.date_and_time), icon = R.drawable.ic_date_unselected),
            Setting(id = 7, str = getString(R.string.settings_manage_notifications), icon = R.drawable.ic_settings_notification),
            Setting(id = 8, str = getString(R.string.settings_import_integration), icon = R.drawable.ic_settings_import),
            Setting(id = 9, str = getString(R.string.settings_general)),
            Setting(id = 10, str = getString(R.string.settings_language), icon = R.drawable.ic_lang),
            Setting(id = 11, str = getString(R.string.settings_help_feedback), icon = R.drawable.ic_settings_help),
            Setting(id = 12, str = getString(R.string.follow_us), icon = R.drawable.ic_settings_follow_us),
            Setting(id = 13, str = getString(R.string.about), icon = R.drawable.ic_settings_about),
            Setting(id = 14, str = getString(R.string.log_out), icon = R.drawable.ic_settings_logout)
        )
    }
}
