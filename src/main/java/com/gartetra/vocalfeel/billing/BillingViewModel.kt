/*
 * Exposes the shared BillingRepository's LiveData as read-only, starts its connection on creation
 * and forwards the purchase actions. Every instance uses the same repository, so all screens
 * observe the same values.
 */
package com.gartetra.vocalfeel.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.gartetra.vocalfeel.billing.localdb.AugmentedSkuDetails
import com.gartetra.vocalfeel.billing.localdb.ProStatus

/* The screens' view of the store: the subscription's details, the pro status and the purchase */
class BillingViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = BillingRepository.getInstance(application)

    val subsSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> = repository.subsSkuDetailsListLiveData
    val proStatusLiveData: LiveData<ProStatus> = repository.proStatusLiveData

    init {
        // Runs on each view model creation; startConnection does nothing while the client is
        // already ready.
        repository.startConnection()
    }

    fun queryPurchases() = repository.queryPurchases()

    fun makePurchase(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) =
        repository.launchBillingFlow(activity, augmentedSkuDetails)
}
