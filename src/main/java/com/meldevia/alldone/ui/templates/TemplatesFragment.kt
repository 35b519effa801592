/*
 * Presents a screen of task templates and turns a tap on one into navigation to the add-task
 * screen with a prefilled title, body and, for some, a reminder time and repeat argument. On view
 * creation it binds the template rows and their corner icons, wires the toolbar to the nav
 * controller, and launches a coroutine that asks MakePurchaseViewModel whether the product is
 * owned, storing the answer in isPurchased and swapping the icons for an enlarged lock when it is
 * not. Each row's click handler calls one open method: the grocery, travel and journal ones always
 * build their template, while the rest read isPurchased at tap time and otherwise open the premium
 * dialog. Bodies are concatenated from localized resource strings, and reminder times come from a
 * Calendar set to a fixed hour.
 */
package com.meldevia.alldone.ui.templates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.appbar.MaterialToolbar
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Holds only view references and the purchase flag; every lateinit field is assigned in
 * onViewCreated, so none may be read before the view exists.
 */
class TemplatesFragment : Fragment() {

    /**
     * Row containers for the thirteen templates; each one is the click target for exactly one open
     * method.
     */
    private lateinit var groceriesListTemplate: ConstraintLayout
    private lateinit var travelPackingTemplate: ConstraintLayout
    private lateinit var movingTemplate: ConstraintLayout
    private lateinit var campingTemplate: ConstraintLayout
    private lateinit var bbqTemplate: ConstraintLayout
    private lateinit var morningRoutineTemplate: ConstraintLayout
    private lateinit var eveningRoutineTemplate: ConstraintLayout
    private lateinit var journalTemplate: ConstraintLayout

    private lateinit var drinkWaterTemplate: ConstraintLayout
    private lateinit var meditationTemplate: ConstraintLayout
    private lateinit var eatHealthyTemplate: ConstraintLayout
    private lateinit var exerciseListTemplate: ConstraintLayout
    private lateinit var readBookTemplate: ConstraintLayout

    /**
     * Corner icons for the ten paid templates only; the grocery, travel and journal rows have no
     * icon field and so are never switched to a lock.
     */
    private lateinit var morningPlus: AppCompatImageView
    private lateinit var eveningPlus: AppCompatImageView
    private lateinit var movingPlus: AppCompatImageView
    private lateinit var campingPlus: AppCompatImageView
    private lateinit var bbqPlus: AppCompatImageView
    private lateinit var drinkPlus: AppCompatImageView
    private lateinit var meditationPlus: AppCompatImageView
    private lateinit var eatPlus: AppCompatImageView
    private lateinit var exercisePlus: AppCompatImageView
    private lateinit var bookPlus: AppCompatImageView

    /**
     * Starts false and is set once by the ownership coroutine in onViewCreated; a tap that arrives
     * before that coroutine resumes is treated as not purchased and leads to the premium dialog.
     */
    private var isPurchased = false



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All view fields are bound here, before any click handler or the ownership coroutine can
        // touch them; an id absent from fragment_templates makes the assignment to a non-null
        // field throw.
        groceriesListTemplate = view.findViewById(R.id.template_groceries_click)
        travelPackingTemplate = view.findViewById(R.id.template_travel_click)
        movingTemplate = view.findViewById(R.id.template_moving_click)
        campingTemplate = view.findViewById(R.id.template_camping_click)
        bbqTemplate = view.findViewById(R.id.template_bbq_click)
        journalTemplate = view.findViewById(R.id.template_journal_click)
        meditationTemplate = view.findViewById(R.id.template_meditation_click)
        exerciseListTemplate = view.findViewById(R.id.template_exercise_click)
        drinkWaterTemplate = view.findViewById(R.id.template_drink_click)
        morningRoutineTemplate = view.findViewById(R.id.template_morning_click)
        eveningRoutineTemplate = view.findViewById(R.id.template_evening_click)
        eatHealthyTemplate = view.findViewById(R.id.template_eat_click)
        readBookTemplate = view.findViewById(R.id.template_book_click)

