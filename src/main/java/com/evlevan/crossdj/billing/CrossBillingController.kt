package com.evlevan.crossdj.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.android.vending.billing.InAppBillingService
import com.evlevan.common.billing.BillingObjects
import com.evlevan.common.billing.BillingResponseCode
import com.evlevan.common.billing.ProductDetail
import com.evlevan.common.billing.QueryBillingDetailsListener
import com.evlevan.common.billing.Security
import com.evlevan.common.billing.SkuType
import com.evlevan.crossdj.R
import com.evlevan.crossdj.objects.InAppDesc
import org.json.JSONObject

/**
 * The app's purchases. It asks the store's billing service which products the user owns and what
 * the app's products cost, starts a purchase (its result comes back to the activity under request
 * code 4002, see [parsePurchasesFromIntent]), and tells the listeners when the owned products
 * change. A purchase counts only when the store's signature on it verifies against the app's key.
 * Buying the value pack ("feature_pack") gives every product it holds.
 */
class CrossBillingController private constructor(context: Context) {

    /** Told when the owned products may have changed. */
    interface BillingPurchasesListener {
        fun onPurchasesUpdated()
    }

    /** Told once the first query of the owned products has ended, and whether it succeeded. */
    fun interface QueryPurchaseListener {
        fun onQueryPurchasesDone(success: Boolean)
    }

    private val service = InAppBillingService(context)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ownedSkus = mutableSetOf<String>()
    private val purchasesListeners = mutableListOf<BillingPurchasesListener>()
    private val firstQueryListeners = mutableListOf<QueryPurchaseListener>()
    private var firstQueryResult: Boolean? = null
    private val productPrices = mutableMapOf<String, Double>()
    private val inappDescs = linkedMapOf<String, InAppDesc>()

    private var currency = ""
    var essentialSamplePacksTotalPrice = 0.0

    init {
        inappDesc("feature_pack", R.string.inapp_feature_pack_title, R.string.inapp_feature_pack_desc)
        inappDesc("automix", R.string.inapp_automix_title, R.string.inapp_automix_desc)
        inappDesc("key_lock", R.string.inapp_key_lock_title, R.string.inapp_key_lock_desc)
        inappDesc("unlimited_record", R.string.inapp_unlimited_record_title, R.string.inapp_unlimited_record_desc)
        inappDesc("advanced_audio", R.string.inapp_advanced_audio_title, R.string.inapp_advanced_audio_desc)
        inappDesc("sampler_edit_record", R.string.inapp_sampler_edit_record_title, R.string.inapp_sampler_edit_record_desc)
        inappDesc("sampler_essential_pack", R.string.inapp_sampler_essential_pack_title, R.string.inapp_sampler_essential_pack_desc)
        inappDesc("fx_pack_delayfilter", R.string.inapp_fx_pack_delayfilter_title, R.string.inapp_fx_pack_delayfilter_desc)
        inappDesc("fx_pack_beat", R.string.inapp_fx_pack_beat_title, R.string.inapp_fx_pack_beat_desc)
        inappDesc("fx_pack_morphing", R.string.inapp_fx_pack_morphing_title, R.string.inapp_fx_pack_morphing_desc)
    }

    private fun inappDesc(sku: String, titleId: Int, descId: Int) {
        inappDescs[sku] = InAppDesc(sku, titleId, descId, R.drawable.inapp_background, 0, 0)
    }

    fun isAvailable(): Boolean = service.isBillingSupported(SkuType.Inapp.key) == BillingResponseCode.OK

    fun isInappPurchased(sku: String?): Boolean {
        if (sku == null) return false
        return sku in ownedSkus ||
            ("feature_pack" in ownedSkus && sku in BillingConstants.getFeaturesPackProductIds())
    }

    /** Recording is granted once bought, or for the session after a rewarded video. */
    fun shouldGrantRecord(): Boolean = isInappPurchased("unlimited_record") || BillingConstants.isRecordingRewarded

    /** Ads show until the value pack is bought. */
    fun shouldDisplayAds(): Boolean = !isInappPurchased("feature_pack")

    fun getInappDesc(sku: String?): InAppDesc? = inappDescs[sku]

    fun getCurrency(): String = currency

    /** What the value pack's products cost one by one, in [getCurrency]. */
    fun getFeaturePackTotalPrice(): Double =
        BillingConstants.getFeaturesPackProductIds().sumOf { productPrices[it] ?: 0.0 }

