package com.meldevia.alldone.billing

/**
 * Callback that notifies about subscriptions, besides their prices.
 */
interface SubscriptionServiceListener : BillingServiceListener {
    /**
     * This function is invoked for a verified subscription the user already holds.
     * @param purchaseInfo - the held purchase.
     */
    fun onSubscriptionRestored(purchaseInfo: DataWrappers.PurchaseInfo?)

    /**
     * This function is invoked once a new subscription is verified, completed and acknowledged.
     * @param purchaseInfo - the new purchase.
     */
    fun onSubscriptionPurchased(purchaseInfo: DataWrappers.PurchaseInfo?)
}