        morningPlus = view.findViewById(R.id.template_morning_plus)
        eveningPlus = view.findViewById(R.id.template_evening_plus)
        movingPlus = view.findViewById(R.id.template_moving_plus)
        campingPlus = view.findViewById(R.id.template_camping_plus)
        bbqPlus = view.findViewById(R.id.template_bbq_plus)
        drinkPlus = view.findViewById(R.id.template_drink_plus)
        meditationPlus = view.findViewById(R.id.template_meditation_plus)
        eatPlus = view.findViewById(R.id.template_eat_plus)
        exercisePlus = view.findViewById(R.id.template_exercise_plus)
        bookPlus = view.findViewById(R.id.template_book_plus)

        // An AppBarConfiguration built from the whole graph treats only the graph's start
        // destination as top level, so the toolbar shows an up arrow unless this fragment is that
        // destination, and tapping it navigates up through the nav controller.
        NavigationUI.setupWithNavController(
            view.findViewById<View>(R.id.templates_toolbar) as MaterialToolbar,
            findNavController(),
            AppBarConfiguration(findNavController().graph)
        )

        // initPurchase is given the hosting activity before isOwnedProduct is queried below; the
        // view model is created directly, so it is referenced only by this local and the coroutine
        // that captures it.
        val makePurchaseViewModel = MakePurchaseViewModel()
        makePurchaseViewModel.initPurchase(requireActivity())

        // Runs on the fragment's lifecycleScope, so the check is cancelled if the fragment is
        // destroyed; the click handlers below are attached without waiting for it to finish.
        lifecycleScope.launch {
            isPurchased = makePurchaseViewModel.isOwnedProduct()

            // Only the not-owned case changes the icons; when owned, the images from the layout
            // stay as inflated.
            if (!isPurchased) {
                morningPlus.setImageResource(R.drawable.ic_lock)
                eveningPlus.setImageResource(R.drawable.ic_lock)
                movingPlus.setImageResource(R.drawable.ic_lock)
                bbqPlus.setImageResource(R.drawable.ic_lock)
                campingPlus.setImageResource(R.drawable.ic_lock)
                drinkPlus.setImageResource(R.drawable.ic_lock)
                meditationPlus.setImageResource(R.drawable.ic_lock)
                eatPlus.setImageResource(R.drawable.ic_lock)
                exercisePlus.setImageResource(R.drawable.ic_lock)
                bookPlus.setImageResource(R.drawable.ic_lock)

                // A 1.5 scale on both axes enlarges the lock drawing around the view's pivot
                // without changing the view's layout bounds or its neighbours' positions.
                morningPlus.scaleX = 1.5f
                morningPlus.scaleY = 1.5f
                eveningPlus.scaleX = 1.5f
                eveningPlus.scaleY = 1.5f
                movingPlus.scaleX = 1.5f
                movingPlus.scaleY = 1.5f
                campingPlus.scaleX = 1.5f
                campingPlus.scaleY = 1.5f
                bbqPlus.scaleX = 1.5f
                bbqPlus.scaleY = 1.5f
                drinkPlus.scaleX = 1.5f
                drinkPlus.scaleY = 1.5f
                meditationPlus.scaleX = 1.5f
                meditationPlus.scaleY = 1.5f
                eatPlus.scaleX = 1.5f
                eatPlus.scaleY = 1.5f
                exercisePlus.scaleX = 1.5f
                exercisePlus.scaleY = 1.5f
                bookPlus.scaleX = 1.5f
                bookPlus.scaleY = 1.5f

            }
        }

        // Each handler is registered through clickDebounce and only forwards to its open method;
        // whether a template is free or paid is decided inside that method, not here.
        travelPackingTemplate.clickDebounce {
            openTravelPackingTemplate()
        }

        morningRoutineTemplate.clickDebounce {
            openMorningRoutineTemplate()
        }

        eveningRoutineTemplate.clickDebounce {
            openEveningRoutineTemplate()
        }

        movingTemplate.clickDebounce {
            openMovingTemplate()
        }

