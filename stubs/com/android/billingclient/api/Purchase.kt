// Stand-in for com.android.billingclient.api.Purchase (Play Billing, not served by any registry here): a purchase
// of the BillingClient stand-in, which only a test's own call makes (see BillingClient.kt).
package com.android.billingclient.api

class Purchase internal constructor(
    productId: String,
    internal val productType: String,
    val purchaseToken: String,
    private val sign: (String) -> String,
) {

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products: List<String> = listOf(productId)

    val purchaseState = PurchaseState.PURCHASED

    @Volatile
    var isAcknowledged = false
        internal set

    val purchaseTime: Long = System.currentTimeMillis()

    /** Made of [originalJson] by the test's own call that set the purchase; no key here signs anything. */
    val signature: String
        get() = sign(originalJson)

    val originalJson: String
        get() = "{\"productId\":\"${products[0]}\",\"purchaseToken\":\"$purchaseToken\",\"purchaseTime\":$purchaseTime," +
            "\"purchaseState\":$purchaseState,\"acknowledged\":$isAcknowledged}"
}
