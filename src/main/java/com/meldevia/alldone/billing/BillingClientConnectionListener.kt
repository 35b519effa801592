package com.meldevia.alldone.billing

/**
 * Callback that notifies about the Billing Library connection
 */
interface BillingClientConnectionListener {
    /**
     * This function is invoked when Billing Library notifies about the connection.
     * @param status - a flag that notifies about connection status.
     */
    fun onConnected(status: Boolean, billingResponseCode: Int)
}
