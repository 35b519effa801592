/*
 * Shows a bottom sheet where the user picks one of three subscription product ids and starts a
 * purchase through MakePurchaseViewModel. onViewCreated builds the view model, starts billing with
 * the host activity, binds the views and wires the click handlers. Tapping a card highlights it
 * through updateSelectedItem and calls buyProduct at once. The upgrade button buys whatever id
 * latestSkuSelected holds, but only while billing is reported connected. Two flow observers fill
 * the price labels from productPrices and, on each purchaseMessages emission, show a
 * PurchasedDialog that leads to the tasks screen.
 */
package com.meldevia.alldone.ui.premium

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.FlowObserver
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.px
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics
import timber.log.Timber

class PremiumDialogFragment : BottomSheetDialogFragment() {

    private lateinit var purchaseViewModel: MakePurchaseViewModel
    private lateinit var oneMonthCard: MaterialCardView
    private lateinit var sixMonthCard: MaterialCardView
    private lateinit var twelveMonthCard: MaterialCardView
    private lateinit var upgradeButton: AppCompatButton
    private lateinit var closeButton: AppCompatImageView
    private lateinit var oneMonthPriceText: AppCompatTextView
    private lateinit var twelveMonthPriceText: AppCompatTextView
    private lateinit var sixMonthPriceText: AppCompatTextView
    /**
     * Mirrors the last value from isBillingClientConnected and stays false until that observer
     * first fires.
     */
    private var isConnected = false
    /**
     * Resolved lazily on first use in onResume, when the dialog exists; the cast relies on
     * BottomSheetDialogFragment supplying a BottomSheetDialog.
     */
    private val behavior: BottomSheetBehavior<*> by lazy { (dialog as BottomSheetDialog).behavior }
    /**
     * Product id the upgrade button buys; it defaults to "yearly_1", so pressing upgrade without
     * tapping a card buys the yearly product.
     */
    var latestSkuSelected: String ="yearly_1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_premium, container, false)

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so the peek height follows the current screen height.
        behavior.peekHeight = getBottomSheetDialogDefaultHeight()
    }


    /**
     * Peek height: 90% of the screen height.
     */
    private fun getBottomSheetDialogDefaultHeight(): Int {
        // Example: a 2000 px tall display gives 1800. If there is no activity, the metrics stay at
        // zero and the result is 0.
        val displayHeight = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displayHeight)
        return (displayHeight.heightPixels * 0.9f).toInt()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new instance is built every time the view is created, and initPurchase gets the
        // activity that billing needs.
        purchaseViewModel = MakePurchaseViewModel()
        purchaseViewModel.initPurchase(requireActivity())

        // `it == true` turns both null and false into "not connected".
        purchaseViewModel.isBillingClientConnected.observe(this) {
            Timber.d("limurse $it")
            isConnected = (it == true)
        }

        // These must be bound before any handler runs, because updateSelectedItem writes to the
        // lateinit cards.
        oneMonthCard = view.findViewById(R.id.premium_dialog_card_1_month)
        twelveMonthCard = view.findViewById(R.id.premium_dialog_card_12_month)
        sixMonthCard = view.findViewById(R.id.premium_dialog_card_6_month)
        upgradeButton = view.findViewById(R.id.premium_dialog_button)
        oneMonthPriceText = view.findViewById(R.id.premium_card_price_monthly)
        twelveMonthPriceText = view.findViewById(R.id.premium_card_price_yearly)
        sixMonthPriceText = view.findViewById(R.id.premium_card_price_half_yearly)
        closeButton = view.findViewById(R.id.premium_close)

        // A card tap selects and buys in one step, and unlike the upgrade button it does not check
        // isConnected.
        oneMonthCard.clickDebounce {
            updateSelectedItem("monthly_1")
            purchaseViewModel.buyProduct(requireActivity(), "monthly_1")
        }
        twelveMonthCard.clickDebounce {
            updateSelectedItem("yearly_1")
            purchaseViewModel.buyProduct(requireActivity(), "yearly_1")
        }
        sixMonthCard.clickDebounce {
            updateSelectedItem("6month_1")
            purchaseViewModel.buyProduct(requireActivity(), "6month_1")
        }
        // Each known id logs a success or failure analytics event, then either buys or shows a
        // cannot-purchase toast, depending on isConnected.
        upgradeButton.clickDebounce {
            when {
                latestSkuSelected=="6month_1" -> {
                    if (isConnected) {
                        PlannduAnalytics.log("Premium", "6month_premium")
                        updateSelectedItem("6month_1")
                        purchaseViewModel.buyProduct(requireActivity(), "6month_1")
                    } else {
                        PlannduAnalytics.log("Premium", "6month_fail_premium")
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.cannot_purchase),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
                latestSkuSelected=="monthly_1" -> {
                    if (isConnected) {
                        PlannduAnalytics.log("Premium", "1month_premium")
                        updateSelectedItem("monthly_1")
                        purchaseViewModel.buyProduct(requireActivity(), "monthly_1")
                    } else {
                        PlannduAnalytics.log("Premium", "1month_fail_premium")
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.cannot_purchase),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
                latestSkuSelected=="yearly_1" -> {
                    if (isConnected) {
                        PlannduAnalytics.log("Premium", "12month_premium")
                        updateSelectedItem("yearly_1")
                        purchaseViewModel.buyProduct(requireActivity(), "yearly_1")
                    } else {
                        PlannduAnalytics.log("Premium", "12month_fail_premium")
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.cannot_purchase),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
                else -> {
                    // Any other id falls back to the yearly product without checking the
                    // connection and without logging.
                    updateSelectedItem("yearly_1")
                    purchaseViewModel.buyProduct(requireActivity(), "yearly_1")
                }
            }
        }

        closeButton.clickDebounce {
            findNavController().navigateUp()
        }

        // The defaults come from string resources and are replaced per product id by the last
        // non-empty price in that id's detail list. Unknown ids are ignored. Example:
        // {"monthly_1": [price "2.99"]} sets only the monthly label to 2.99, and the other two
        // labels keep their resource text.
        FlowObserver(viewLifecycleOwner, purchaseViewModel.productPrices) { detailsList ->

            var priceMonthly: CharSequence = getString(R.string.premium_month_price)
            var priceHalfYearly: CharSequence = getString(R.string.premium_6mo_price)
            var priceYearly: CharSequence = getString(R.string.premium_year_price)

            for (details in detailsList) {
                for (detail in details.value) {
                    val sku = details.key
                    val price = detail.price
                    if (price.isNullOrEmpty()) continue
                    when (sku) {
                        "monthly_1" -> priceMonthly = price
                        "6month_1" -> priceHalfYearly = price
                        "yearly_1" -> priceYearly = price
                    }
                }
            }
            // The labels are written once, after the whole map has been scanned.
            sixMonthPriceText.text = priceHalfYearly
            twelveMonthPriceText.text = priceYearly
            oneMonthPriceText.text = priceMonthly
        }

        // Every emission counts as a completed purchase, whatever its content. The dialog's
        // callback navigates to the tasks screen through safeNavigate.
        FlowObserver(viewLifecycleOwner, purchaseViewModel.purchaseMessages) {
            PlannduAnalytics.log("Purchased", "purchased_premium")
            PurchasedDialog(requireContext()) {
                findNavController().safeNavigate(PremiumDialogFragmentDirections.actionPremiumDialogToTasksFragment())
            }.showAlertDialog().show()
        }
    }


    /**
     * Records the id, then gives the chosen card a 3 px primary-colour stroke and the other two
     * cards a 1 px grayLight stroke. An unknown id still updates latestSkuSelected but leaves
     * every border unchanged.
     */
    private fun updateSelectedItem(productId: String) {
        latestSkuSelected = productId
        when (productId) {
            "monthly_1" -> {
                sixMonthCard.strokeWidth = 1.px
                sixMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.grayLight)
                twelveMonthCard.strokeWidth = 1.px
                twelveMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.grayLight)
                oneMonthCard.strokeWidth = 3.px
                oneMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.colorPrimary)
            }
            "yearly_1" -> {
                oneMonthCard.strokeWidth = 1.px
                oneMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.grayLight)
                twelveMonthCard.strokeWidth = 3.px
                twelveMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                sixMonthCard.strokeWidth = 1.px
                sixMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.grayLight)
            }
            "6month_1" -> {
                sixMonthCard.strokeWidth = 3.px
                sixMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                twelveMonthCard.strokeWidth = 1.px
                twelveMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.grayLight)
                oneMonthCard.strokeWidth = 1.px
                oneMonthCard.strokeColor =
                    ContextCompat.getColor(requireContext(), R.color.grayLight)
            }
        }
    }
}
