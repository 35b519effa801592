package com.meldevia.alldone.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.meldevia.alldone.R
import com.meldevia.alldone.preferences.UserPreferencesRepository
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Date and time settings: the 12-hour (AM/PM) or 24-hour clock the task lists show times in.
 */
class DatetimeSettingsFragment : Fragment() {

    private val userPreferences: UserPreferencesRepository by lazy { UserPreferencesRepository(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_datetime_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: MaterialToolbar = view.findViewById(R.id.datetime_toolbar)
        NavigationUI.setupWithNavController(toolbar, findNavController(), AppBarConfiguration(findNavController().graph))

        val amPmSwitch: SwitchMaterial = view.findViewById(R.id.datetime_am_pm_switch)
        lifecycleScope.launch {
            amPmSwitch.isChecked = userPreferences.isAmPm().firstOrNull() ?: false
            amPmSwitch.setOnCheckedChangeListener { _, isChecked ->
                lifecycleScope.launch { userPreferences.setIsAmPm(isChecked) }
            }
        }
    }
}
