/*
 * Wraps IapConnector to sell three subscription products and passes billing state to the UI:
 * connection status as LiveData, and purchase messages and product prices as shared flows.
 * initPurchase must run first, because it creates the connector and registers the listeners that
 * feed those streams. Calling buyProduct or cancelProduct before it throws, since the connector is
 * lateinit. Ownership is kept in a companion flag that every instance shares; a purchase or a
 * restore sets it, and isOwnedProduct reads it.
 */
package com.meldevia.alldone.ui.premium

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.Purchase
import com.meldevia.alldone.R
import com.meldevia.alldone.billing.BillingClientConnectionListener
import com.meldevia.alldone.billing.DataWrappers
import com.meldevia.alldone.billing.IapConnector
import com.meldevia.alldone.billing.SubscriptionServiceListener
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import timber.log.Timber

const val SKU_SUBSCRIPTION_MONTHLY = "monthly_1"
const val SKU_SUBSCRIPTION_6MONTH = "6month_1"
const val SKU_SUBSCRIPTION_YEARLY = "yearly_1"

class MakePurchaseViewModel : ViewModel() {
    private val BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

    private lateinit var iapConnector: IapConnector

    val isBillingClientConnected = MutableLiveData<Boolean>()
    /**
     * Neither flow has replay or a buffer, so anything emitted while no collector is active is
     * dropped. Start collecting before prices or purchases arrive.
     */
    val purchaseMessages = MutableSharedFlow<Int>()
    val productPrices = MutableSharedFlow<Map<String, List<DataWrappers.ProductDetails>>>()

    companion object {
        // Because it lives in the companion, it is shared across the process and outlives each
        // ViewModel instance.
        var isPurchased: Boolean = false
    }

    fun initPurchase(context: Context) {
        // Stays false until the connection listener reports a status.
        isBillingClientConnected.value = false

        // These three ids are the only products the connector is told about.
        val list = listOf(SKU_SUBSCRIPTION_MONTHLY, SKU_SUBSCRIPTION_6MONTH, SKU_SUBSCRIPTION_YEARLY)

        iapConnector = IapConnector(
            context = context,
            subscriptionKeys = list,
            base64Key = BASE_64_ENCODED_PUBLIC_KEY,
            enableLogging = true
        )
        iapConnector.addBillingClientConnectionListener(object : BillingClientConnectionListener {
            override fun onConnected(status: Boolean, billingResponseCode: Int) {
                Timber.d("This is the status: $status and response code is: $billingResponseCode")
                isBillingClientConnected.value = status
            }
        })

        iapConnector.addSubscriptionListener(object : SubscriptionServiceListener {


            override fun onSubscriptionPurchased(purchaseInfo: DataWrappers.PurchaseInfo?) {
                        viewModelScope.launch {
                            isPurchased = true
                            purchaseMessages.emit(R.string.message_premium_buy)

                        }
            }

            override fun onPricesUpdated(iapKeyPrices: Map<String, List<DataWrappers.ProductDetails>>) {
                viewModelScope.launch {
                    productPrices.emit(iapKeyPrices)
                }
            }

            override fun onSubscriptionRestored(purchaseInfo: DataWrappers.PurchaseInfo?) {
                // Only an acknowledged, completed purchase marks the user as premium
                if (!isPurchased){
                    // Skipped once the flag is true, so a restore never clears it. A restore with
                    // null info, or with a purchase that is unacknowledged or not PURCHASED, sets
                    // false only when the flag was already false.
                    isPurchased = purchaseInfo != null && purchaseInfo.isAcknowledged && purchaseInfo.purchaseState == Purchase.PurchaseState.PURCHASED

                }
            }
        })
    }


    fun buyProduct(activity: Activity, sku: String) {
        //provide the activity and your Subscription already defined ID.
        iapConnector.subscribe(activity, sku)

    }

    fun cancelProduct(activity: Activity, sku: String) {
        //provide the activity and your Subscription already defined ID.
        iapConnector.unsubscribe(activity, sku)

    }

    /**
     * Returns the shared flag directly, without asking the billing client.
     */
    suspend fun isOwnedProduct(): Boolean {

        return isPurchased
    }
}
