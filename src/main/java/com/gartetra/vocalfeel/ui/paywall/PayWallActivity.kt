/*
 * Shows a subscription paywall. onCreate gets the BillingViewModel and sets the layout. The wiring
 * lives in the inflater hook onCreateView, which the framework calls for each inflated view, so
 * child views are looked up on the given parent with null-safe calls. Billing data flows from the
 * sku list to the PRO_YEARLY entry. That entry is stored in skuDetails, and its price is posted to
 * subscriptionPrice, which relabels the subscribe button. A click passes the stored entry to
 * makePurchase. The recover link opens the Play Store subscriptions page, and closing slides the
 * screen out upward.
 */
package com.gartetra.vocalfeel.ui.paywall

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.gartetra.vocalfeel.R
import com.gartetra.vocalfeel.billing.BillingRepository
import com.gartetra.vocalfeel.billing.BillingViewModel
import com.gartetra.vocalfeel.billing.localdb.AugmentedSkuDetails
import com.gartetra.vocalfeel.corelogic.AppConfigurator

/**
 * This activity serves as a paywall to convert free users into subscribers
 */


class PayWallActivity : AppCompatActivity() {

    private val TAG = this::class.java.simpleName

    private lateinit var billingViewModel: BillingViewModel

    // The product details to be passed to the Play Store when the subscription is confirmed
    private var skuDetails: AugmentedSkuDetails? = null

    // Price of the yearly subscription, shown on the subscribe button
    private val subscriptionPrice = MutableLiveData<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model must be assigned before setContentView, because inflation calls onCreateView,
        // which registers observers on it.
        billingViewModel = ViewModelProviders.of(this).get(BillingViewModel::class.java)
        setContentView(R.layout.activity_pay_wall)


    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        val recoverSubscriptionTextView = parent?.findViewById<AppCompatTextView>(R.id.text_recover_subscription)
        val closeView = parent?.findViewById<AppCompatImageButton>(R.id.button_close)
        val subscribeButton = parent?.findViewById<AppCompatButton>(R.id.button_subscription)
        val descriptionTextView = parent?.findViewById<AppCompatTextView>(R.id.text_description)

        // Closing goes through onBackPressed so it gets the same finish and slide-out animation.
        closeView?.setOnClickListener { onBackPressed() }

        // Set the text of the description with all the properly formatted bullet points
        val descriptionString = SpannableStringBuilder().append(getString(R.string.paywall_description))

        // The points are appended in this order, so the second-point string is shown before the
        // first-point string.
        val pointsList = arrayListOf<String>(
            getString(R.string.paywall_description_second_point),
            getString(R.string.paywall_description_first_point)
        )

        // Each point gets its own accent-colored BulletSpan. No line break is inserted between
        // pieces, so any separation must come from the string resources themselves.
        pointsList.forEach { point ->
            descriptionString.append(
                getBulletSpannableString(
                    point, ContextCompat.getColor(this, R.color.colorAccent)
                )
            )
        }

        descriptionTextView?.text = descriptionString

        // Observe the subscription price
        subscriptionPrice.observe(this, Observer {
            // The price string fills the placeholder of the button label resource.
            subscribeButton?.text = getString(R.string.paywall_button_string, it)
        })

        // Execute this when and if the skuDetailList is created
        billingViewModel.subsSkuDetailsListLiveData.observe(this, Observer { skuDetailList ->
            skuDetailList.firstOrNull { it.sku == BillingRepository.VocalFeelProductsSku.PRO_YEARLY }?.let {
                newSkuDetailsList(it)
                subscriptionPrice.value = it.price
            }
        })

        subscribeButton?.setOnClickListener {

            // Until billing delivers the sku details, skuDetails stays null and the click is
            // ignored.
            skuDetails?.let { item ->
                Log.d(TAG, "Starting purchase flow for: ${item.sku}")
                billingViewModel.makePurchase(this@PayWallActivity, item)
            }
        }

        recoverSubscriptionTextView?.setOnClickListener {
            openSubscriptionOnPlayStore()
        }

        return super.onCreateView(parent, name, context, attrs)

    }

    private fun openSubscriptionOnPlayStore() {
        Log.i(TAG, "Viewing subscriptions on the Google Play Store")

        val sku = BillingRepository.VocalFeelProductsSku.PRO_YEARLY
        // A non-null sku fills the deep-link format with the sku first and the package name
        // second; a null sku falls back to the general subscriptions URL.
        val url =
            if (sku == null) AppConfigurator.PLAY_STORE_SUBSCRIPTION_URL
            else String.format(AppConfigurator.PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL, sku, packageName)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Keeps the chosen sku details so the subscribe click handler can start the purchase with
     * them.
     */
    private fun newSkuDetailsList(skuDetails: AugmentedSkuDetails) {
        this.skuDetails = skuDetails
    }


    /**
     * Utility function to retrieve the correct spannable string for the bullet point given the color required
     */
    private fun getBulletSpannableString(string: String, color: Int): SpannableString {
        val bullet = BulletSpan(AppConfigurator.STANDARD_GAP_WIDTH, color)
        val newSpannable = SpannableString(string)
        // The span covers the whole point. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge out of the bullet.
        newSpannable.setSpan(bullet, 0, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return newSpannable
    }

    override fun onBackPressed() {
        finish()
        // This is called right after finish, so the closing activity leaves with the slide_out_up
        // animation.
        overridePendingTransition(-1, R.anim.slide_out_up)
    }



}
