/*
 * Checks the premium offer and purchase verification under Robolectric, with a test hook on
 * BillingClient that hands the store a purchase, signed or not. The test makes its own RSA key
 * pair and signs purchase data with SHA1withRSA. It writes the public half into a view model by
 * reflection before initPurchase connects billing, so that model checks signatures against the
 * test's key. MakePurchaseViewModel.isPurchased lives on the class rather than on an instance, so
 * every test opens the database and resets it first. The offer test goes through the running app
 * and its navigation; the other two use view models only.
 */
package com.meldevia.alldone.premium

import android.app.Application
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import com.android.billingclient.api.BillingClient
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.premium.PremiumDialogFragment
import com.meldevia.alldone.ui.premium.SKU_SUBSCRIPTION_MONTHLY
import com.meldevia.alldone.ui.premium.SKU_SUBSCRIPTION_YEARLY
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// App starts WorkManager once per process (a second App in the same run can't), and nothing here needs it.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PremiumTest {

    /** The test's own key pair: main code holds only the placeholder key. */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    /**
     * The X.509-encoded public key as a single Base64 line (NO_WRAP), the string form that the
     * view model's key field is set to below.
     */
    private val testKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)

    /**
     * Returns a Base64 SHA1withRSA signature over the data's UTF-8 bytes, made with the test's
     * private key; only data signed here verifies against testKey.
     */
    private fun sign(data: String): String = Base64.encodeToString(
        Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            sign()
        },
        Base64.NO_WRAP
    )

    /** A view model whose placeholder key the test replaces with its own, before billing starts. */
    private fun modelWithTestKey() = MakePurchaseViewModel().apply {
        // getDeclaredField finds the instance field by its name and isAccessible lifts its private
        // access; the write must come before initPurchase, because billing checks signatures with
        // whatever key the field holds by then.
        MakePurchaseViewModel::class.java.getDeclaredField("BASE_64_ENCODED_PUBLIC_KEY")
            .apply { isAccessible = true }
            .set(this, testKey)
        initPurchase(RuntimeEnvironment.getApplication())
    }

    @Before
    fun unpaid() {
        // The database has to be open before the app or any view model reads it, and isPurchased
        // is reset because a true value left by an earlier test in the same process would open the
        // gate here.
        DatabaseManager.initAllDoneDatabase(RuntimeEnvironment.getApplication())
        MakePurchaseViewModel.isPurchased = false
    }

    @After
    fun close() = closeApp()

    @Test
    fun offerBuysNothingWhileTheStoreIsUnpaid() {
        // openApp builds MainActivity, and idleMain runs its posted work so the nav host exists
        // before findNavController looks for it.
        val activity = openApp().get()
        idleMain()
        val navController = Navigation.findNavController(activity, R.id.nav_host_fragment)
        // Every gated screen opens this destination; none of them is in the build yet.
        navController.navigate(R.id.premiumDialog)
        idleMain()

        // The sheet lives in the nav host's child fragment manager, not the activity's; single()
        // fails if none or more than one is open.
        val sheet = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.filterIsInstance<PremiumDialogFragment>().single()
        val view = sheet.requireView()
        assertEquals(activity.getString(R.string.premium_year_price),
            view.findViewById<TextView>(R.id.premium_card_price_yearly).text.toString())

        // The button and then the monthly card start a purchase for that SKU; idleMain lets the
        // billing callbacks run before the checks.
        view.findViewById<View>(R.id.premium_dialog_button).performClick()
        view.findViewById<View>(R.id.premium_dialog_card_1_month).performClick()
        idleMain()

        // Billing connected (no cannot-purchase toast), but the store sells nothing.
        assertNull(ShadowToast.getLatestToast())
        assertEquals(SKU_SUBSCRIPTION_MONTHLY, sheet.latestSkuSelected)
        // A fresh view model asks the store itself, so this shows that nothing was bought, apart
        // from what the sheet remembers.
        assertFalse(offMain { MakePurchaseViewModel().isOwnedProduct() })
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // No purchase dialog or navigation followed, so the sheet is still the current
        // destination.
        assertEquals(R.id.premiumDialog, navController.currentDestination?.id)
    }

    @Test
    fun aPurchaseSignedWithTheAppKeyOpensTheGate() {
        val model = modelWithTestKey()
        idleMain()

        // Without a signer the purchase carries no valid signature, so it fails verification
        // against testKey and the model does not count it as owned.
        BillingClient.setPurchaseForTest(SKU_SUBSCRIPTION_MONTHLY)
        idleMain()
        assertFalse(offMain { model.isOwnedProduct() })

        // The same SKU signed with ::sign verifies, so the model now reports it owned.
        BillingClient.setPurchaseForTest(SKU_SUBSCRIPTION_MONTHLY, ::sign)
        idleMain()
        assertTrue(offMain { model.isOwnedProduct() })
    }

    @Test
    fun thePlaceholderKeyVerifiesNoPurchaseAndTheKeyRestoresIt() {
        // This model keeps its built-in key, which the test's signature cannot match, so the
        // signed yearly purchase below is not verified and isPurchased stays false.
        MakePurchaseViewModel().initPurchase(RuntimeEnvironment.getApplication())
        idleMain()
        BillingClient.setPurchaseForTest(SKU_SUBSCRIPTION_YEARLY, ::sign)
        idleMain()
        assertFalse(MakePurchaseViewModel.isPurchased)

        // The purchase is held; connecting with the key acknowledges and restores it.
        val model = modelWithTestKey()
        idleMain()
        assertTrue(offMain { model.isOwnedProduct() })
    }
}
