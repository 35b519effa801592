package com.meldevia.alldone.billing

/**
 * The billing library's products and purchases as the app's listeners see them.
 */
object DataWrappers {
    /**
     * One offer of a product.
     * @param price - the price as the store formats it, null when the offer has none.
     */
    data class ProductDetails(val price: String?)

    /**
     * A purchase as the store reports it.
     * @param purchaseState - one of Purchase.PurchaseState.
     * @param isAcknowledged - whether the purchase has been acknowledged.
     */
    data class PurchaseInfo(val purchaseState: Int, val isAcknowledged: Boolean)
}
