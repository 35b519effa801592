package com.meldevia.alldone.billing

/**
 * Each product key maps to a list, which may hold several details.
 */
interface BillingServiceListener {
    /**
     * This function is invoked to notify about price updates.
     * @param iapKeyPrices - a map that contains product details for each of in app purchases
     *       where key is an in app product key.
     */
    fun onPricesUpdated(iapKeyPrices: Map<String, List<DataWrappers.ProductDetails>>)
}