        campingTemplate.clickDebounce {
            openCampingTemplate()
        }

        bbqTemplate.clickDebounce {
            openBBQTemplate()
        }

        groceriesListTemplate.clickDebounce {
            openGroceriesListTemplate()
        }

        drinkWaterTemplate.clickDebounce {
            openDrinkWaterTemplate()
        }

        journalTemplate.clickDebounce {
            openJournalTemplate()
        }

        meditationTemplate.clickDebounce {
            openMeditationTemplate()
        }

        eatHealthyTemplate.clickDebounce {
            openEatHealthyTemplate()
        }

        exerciseListTemplate.clickDebounce {
            openExerciseTemplate()
        }

        readBookTemplate.clickDebounce {
            openBookTemplate()
        }

    }


    /**
     * Free template: there is no isPurchased check, so a tap always reaches the add-task screen,
     * and the analytics event is logged before the coroutine starts.
     */
    private fun openJournalTemplate() {
        PlannduAnalytics.log("Templates", "journal_template")
        lifecycleScope.launch {

            val title = getString(R.string.template_journal)

            // Each question is followed by three empty checklist items
            var description = getString(R.string.template_journal_what) + "^%t@@t%^"
            // Worked count: the marker appended after the question plus these two give three per
            // question, so four questions yield a body of four question strings and twelve
            // markers.
            description += "^%t@@t%^"
            description += "^%t@@t%^"

            description +=
                getString(R.string.template_journal_grateful) + "^%t@@t%^"
            description += "^%t@@t%^"
            description += "^%t@@t%^"

            description +=
                getString(R.string.template_journal_happy) + "^%t@@t%^"
            description += "^%t@@t%^"
            description += "^%t@@t%^"

            description +=
                getString(R.string.template_journal_do) + "^%t@@t%^"
            description += "^%t@@t%^"
            description += "^%t@@t%^"

            // groupName is passed as the string "0", as in every template except the grocery list.
            findNavController().safeNavigate(
                TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                    groupName = "0", title = title, body = description
                )
            )

        }
    }

    /**
     * Paid template gated on isPurchased as read at tap time; it builds seven items, each resource
     * string wrapped as "^%t" + text + "t%^", plus a reminder, and sends no analytics event on
     * either branch.
     */
    private fun openEveningRoutineTemplate() {
        lifecycleScope.launch {

            if (isPurchased) {
                val title = getString(R.string.template_evening_routine)
                var description = "^%t" + getString(R.string.template_silent) + "t%^"
                description += "^%t" + getString(R.string.template_drink) + "t%^"
                description += "^%t" + getString(R.string.template_snack) + "t%^"
                description += "^%t" + getString(R.string.template_todo) + "t%^"
                description += "^%t" + getString(R.string.template_warm_shower) + "t%^"
                description += "^%t" + getString(R.string.template_music) + "t%^"
                description += "^%t" + getString(R.string.template_book) + "t%^"

                // add(DATE, 1) rolls over month and year as needed, so a tap on the last day of a
                // month gives the first of the next; the set calls then fix the time at
                // 20:00:00.000 in the default time zone.
                val c = Calendar.getInstance()
                c.add(Calendar.DATE, 1)
                c.set(Calendar.HOUR_OF_DAY, 20)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                // reminderDate carries the text produced by Date.toString() for that instant, not
                // a numeric timestamp.
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", title = title, body = description, reminderDate = c.time.toString()
                    )
                )

            } else {
                // Without a purchase nothing is built, and the premium dialog opens instead.
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Same shape as the evening routine: seven wrapped items and a reminder for tomorrow, here at
     * 08:00:00.000, with morning_template logged only on the purchased branch.
     */
    private fun openMorningRoutineTemplate() {
        lifecycleScope.launch {

            if (isPurchased) {
                PlannduAnalytics.log("Templates", "morning_template")

                val title = getString(R.string.template_morning_routine)
                var description = "^%t" + getString(R.string.template_drink) + "t%^"
                description += "^%t" + getString(R.string.template_brush) + "t%^"
                description += "^%t" + getString(R.string.template_bed) + "t%^"
                description += "^%t" + getString(R.string.template_exercise2) + "t%^"
                description += "^%t" + getString(R.string.template_shower) + "t%^"
                description += "^%t" + getString(R.string.template_eat) + "t%^"
                description += "^%t" + getString(R.string.template_dress) + "t%^"

                val c = Calendar.getInstance()
                c.add(Calendar.DATE, 1)
                c.set(Calendar.HOUR_OF_DAY, 8)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                // Same argument set as the evening routine, differing only in title, items and
                // hour.
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", title = title, body = description, reminderDate = c.time.toString()
                    )
                )
            } else {
                PlannduAnalytics.log("Templates", "ad_travel_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Paid: ten wrapped items and no reminderDate or repeat, so those arguments take whatever
     * defaults the generated directions declare.
     */
    private fun openMovingTemplate() {
        lifecycleScope.launch {

            if (isPurchased) {
                PlannduAnalytics.log("Templates", "moving_template")


                val title = getString(R.string.template_moving_routine)
                var description = "^%t" + getString(R.string.template_donate) + "t%^"
                description += "^%t" + getString(R.string.template_list_your_things) + "t%^"
                description += "^%t" + getString(R.string.template_photo_stuff) + "t%^"
                description += "^%t" + getString(R.string.template_pack_nonessentials) + "t%^"
                description += "^%t" + getString(R.string.template_pack_essentials) + "t%^"
                description += "^%t" + getString(R.string.template_pack_fragile) + "t%^"
                description += "^%t" + getString(R.string.template_label_boxes) + "t%^"
                description += "^%t" + getString(R.string.template_pack_clean) + "t%^"
                description += "^%t" + getString(R.string.template_hire_movers) + "t%^"
                description += "^%t" + getString(R.string.template_change_utilities) + "t%^"

                // Only groupName, title and body are given here, as in the camping and BBQ
                // templates.
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", title = title, body = description
                    )
                )

            } else {
                PlannduAnalytics.log("Templates", "ad_moving_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Paid: twelve wrapped items and no reminder; template_lighter and template_sunscreen are the
     * same resources the BBQ and travel lists reuse.
     */
    private fun openCampingTemplate() {
        lifecycleScope.launch {

            if (isPurchased) {
                PlannduAnalytics.log("Templates", "camping_template")


                val title = getString(R.string.template_camping)
                var description = "^%t" + getString(R.string.template_tent) + "t%^"
                description += "^%t" + getString(R.string.template_sleeping_bag) + "t%^"
                description += "^%t" + getString(R.string.template_portable_stove) + "t%^"
                description += "^%t" + getString(R.string.template_food_snacks) + "t%^"
                description += "^%t" + getString(R.string.template_water_bottles) + "t%^"
                description += "^%t" + getString(R.string.template_head_lamp) + "t%^"
                description += "^%t" + getString(R.string.template_sunscreen) + "t%^"
                description += "^%t" + getString(R.string.template_multi_tool) + "t%^"
                description += "^%t" + getString(R.string.template_maps) + "t%^"
                description += "^%t" + getString(R.string.template_lighter) + "t%^"
                description += "^%t" + getString(R.string.template_clothing) + "t%^"
                description += "^%t" + getString(R.string.template_cash) + "t%^"

                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", title = title, body = description
                    )
                )

            } else {
                PlannduAnalytics.log("Templates", "ad_camping_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Paid: nine wrapped items and no reminder, logged as bbq_template when built and
     * ad_bbq_template when the dialog opens.
     */
    private fun openBBQTemplate() {

        lifecycleScope.launch {
            if(isPurchased) {
                PlannduAnalytics.log("Templates", "bbq_template")


                val title = getString(R.string.template_bbq)
                var description = "^%t" + getString(R.string.template_grill) + "t%^"
                description += "^%t" + getString(R.string.template_lighter) + "t%^"
                description += "^%t" + getString(R.string.template_vegtables) + "t%^"
                description += "^%t" + getString(R.string.template_meat) + "t%^"
                description += "^%t" + getString(R.string.template_bread) + "t%^"
                description += "^%t" + getString(R.string.template_snacks) + "t%^"
                description += "^%t" + getString(R.string.template_napkins) + "t%^"
                description += "^%t" + getString(R.string.template_drinks) + "t%^"
                description += "^%t" + getString(R.string.template_sunscreen) + "t%^"

                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", title = title, body = description
                    )
                )

            } else {
                PlannduAnalytics.log("Templates", "ad_bbq_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Free and not launched in a coroutine, so it builds and navigates synchronously inside the
     * click. Each of the five sections is a plain heading string followed by three wrapped items,
     * fifteen items in all.
     */
    private fun openGroceriesListTemplate() {
        PlannduAnalytics.log("Templates", "groceries_template")

        val title = getString(R.string.grocery_list)
        // The first section opens the body with its heading, so the string starts with unwrapped
        // text rather than with "^%t".
        var description =
            getString(R.string.template_dairy) + "^%t" + getString(R.string.template_milk) + "t%^"
        description += "^%t" + getString(R.string.template_butter) + "t%^"
        description += "^%t" + getString(R.string.template_cheese) + "t%^"

        // Each later heading is appended straight after the previous item's closing "t%^", with no
        // separator between them.
        description += getString(R.string.template_fresh_produce) + "^%t" + getString(R.string.template_apples) + "t%^"
        description += "^%t" + getString(R.string.template_bananas) + "t%^"
        description += "^%t" + getString(R.string.template_potatos) + "t%^"

        description += getString(R.string.template_grains) + "^%t" + getString(R.string.template_pasta) + "t%^"
        description += "^%t" + getString(R.string.template_rice) + "t%^"
        description += "^%t" + getString(R.string.template_buns) + "t%^"

        description += getString(R.string.template_canned) + "^%t" + getString(R.string.template_jam) + "t%^"
        description += "^%t" + getString(R.string.template_tuna) + "t%^"
        description += "^%t" + getString(R.string.template_diced) + "t%^"

        description += getString(R.string.template_frozen_food) + "^%t" + getString(R.string.template_broccoli) + "t%^"
        description += "^%t" + getString(R.string.template_berries) + "t%^"
        description += "^%t" + getString(R.string.template_icecream) + "t%^"

        // groupName "2" here is the only value differing from the "0" that every other template
        // passes.
        findNavController().safeNavigate(
            TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                groupName = "2", title = title, body = description
            )
        )
    }

    /**
     * Free and synchronous like the grocery list: five unwrapped headings, each followed by three
     * wrapped items, fifteen in all, with no reminder or repeat.
     */
    private fun openTravelPackingTemplate() {
        PlannduAnalytics.log("Templates", "travel_template")

        val title = getString(R.string.template_travel_packing)
        var description =
            getString(R.string.templates_clothes) + "^%t" + getString(R.string.template_shirts) + "t%^"
        description += "^%t" + getString(R.string.template_pants) + "t%^"
        description += "^%t" + getString(R.string.template_underwear) + "t%^"

        // As in the grocery list, each heading follows the previous item's closing marker
        // directly.
        description += getString(R.string.template_toiletaries) + "^%t" + getString(R.string.template_shampoo) + "t%^"
        description += "^%t" + getString(R.string.template_toothbrush) + "t%^"
        description += "^%t" + getString(R.string.template_perfume) + "t%^"

        description += getString(R.string.template_important_documents) + "^%t" + getString(R.string.template_passport) + "t%^"
        description += "^%t" + getString(R.string.template_tickets) + "t%^"
        description += "^%t" + getString(R.string.template_license) + "t%^"

        description += getString(R.string.template_medical) + "^%t" + getString(R.string.template_pain_relieve) + "t%^"
        description += "^%t" + getString(R.string.template_sunscreen) + "t%^"
        description += "^%t" + getString(R.string.template_hand_sanitizer) + "t%^"

        description += getString(R.string.template_electronics) + "^%t" + getString(R.string.template_chargers) + "t%^"
        description += "^%t" + getString(R.string.template_tablet) + "t%^"
        description += "^%t" + getString(R.string.template_headphones) + "t%^"

        findNavController().safeNavigate(
            TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                groupName = "0", title = title, body = description
            )
        )

    }



    /**
     * Paid: the body is empty, the repeat argument "1day!never" is handed on unchanged, and the
     * reminder is built from the current Calendar.
     */
    private fun openDrinkWaterTemplate() {
        lifecycleScope.launch {
            if (isPurchased) {
                PlannduAnalytics.log("Templates", "drink_template")
                val title = getString(R.string.template_drink_water)

                // Only the time-of-day fields are set and no day is added, so the reminder keeps
                // the date of the tap with the time fixed at 08:00:00.000.
                val c = Calendar.getInstance()
                c.set(Calendar.HOUR_OF_DAY, 8)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                // Unlike the routine templates, this call adds repeat while passing an empty body.
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", repeat = "1day!never", title = title, body = "", reminderDate = c.time.toString()
                    )
                )
            } else {
                PlannduAnalytics.log("Templates", "ad_drink_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Same as the drink-water template but with the meditation title and the minute set to 30,
     * giving 08:30:00.000 on the day of the tap.
     */
    private fun openMeditationTemplate() {
        lifecycleScope.launch {
            if (isPurchased) {
                PlannduAnalytics.log("Templates", "meditation_template")
                val title = getString(R.string.template_meditation)

                val c = Calendar.getInstance()
                c.set(Calendar.HOUR_OF_DAY, 8)
                c.set(Calendar.MINUTE, 30)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", repeat = "1day!never", title = title, body = "", reminderDate = c.time.toString()
                    )
                )
            } else {
                PlannduAnalytics.log("Templates", "ad_drink_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Same daily pattern, with the reminder at 12:00:00.000 on the day of the tap and the
     * template_healthy title.
     */
    private fun openEatHealthyTemplate() {
        lifecycleScope.launch {
            if (isPurchased) {
                PlannduAnalytics.log("Templates", "eat_template")
                val title = getString(R.string.template_healthy)

                val c = Calendar.getInstance()
                c.set(Calendar.HOUR_OF_DAY, 12)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", repeat = "1day!never", title = title, body = "", reminderDate = c.time.toString()
                    )
                )
            } else {
                PlannduAnalytics.log("Templates", "ad_eat_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Same pattern with the reminder at 19:00:00.000, but the repeat argument is "[1,3,4,5]!never"
     * instead of "1day!never"; the string is handed on as-is.
     */
    private fun openExerciseTemplate() {
        lifecycleScope.launch {
            if (isPurchased) {
                PlannduAnalytics.log("Templates", "exercise_template")
                val title = getString(R.string.template_exercise)

                val c = Calendar.getInstance()
                c.set(Calendar.HOUR_OF_DAY, 19)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", repeat = "[1,3,4,5]!never", title = title, body = "", reminderDate = c.time.toString()
                    )
                )
            } else {
                PlannduAnalytics.log("Templates", "ad_exercise_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }

    /**
     * Same daily pattern as drink water, with the reminder at 20:00:00.000 on the day of the tap
     * and the template_reading title.
     */
    private fun openBookTemplate() {
        lifecycleScope.launch {
            if (isPurchased) {
                PlannduAnalytics.log("Templates", "book_template")
                val title = getString(R.string.template_reading)

                val c = Calendar.getInstance()
                c.set(Calendar.HOUR_OF_DAY, 20)
                c.set(Calendar.MINUTE, 0)
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)

                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToAddTaskFragment(
                        groupName = "0", repeat = "1day!never", title = title, body = "", reminderDate = c.time.toString()
                    )
                )
            } else {
                PlannduAnalytics.log("Templates", "ad_book_template")
                findNavController().safeNavigate(
                    TemplatesFragmentDirections.actionTemplateFragmentToPremiumDialog()
                )
            }
        }
    }
}
