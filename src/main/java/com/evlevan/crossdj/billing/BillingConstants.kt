package com.evlevan.crossdj.billing

import androidx.lifecycle.MutableLiveData

/**
 * The app's billing constants: the products the value pack ("feature_pack") holds, the essential
 * sample banks sold one by one, the licence key, and what rewarded videos unlocked for this session.
 */
object BillingConstants {

    /** Recording unlocked by a rewarded video, for this session. */
    @JvmField
    var isRecordingRewarded = false

    /** Names of the FX unlocked by a rewarded video, for this session. */
    @JvmField
    val rewardedFxInSession = MutableLiveData<MutableSet<String>>()

    private val featuresPackProductIds = arrayOf(
        "automix", "key_lock", "unlimited_record", "advanced_audio", "sampler_edit_record",
        "fx_pack_delayfilter", "fx_pack_beat", "fx_pack_morphing"
    )

    /** Product ids of the preloaded essential sample banks sold one by one; none are sold here. */
    private val essentialSampleBankIds = listOf<String>()

    /** The app's licence key: this build holds none. */
    fun getStrk(): String = ""

    fun getFeaturesPackProductIds(): Array<String> = featuresPackProductIds

    fun getEssentialSampleBankIds(): List<String> = essentialSampleBankIds

    /** The product id of the preloaded bank at [bankPath] (named by its folder), or null. */
    fun getSkuFromPreloadedBankPath(bankPath: String?): String? {
        val name = bankPath?.substringAfterLast('/')?.lowercase() ?: return null
        return essentialSampleBankIds.firstOrNull { it == "sampler_$name" }
    }
}
