// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves. There is
// no store on this machine: the client connects, offers no products and answers unpaid (no purchases).
// Only a test's own call sets a purchase: BillingClient.setPurchaseForTest(productId, sign) (test use only). The
// purchase is then handed to each connected client's PurchasesUpdatedListener, as a finished purchase flow
// would, and returned by queryPurchasesAsync; it stays unacknowledged until acknowledgePurchase. Purchases
// belong to the running Application, so each Robolectric test starts unpaid. They carry no signature but the one
// the test's own `sign` makes of their data (none by default).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener)
    }

    @Volatile
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        purchases()
        isReady = true
        synchronized(clients) { clients.add(this) }
        onMain { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
        synchronized(clients) { clients.remove(this) }
    }

    /** No store catalogue here: no product has details. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        onMain { listener.onProductDetailsResponse(result(), emptyList()) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = if (isReady) purchases().filter { it.productType == params.productType } else emptyList()
        onMain { listener.onQueryPurchasesResponse(result(), owned) }
    }

    /** No store to buy from. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "No store on this machine")

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = purchases().firstOrNull { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else result().responseCode
        onMain { listener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    private fun result() = BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE)

    companion object {
        private val clients = mutableSetOf<BillingClient>()
        private var owner: Any? = null
        private val owned = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test use only: the running app's user has bought the subscription [productId], signed by [sign]. */
        @JvmStatic
        fun setPurchaseForTest(productId: String, sign: (String) -> String = { "" }) {
            val purchase = Purchase(productId, ProductType.SUBS, "test-${productId}-${System.nanoTime()}", sign)
            synchronized(owned) { purchases(); owned.add(purchase) }
            synchronized(clients) { clients.filter { it.isReady } }.forEach { client ->
                client.onMain { client.listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase)) }
            }
        }

        /** The purchases of the running Application (a new one, as in each test, starts with none). */
        private fun purchases(): List<Purchase> = synchronized(owned) {
            val app = FirebaseApp.getApplicationContext()
            if (app !== owner) {
                owner = app
                owned.clear()
                synchronized(clients) { clients.clear() }
            }
            owned.toList()
        }
    }

    /** The real library answers its listeners on the main thread. */
    private fun onMain(block: () -> Unit) {
        val main = Looper.getMainLooper()
        if (main == null) block() else Handler(main).post(block)
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected() = Unit
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
