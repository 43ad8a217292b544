package com.evlevan.common.controllers

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evlevan.common.ads.AdLoadListener
import com.evlevan.common.ads.ConsentStatus
import com.evlevan.common.ads.RewardedAdStatusListener
import com.evlevan.common.ads.consent.ConsentSelectionDialogFragment
import com.evlevan.common.ads.consent.ConsentSelectionListener
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object MobileServices {

    object Crash {

        fun initializeCrashService(applicationContext: Context) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext)
                    val gaid = adIdInfo.id
                    if (gaid != null) {
                        FirebaseCrashlytics.getInstance().setUserId(gaid)
                    }
                } catch (exception: Exception) {
                    // no advertising id: crash reports stay without a user id
                }
            }
        }
    }

    object Ads {
        var adsInitialized = false
        var isInRGPDRestriction = false

        var currentConsentStatus = ConsentStatus.CONSENT_UNKNOWN

        // -1 until the first fetch ends, then 1 when fetched or 0 on failure
        var currentConsentFetchStatus: Int = -1
        var callbackConsentStatusArray = mutableListOf<((Boolean) -> Unit)>()

        var GAID: String? = null
        private var onAdsInitializedCallbacks = mutableListOf<((Boolean) -> Unit)>()

        // InterstitialAd can only be shown once after loading
        private var currentInterstitialAd: InterstitialAd? = null

        private var currentAppOpenAd: AppOpenAd? = null
        private var isAdShowing = false

        /**
         * Only for AdMob based Free ads;
         * Points to a fact If we have an ad of this type, and we can load an ad
         */
        fun interstitialAvailable(): Boolean = currentInterstitialAd != null

        /**
         * Return current interstitial ad when available
         */
        fun getInterstitialAd(): InterstitialAd? = currentInterstitialAd

        /**
         * Only for AdMob based [AppOpenAd] (Open Application Advertising)
         *
         * Points to a fact If we have an ad of this type, and we can load an ad
         */
        fun isAppOpenAvailable(): Boolean = currentAppOpenAd != null

        /**
         * Return current [AppOpenAd] (Open Application Advertising) when available
         */
        fun getAppOpenAd(): AppOpenAd? = currentAppOpenAd

        /**
         * Set [isAdShowing]
         */
        fun setAppOpenAdShowing(isAddShowing: Boolean) {
            this.isAdShowing = isAddShowing
        }

        /**
         * @return [isAdShowing] flag
         */
        fun isAppOpenAdShowing(): Boolean = isAdShowing

        /**
         * Initialize global ad service of application.
         */
        fun initializeAdsService(application: Application) {
            CoroutineScope(Dispatchers.IO).launch {
                // retrieve GAID
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                        application
                    )
                    if (adInfo != null && !adInfo.isLimitAdTrackingEnabled) {
                        GAID = adInfo.id
                    }
                } catch (exception: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }

                withContext(Dispatchers.Main) {
                    val requestConfiguration = RequestConfiguration.Builder()
                        .setTagForChildDirectedTreatment(
                            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                        )
                        .build()
                    MobileAds.setRequestConfiguration(requestConfiguration)

                    MobileAds.initialize(application) { _ ->
                        //inform that the ads are now initialized
                        adsInitialized = true
                        onAdsInitializedCallbacks.forEach { it(true) }
                        onAdsInitializedCallbacks.clear()
                    }
                }
            }
        }

        /**
         * Requests an update of the user's ad consent information and notifies the
         * consent status callbacks once it is known.
         */
        fun checkRGPDConsentStatus(activity: Activity, tags: Array<String>) {
            val consentInfo = ConsentInformation.getInstance(activity)

            consentInfo.requestConsentInfoUpdate(
                tags,
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(status: com.google.ads.consent.ConsentStatus?) {
                        // User's consent status successfully updated.
                        currentConsentFetchStatus = 1

                        isInRGPDRestriction = consentInfo.isRequestLocationInEeaOrUnknown
                        if (isInRGPDRestriction) {
                            currentConsentStatus = when (status) {
                                com.google.ads.consent.ConsentStatus.PERSONALIZED -> ConsentStatus.CONSENT_PERSONALIZED
                                com.google.ads.consent.ConsentStatus.NON_PERSONALIZED -> ConsentStatus.CONSENT_NON_PERSONALIZED
                                com.google.ads.consent.ConsentStatus.UNKNOWN -> ConsentStatus.CONSENT_UNKNOWN
                                null -> ConsentStatus.CONSENT_UNKNOWN
                            }
                        }

                        callbackConsentStatusArray.forEach { it(true) }
                        callbackConsentStatusArray.clear()
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String?) {
                        // User's consent status failed to update.
                        currentConsentFetchStatus = 0

                        callbackConsentStatusArray.forEach { it(false) }
                        callbackConsentStatusArray.clear()
                    }
                }
            )
        }

        /**
         * Shows the consent selection dialog; the user's choice sets the consent status
         * of [ConsentInformation].
         */
        fun launchRGPDConsentDialog(activity: FragmentActivity) {
            val consentInfo = ConsentInformation.getInstance(activity)

            val consentDialog = ConsentSelectionDialogFragment(object : ConsentSelectionListener {

                override fun onPaidServiceSelected() {
                    // Not supported yet
                }

                override fun onPersonalisedAdsSelected() {
                    consentInfo.consentStatus = com.google.ads.consent.ConsentStatus.PERSONALIZED
                    currentConsentStatus = ConsentStatus.CONSENT_PERSONALIZED
                }

                override fun onNonPersonalisedAdsSelected() {
                    consentInfo.consentStatus = com.google.ads.consent.ConsentStatus.NON_PERSONALIZED
                    currentConsentStatus = ConsentStatus.CONSENT_NON_PERSONALIZED
                }
            })
            consentDialog.show(activity.supportFragmentManager, null)
        }

        /**
         * Loads an appOpenAd.
         *
         * Call this method to load each new app open ad.
         *
         * @param context the context of the activity that the ad will be shown in.
         *
         * @param orientation the orientation of the app open ad.
         *
         * @param adLoadListener : nullable [AdLoadListener] callback
         */
        fun loadAppOpenAdWithOrientation(
            context: Context,
            appOpenAdUnitId: String,
            orientation: Int,
            adLoadListener: AdLoadListener?
        ) {
            val adRequestBuilder = AdRequest.Builder() // build your page-level ad targeting metadata

            AdUtility.maybeAddConsentType(
                context = context,
                consentStatus = currentConsentStatus,
                adRequestBuilder = adRequestBuilder
            )
            adRequestBuilder.addKeyword("gaming")
                .addKeyword("mp3")
                .addKeyword("dj")
                .addKeyword("sync")
                .addKeyword("audio mixing")
                .addKeyword("mix free music")
            val request = adRequestBuilder.build()

            AppOpenAd.load(
                context, appOpenAdUnitId, request, orientation,
                object : AppOpenAd.AppOpenAdLoadCallback() {

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)

                        adLoadListener?.onAdFailedToLoad(adError.code)
                    }

                    override fun onAdLoaded(ad: AppOpenAd) {
                        super.onAdLoaded(ad)

                        currentAppOpenAd = ad
                        currentAppOpenAd?.fullScreenContentCallback = appOpenFullscreenContentCallback

                        //save the time the latest ad was loaded
                        lastAdLoadedTime = Date().time

                        //tells caller it succeeded loading an ad
                        adLoadListener?.onAdLoaded(ad)
                    }
                }
            )
        }

        /**
         * Sets the activity for the current appOpenAd and presents it.
         */
        fun showAdIfAvailable(
            activity: Activity, onShowAdCompleteListener: (success: Boolean) -> Unit
        ) {
            val ad = getAppOpenAd()
            when {
                isAppOpenAdShowing() -> {
                    onShowAdCompleteListener(false)
                }
                ad != null -> {
                    // Sets the activity for the current appOpenAd and presents it.

                    setOnAppOpenAdShownCallback(onShowAdCompleteListener)
                    ad.show(activity)
                }
                else -> {
                    onShowAdCompleteListener(false)
                }
            }
        }

        /**
         * Asynchronously loads an [InterstitialAd].
         *
         * @param adConfig [AdConfig]
         * @param adLoadListener an instance of [AdLoadListener] used to notify if the ad was
         * loaded or if an error arose.
         */
        fun loadInterstitialAd(
            adConfig: AdConfig, adLoadListener: AdLoadListener
        ) {
            if (MMPreferences.getUserPrefBool(MMPreferences.HideAllPubs, false)) {
                adLoadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
                return
            }

            val adRequestBuilder = AdRequest.Builder()

            AdUtility.maybeAddConsentType(
                adConfig.app,
                currentConsentStatus,
                adRequestBuilder
            )

            InterstitialAd.load(
                adConfig.app,
                adConfig.adUnitId,
                adRequestBuilder.build(),
                object : InterstitialAdLoadCallback() {

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        super.onAdFailedToLoad(error)
                        adLoadListener.onAdFailedToLoad(error.code)
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        super.onAdLoaded(ad)
                        currentInterstitialAd = ad
                        currentInterstitialAd?.fullScreenContentCallback =
                            interstitialFullScreenContentCallback
                        adLoadListener.onAdLoaded(ad)
                    }
                }
            )
        }

        //region Video rewarded ads
        @Volatile
        private var internalRewardedAd: RewardedAd? = null

        val rewardedAd: RewardedAd?
            get() {
                return internalRewardedAd
            }

        /**
         * Asynchronously loads a [RewardedAd].
         *
         * @param adConfig [AdConfig]
         * @param rewardedAdLoadListener an instance of [AdLoadListener] used to notify if the ad was
         * loaded or if an error arose.
         */
        fun loadRewardedAd(
            adConfig: AdConfig,
            rewardedAdLoadListener: AdLoadListener
        ) {
            // Load a Rewarded video.
            val adRequestBuilder = AdRequest.Builder()
            AdUtility.maybeAddConsentType(
                adConfig.app,
                currentConsentStatus,
                adRequestBuilder
            )

            val rewardAdLoadListenerWrapper = object : RewardedAdLoadCallback() {

                override fun onAdLoaded(ad: RewardedAd) {
                    super.onAdLoaded(ad)
                    internalRewardedAd = ad

                    rewardedAdLoadListener.onAdLoaded(ad)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    rewardedAdLoadListener.onAdFailedToLoad(error.code)
                }
            }

            RewardedAd.load(
                adConfig.app,
                adConfig.adUnitId,
                adRequestBuilder.build(),
                rewardAdLoadListenerWrapper
            )

        }

        /**
         * Sets activity and triggers effective show of the rewarded ad
         *
         * @param activity an instance of [Activity] used to show the ad
         * @param rewardedAdStatusListener an instance of [RewardedAdStatusListener] used to
         * notify the success or failure of the video ad completion.
         */
        fun showRewardedAd(
            activity: Activity,
            rewardedAdStatusListener: RewardedAdStatusListener
        ) {

            val ad = rewardedAd
            if (ad != null) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {

                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        rewardedAdStatusListener.onRewardedAdClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        super.onAdFailedToShowFullScreenContent(error)
                        rewardedAdStatusListener.onRewardedAdFailedToShow(error.code)
                    }

                    override fun onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent()
                        // invalidate ad since it has been shown
                        internalRewardedAd = null
                    }
                }

                val userRewardedListener = OnUserEarnedRewardListener {
                    rewardedAdStatusListener.onRewardedAdComplete()
                }

                ad.show(
                    activity, userRewardedListener
                )
            } else {
                rewardedAdStatusListener.onNoRewardedVideoLoaded()
            }
        }
        //endregion Video rewarded ads

        private val interstitialFullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()

                // invalidate ad since it has been shown
                currentInterstitialAd = null
            }
        }

        private val appOpenFullscreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()

                isAdShowing = false

                onAppOpenAdShownCallback?.invoke(true)
                onAppOpenAdShownCallback = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                onAppOpenAdShownCallback?.invoke(false)
                onAppOpenAdShownCallback = null
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()

                isAdShowing = true
                // invalidate ad since it has been shown
                currentAppOpenAd = null
            }
        }

        //region List of callbacks (when required)
        fun addOnAdsInitializedCallback(function: (Boolean) -> Unit) {
            onAdsInitializedCallbacks.add(function)
        }
        //endregion List of callbacks (when required)

        //region App open ads
        private var onAppOpenAdShownCallback: ((success: Boolean) -> Unit)? = null

        fun setOnAppOpenAdShownCallback(callback: ((success: Boolean) -> Unit)?) {
            onAppOpenAdShownCallback = callback
        }

        private var lastAdLoadedTime: Long = 0
        //endregion App open ads

    }
}