    fun registerPurchasesUpdatedListener(listener: BillingPurchasesListener) {
        if (listener !in purchasesListeners) purchasesListeners.add(listener)
    }

    fun unregisterPurchaseUpdatedListener(listener: BillingPurchasesListener) {
        purchasesListeners.remove(listener)
    }

    /** Calls [listener] once the first query of the owned products has ended (at once if it has). */
    fun registerOrCallFirstQueryInAppListener(listener: QueryPurchaseListener) {
        val result = firstQueryResult
        if (result != null) listener.onQueryPurchasesDone(result)
        else firstQueryListeners.add(listener)
    }

    /** Queries the store's details of [skus]; [listener] gets them on the main thread. */
    fun queryInappListAsync(skus: List<String>, listener: QueryBillingDetailsListener) {
        val answer = service.getSkuDetails(SkuType.Inapp.key, skus)
        val responseCode = answer.getInt(InAppBillingService.RESPONSE_CODE)
        val products = answer.getStringArrayList(InAppBillingService.DETAILS_LIST).orEmpty().map { ProductDetail(it) }
        if (responseCode == BillingResponseCode.OK) products.forEach { applyProductDetail(it) }
        mainHandler.post { listener.onBillingDetailsResponse(responseCode, BillingObjects(products)) }
    }

    private fun applyProductDetail(product: ProductDetail) {
        productPrices[product.sku] = product.priceAmountInMicros / 1e6
        currency = product.priceCurrencyCode
        inappDescs[product.sku]?.apply {
            inAppPrice = product.price
            inappStoreTitle = product.title
            inappStoreDesc = product.description
        }
    }

    /** Starts the store's purchase of [sku]; the result comes to [activity] under request code 4002. */
    fun buySkuItem(sku: String, activity: Activity, skuType: SkuType) {
        if (isInappPurchased(sku)) return
        activity.startActivityForResult(service.getBuyIntent(sku, skuType.key), PURCHASE_REQUEST_CODE)
    }

    /** Reads the result of a purchase (request code 4002): a verified purchase becomes owned. */
    fun parsePurchasesFromIntent(data: Intent?) {
        if (data == null) return
        val responseCode = data.getIntExtra(InAppBillingService.RESPONSE_CODE, BillingResponseCode.ERROR)
        val purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA)
        val signature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE)
        if (responseCode == BillingResponseCode.OK && addPurchase(purchaseData, signature))
            notifyPurchasesUpdated()
    }

    private fun addPurchase(purchaseData: String?, signature: String?): Boolean {
        if (!Security.verifyPurchase(BillingConstants.getStrk(), purchaseData, signature)) return false
        val sku = JSONObject(purchaseData!!).optString("productId")
        return sku.isNotEmpty() && ownedSkus.add(sku)
    }

    private fun queryPurchases() {
        val answer = service.getPurchases(SkuType.Inapp.key)
        val success = answer.getInt(InAppBillingService.RESPONSE_CODE) == BillingResponseCode.OK
        if (success) {
            val data = answer.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).orEmpty()
            val signatures = answer.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST).orEmpty()
            ownedSkus.clear()
            data.forEachIndexed { i, purchase -> addPurchase(purchase, signatures.getOrNull(i)) }
            queryInappListAsync(inappDescs.keys.toList(), object : QueryBillingDetailsListener {
                override fun onBillingDetailsResponse(responseCode: Int, inAppsResult: BillingObjects) {}
            })
        }
        firstQueryResult = success
        firstQueryListeners.toList().forEach { it.onQueryPurchasesDone(success) }
        firstQueryListeners.clear()
        notifyPurchasesUpdated()
    }

    private fun notifyPurchasesUpdated() {
        purchasesListeners.toList().forEach { it.onPurchasesUpdated() }
    }

    companion object {
        const val PURCHASE_REQUEST_CODE = 4002

        private var instance: CrossBillingController? = null

        @JvmStatic
        fun createInstance(context: Context): CrossBillingController =
            instance ?: CrossBillingController(context).also {
                instance = it
                it.queryPurchases()
            }

        @JvmStatic
        fun getInstance(): CrossBillingController =
            instance ?: throw IllegalStateException("CrossBillingController.createInstance was not called")
    }
}
