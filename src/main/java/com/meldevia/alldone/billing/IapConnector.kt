/*
 * Wraps a BillingClient for subscription products. Construction starts the connection, and a
 * successful setup runs two async queries: one for product details and one for purchases the user
 * already holds. Product details are cached in productDetails, so subscribe can launch a purchase
 * flow with the first offer's token. Queried purchases and purchases from the update listener both
 * pass through handlePurchase. It keeps only purchases that name a known key, carry a valid
 * signature and are in PURCHASED state, acknowledges them if needed, and then reports them. Every
 * listener call and every cache write is posted through notify.
 */
package com.meldevia.alldone.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import timber.log.Timber

/**
 * Connects to the billing library for the subscriptions [subscriptionKeys]. Listeners hear about the
 * connection, the prices and every subscription whose signature verifies against [base64Key] (the app's
 * public licence key); a purchase that does not verify is ignored. Listeners are called on the main thread.
 */
class IapConnector(
    context: Context,
    private val subscriptionKeys: List<String>,
    private val base64Key: String,
    private val enableLogging: Boolean = false
) {
    /**
     * Both lists are iterated only inside notify blocks, so a listener added before a posted block
     * runs still receives that block's call.
     */
    private val connectionListeners = mutableListOf<BillingClientConnectionListener>()
    private val subscriptionListeners = mutableListOf<SubscriptionServiceListener>()

    /** The store's details of each subscription, once queried; a subscription is bought through them. */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /**
     * Purchases from launched flows arrive through setListener. Pending purchases are enabled, and
     * handlePurchase drops them until they come back in PURCHASED state.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases()
        .build()

    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val connected = billingResult.responseCode == BillingResponseCode.OK
                log("Billing setup finished: ${billingResult.responseCode} ${billingResult.debugMessage}")
                // The raw response code is passed along, so a listener can tell why connected is
                // false.
                notify { connectionListeners.forEach { it.onConnected(connected, billingResult.responseCode) } }
                // Both queries run only after an OK setup, and their results may arrive in either
                // order.
                if (connected) {
                    queryProductDetails()
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                log("Billing service disconnected")
                // A disconnect is reported with SERVICE_UNAVAILABLE as the code.
                notify { connectionListeners.forEach { it.onConnected(false, BillingResponseCode.SERVICE_UNAVAILABLE) } }
            }
        })
    }

    fun addBillingClientConnectionListener(listener: BillingClientConnectionListener) {
        connectionListeners.add(listener)
    }

    fun addSubscriptionListener(listener: SubscriptionServiceListener) {
        subscriptionListeners.add(listener)
    }

    /**
     * Starts the store's purchase flow for the subscription [sku]. Nothing happens while the store has
     * not offered it.
     */
    fun subscribe(activity: Activity, sku: String) {
        val details = productDetails[sku]
        // Only the first offer is bought. A product without subscription offers has no token, so
        // nothing is launched.
        val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (details == null || offerToken == null) {
            log("No offer for $sku")
            return
        }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build()
            )
        ).build()
        // The result only says whether the flow started. The purchase itself arrives later in
        // onPurchasesUpdated.
        val result = billingClient.launchBillingFlow(activity, params)
        log("Billing flow for $sku: ${result.responseCode} ${result.debugMessage}")
    }

    /**
     * The billing library cancels no subscription itself: this opens the store's page where the user
     * manages the subscription [sku].
     */
    fun unsubscribe(activity: Activity, sku: String) {
        val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=${activity.packageName}")
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun queryProductDetails() {
        // Each key in subscriptionKeys is queried as a SUBS product.
        val products = subscriptionKeys.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        billingClient.queryProductDetailsAsync(params) { result, detailsList ->
            if (result.responseCode != BillingResponseCode.OK) {
                log("Product details not available: ${result.responseCode} ${result.debugMessage}")
                return@queryProductDetailsAsync
            }
            // A subscription's price is its recurring one, the last phase of each offer.
            val prices = detailsList.associate { details ->
                details.productId to details.subscriptionOfferDetails.orEmpty().map { offer ->
                    DataWrappers.ProductDetails(offer.pricingPhases.pricingPhaseList.lastOrNull()?.formattedPrice)
                }
            }
            // The cache is filled inside the posted block, so subscribe sees new details only
            // after that block runs. A later query replaces entries that have the same productId.
            notify {
                detailsList.forEach { productDetails[it.productId] = it }
                subscriptionListeners.forEach { it.onPricesUpdated(prices) }
            }
        }
    }

    private fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode == BillingResponseCode.OK) {
                // Purchases from this query are reported through onSubscriptionRestored.
                purchases.forEach { handlePurchase(it, restored = true) }
            } else {
                log("Purchases not available: ${result.responseCode} ${result.debugMessage}")
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            // OK can come with a null list, and then nothing is handled. These purchases are
            // reported as new ones.
            BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it, restored = false) }
            BillingResponseCode.USER_CANCELED -> log("Purchase cancelled by the user")
            else -> log("Purchase failed: ${result.responseCode} ${result.debugMessage}")
        }
    }

    /**
     * A verified, completed purchase of one of [subscriptionKeys] is acknowledged if it is not yet, then
     * reported. Others are left alone.
     */
    private fun handlePurchase(purchase: Purchase, restored: Boolean) {
        // A purchase passes if any one of its products is a known key. For example, products [a,
        // x] pass when subscriptionKeys is [a].
        if (purchase.products.none { it in subscriptionKeys }) return
        if (!isSignatureValid(purchase)) {
            log("Purchase of ${purchase.products} has no valid signature")
            return
        }
        // Signature is checked first, so an unverified purchase is dropped whatever its state.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            log("Purchase of ${purchase.products} is not completed")
            return
        }
        if (purchase.isAcknowledged) {
            report(DataWrappers.PurchaseInfo(purchase.purchaseState, true), restored)
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // On failure nothing is reported. The purchase is handled again only when a later query or
        // update brings it back.
        billingClient.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingResponseCode.OK) {
                report(DataWrappers.PurchaseInfo(purchase.purchaseState, true), restored)
            } else {
                log("Acknowledging ${purchase.products} failed: ${result.responseCode} ${result.debugMessage}")
            }
        }
    }

    /**
     * The restored flag selects which callback each listener gets.
     */
    private fun report(info: DataWrappers.PurchaseInfo, restored: Boolean) = notify {
        subscriptionListeners.forEach {
            if (restored) it.onSubscriptionRestored(info) else it.onSubscriptionPurchased(info)
        }
    }

    /** Whether the store signed the purchase's data with the key whose public half is [base64Key]. */
    private fun isSignatureValid(purchase: Purchase): Boolean = try {
        // The key is decoded and parsed on every call. Malformed Base64 throws
        // IllegalArgumentException, and a bad key or signature throws a GeneralSecurityException.
        // Both are caught below and count as invalid.
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)))
        Signature.getInstance("SHA1withRSA").run {
            initVerify(key)
            // The signature covers the exact originalJson text, so it must be verified unchanged.
            update(purchase.originalJson.toByteArray())
            verify(Base64.decode(purchase.signature, Base64.DEFAULT))
        }
    } catch (e: IllegalArgumentException) {
        log("Signature check failed: $e")
        false
    } catch (e: GeneralSecurityException) {
        log("Signature check failed: $e")
        false
    }

    private fun notify(block: () -> Unit) {
        // Blocks run in the order they are posted to the handler that findUiHandler returns.
        findUiHandler().post(block)
    }

    private fun log(message: String) {
        // Messages are dropped unless enableLogging is set.
        if (enableLogging) Timber.d(message)
    }
}
