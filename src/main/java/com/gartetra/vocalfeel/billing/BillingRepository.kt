/*
 * Connects one shared BillingClient to Google Play and turns its asynchronous answers into two
 * LiveData values that screens observe. startConnection leads to onBillingSetupFinished, which on
 * success queries the subscription's details and the user's subscriptions. Purchases from that
 * query and from a finished billing flow both end in processPurchases, which acknowledges new
 * purchases and posts the pro status. launchBillingFlow needs an AugmentedSkuDetails from the
 * details query, because it rebuilds the store's SkuDetails from the JSON kept there.
 */
package com.gartetra.vocalfeel.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.gartetra.vocalfeel.billing.localdb.AugmentedSkuDetails
import com.gartetra.vocalfeel.billing.localdb.ProStatus

/**
 * Talks to the store through the Play Billing library: the details of the subscription, the
 * user's purchases and the billing flow. A purchased PRO_YEARLY makes the pro status entitled;
 * when the store can't be reached the status is not entitled.
 */
class BillingRepository private constructor(application: Application) :
    PurchasesUpdatedListener, BillingClientStateListener {

    private val TAG = this::class.java.simpleName

    /**
     * The only sku that is queried and that counts toward the pro status.
     */
    object VocalFeelProductsSku {
        const val PRO_YEARLY = "pro_yearly"
    }

    /**
     * Set only after a successful details query; when the query fails it keeps its last value or
     * stays unset. Posted from billing callbacks, so it may be set from any thread.
     */
    val subsSkuDetailsListLiveData = MutableLiveData<List<AugmentedSkuDetails>>()
    /**
     * Set to false when setup fails, otherwise by processPurchases.
     */
    val proStatusLiveData = MutableLiveData<ProStatus>()

    /**
     * Because this repository is the listener, the outcome of launchBillingFlow arrives in
     * onPurchasesUpdated. Pending purchases are allowed here, but processPurchases counts only
     * those in the PURCHASED state.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /**
     * Starts a connection only while the client is not ready; the outcome arrives in
     * onBillingSetupFinished.
     */
    fun startConnection() {
        if (!billingClient.isReady) billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "Billing setup finished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // The two queries are independent asynchronous calls, and their results may arrive in
        // either order.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails()
            queryPurchases()
        } else {
            // Any response other than OK is treated as not entitled.
            proStatusLiveData.postValue(ProStatus(false))
        }
    }

    /**
     * Nothing reconnects here; the next queryPurchases call starts a new connection through
     * startConnection.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "Billing service disconnected")
    }

    private fun querySkuDetails() {
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(listOf(VocalFeelProductsSku.PRO_YEARLY))
            .build()
        // A failed response or a null list leaves subsSkuDetailsListLiveData unchanged.
        billingClient.querySkuDetailsAsync(params) { result, skuDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                // originalJson is kept so launchBillingFlow can rebuild the SkuDetails later.
                subsSkuDetailsListLiveData.postValue(skuDetailsList.map { AugmentedSkuDetails(it.sku, it.price, it.originalJson) })
            }
        }
    }

    fun queryPurchases() {
        // Without a ready client the query is not run now; it runs from onBillingSetupFinished
        // once the connection succeeds.
        if (!billingClient.isReady) {
            startConnection()
            return
        }
        // A response other than OK leaves the pro status unchanged.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) processPurchases(purchases)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Cancelled or failed flows post nothing, so the previous pro status stays.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases)
        }
    }

    private fun processPurchases(purchases: List<Purchase>) {
        val proPurchases = purchases.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.contains(VocalFeelProductsSku.PRO_YEARLY)
        }
        // Each purchase not yet acknowledged is acknowledged, and the result is only logged; the
        // status below is posted without waiting for these calls.
        proPurchases.filterNot { it.isAcknowledged }.forEach { purchase ->
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient.acknowledgePurchase(params) { result ->
                Log.d(TAG, "Acknowledged ${purchase.skus}: ${result.responseCode}")
            }
        }
        // One matching purchase is enough: a list with only a pending PRO_YEARLY purchase, or an
        // empty list, posts false.
        proStatusLiveData.postValue(ProStatus(proPurchases.isNotEmpty()))
    }

    /**
     * The BillingResult returned by launchBillingFlow is not checked; the purchase result comes to
     * onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(SkuDetails(augmentedSkuDetails.originalJson))
            .build()
        billingClient.launchBillingFlow(activity, params)
    }

    companion object {
        /**
         * Volatile together with the second null check inside synchronized makes concurrent first
         * calls build just one repository.
         */
        @Volatile
        private var instance: BillingRepository? = null

        fun getInstance(application: Application): BillingRepository =
            instance ?: synchronized(this) {
                // Once an instance exists, the application passed to later calls is ignored.
                instance ?: BillingRepository(application).also { instance = it }
            }
    }
}
