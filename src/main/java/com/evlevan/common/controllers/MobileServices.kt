/*
 * Wraps Firebase Remote Config, Analytics and Crashlytics, OneSignal push, the Google Mobile Ads
 * SDK with the legacy consent SDK, and Play licensing. Each service sits in its own singleton
 * object. Ads holds shared mutable state that its functions read and write: the initialization
 * flag and its queued callbacks, the consent state and GAID that generateAdParam turns into
 * request extras, one slot each for app-open, interstitial and rewarded ads, and an isAdShowing
 * flag driven by full-screen callbacks. Callers are expected to initialize ads and check consent
 * before loading, and to load an ad before showing it; every dismissed or failed ad empties its
 * slot, so it must be loaded again. LicenseChecker keeps the checker it creates so later calls can
 * follow its licensing URL or release it.
 */
package com.evlevan.common.controllers

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus as GoogleConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ServerManagedPolicy
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.evlevan.common.ads.AdLoadListener
import com.evlevan.common.ads.ConsentStatus
import com.evlevan.common.ads.RewardedAdStatusListener
import com.evlevan.common.ads.consent.AdProviders
import com.evlevan.common.ads.consent.ConsentDialog
import com.evlevan.common.billing.Security
import com.evlevan.common.license.LicenseCheckerCallback
import com.evlevan.common.notification.OnNotificationOpenedListener
import com.onesignal.OneSignal
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Class used to group all communication with mobile-related services such as Ads, Crash, Push...
 */
@Suppress("unused")
object MobileServices {

    // Remote Config
    object RemoteConfig {

        /**
         * Returns a LiveData that holds null while the fetch is pending and then true or false
         * from the task result, so observers can tell "pending" from "failed". Using value instead
         * of postValue relies on the Task completion listener running on the main thread, which is
         * where listeners added without an executor run.
         */
        fun startFetchAndActivate(): LiveData<Boolean?> {
            val isFirstListenerActivated = MutableLiveData<Boolean?>()
            // Setting null explicitly gives the LiveData a value, so observers are called at once
            // with null instead of waiting for the first result.
            isFirstListenerActivated.value = null

            FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener { task -> isFirstListenerActivated.value = task.isSuccessful }

            return isFirstListenerActivated
        }

        /**
         * Sets a minimum fetch interval of 3600 seconds and loads in-app defaults from the given
         * XML resource, then starts a fetch whose result nobody observes. Until activation
         * succeeds, the getters below return the defaults.
         */
        fun initializeRemoteConfigService(defaultConfigRes: Int) {
            val remoteConfig = FirebaseRemoteConfig.getInstance()

            val remoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build()

            remoteConfig.apply {
                setConfigSettingsAsync(remoteConfigSettings)
                setDefaultsAsync(defaultConfigRes)
                // The three calls are asynchronous and issued in this order; within the one-hour
                // interval a later fetch is served from the cache instead of the server.
                fetchAndActivate()
            }
        }

        /**
         * These getters read the activated value and fall back to the resource defaults, then to
         * the library's static default for the type when the key exists in neither.
         */
        fun getBoolean(key: String): Boolean = FirebaseRemoteConfig.getInstance().getBoolean(key)

        fun getLong(key: String): Long = FirebaseRemoteConfig.getInstance().getLong(key)

        fun getString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)
    }

    // Analytics
    object Analytics {

        /**
         * Aliases for Firebase's standard parameter names, so callers can build event bundles
         * without importing Firebase themselves.
         */
        object StandardParams {
            // Event parameters :
            val itemID = FirebaseAnalytics.Param.ITEM_ID
            val itemName = FirebaseAnalytics.Param.ITEM_NAME
            val itemCategory = FirebaseAnalytics.Param.ITEM_CATEGORY
            val contentType = FirebaseAnalytics.Param.CONTENT_TYPE
            val index = FirebaseAnalytics.Param.INDEX
            val groupdId = FirebaseAnalytics.Param.GROUP_ID
            val method = FirebaseAnalytics.Param.METHOD
        }

        /**
         * Turns collection on explicitly; logEvent and setUserProperty later go through the same
         * per-process FirebaseAnalytics instance.
         */
        fun initializeAnalyticsService(context: Context) {
            FirebaseAnalytics.getInstance(context)
                .setAnalyticsCollectionEnabled(true)
        }

        fun logEvent(context: Context, key: String, optionalParams: Bundle? = null) {
            FirebaseAnalytics.getInstance(context).logEvent(key, optionalParams)
        }

        /**
         * The optional parameters are copied in after the screen name and class, so a caller
         * bundle that uses either key overrides them, because Bundle.putAll replaces existing
         * keys.
         */
        fun logScreenViewEvent(context: Context, screenLabel: String, screenClass: String, optionalParams: Bundle? = null) {
            Bundle().apply {
                putString(FirebaseAnalytics.Param.SCREEN_NAME, screenLabel)
                putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass)
                optionalParams?.let { putAll(it) }
            }.let { FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, it) }
        }

        /**
         * Passing null removes the user property rather than storing an empty value.
         */
        fun setUserProperty(context: Context, key: String, value: String?) {
            FirebaseAnalytics.getInstance(context).setUserProperty(key, value)
        }
    }

    // Crash
    object Crash {

        /**
         * Enables crash collection, then reads the advertising ID into Ads.GAID on a background
         * coroutine. A failure is recorded as a non-fatal exception instead of crashing.
         * Ads.initializeAdsService writes the same field, so whichever read finishes last decides
         * GAID.
         */
        fun initializeCrashService(applicationContext: Context) {
            FirebaseCrashlytics.getInstance()
                .setCrashlyticsCollectionEnabled(true)

            // have to be launched asynchronously because getting GAID shouldn't be on Main Thread
            CoroutineScope(Job() + Dispatchers.Default).launch {
                try {
                    Ads.GAID = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).id
                } catch (e: Exception) {
                    logException(e)
                }
            }
        }

        fun log(msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }

        /**
         * setString, setBool and setFloat attach key/value pairs to later crash reports; setting
         * the same key again overwrites it.
         */
        fun setString(key: String, value: String) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }

        fun setBool(key: String, value: Boolean) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }

        fun setFloat(key: String, value: Float) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value)
        }

        /**
         * Records the throwable as a non-fatal event; the app keeps running.
         */
        fun logException(throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
        }
    }

    // Push notification service
    object Push {

        /**
         * Sets the OneSignal app id before initializing with the context, then routes both
         * OneSignal notification taps and app broadcasts on a custom action to the same listener.
         * The receiver is registered on the Application context and is not unregistered here, so
         * it stays for the life of the process.
         */
        fun initializePushService(baseApplication: Application, appID: String, notificationListener: OnNotificationOpenedListener) {
            OneSignal.apply {
                setAppId(appID)
                initWithContext(baseApplication)
                // OneSignal taps pass the notification's additional data and launch URL.
                setNotificationOpenedHandler { result ->
                    notificationListener.onNotificationOpened(result.notification.additionalData, result.notification.launchURL)
                }
            }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // The broadcast path carries no extra data, only the intent's data URI as a
                    // string, which is null when the intent has no data.
                    notificationListener.onNotificationOpened(null, intent?.dataString)
                }
            }
            // Because the filter declares data schemes, an intent matches only if its action is
            // this one and it carries an http or https data URI; a broadcast without data is not
            // delivered.
            val filter = IntentFilter("Evlevan_FCM_Message").apply { addDataScheme("http"); addDataScheme("https") }
            // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from inside the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                baseApplication.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else baseApplication.registerReceiver(receiver, filter)
        }

        fun sendTag(key: String, value: String) = OneSignal.sendTag(key, value)
    }

    // Ads service
    data class RewardedAdWrapperCompat(val context: Context, val slotId: String)

    /**
     * All ad state lives in fields of this singleton and is shared by every caller in the process.
     */
    object Ads {

        /**
         * Becomes true only in the MobileAds initialization callback and never goes back to false.
         */
        var adsInitialized = false
        /**
         * A set, so registering the same lambda instance twice queues it only once.
         */
        private var onAdsInitializedCallbacks = mutableSetOf<((Boolean) -> Unit)>()
        /**
         * Runs the callback at once on the caller's thread if initialization has finished;
         * otherwise queues it for the initialization callback. Either way the callback only ever
         * receives true.
         */
        fun callWhenAdIsInitialized(onAdInitialized: (Boolean) -> Unit) {
            if (adsInitialized) onAdInitialized(true)
            else onAdsInitializedCallbacks.add(onAdInitialized)
        }

        /**
         * One flag for all three ad formats: set when any ad goes full screen and cleared on
         * dismissal or show failure. showAdIfAvailable refuses to show while it is true.
         */
        private var isAdShowing = false

        /**
         * Epoch milliseconds of the last app-open load. At 0 (never loaded) the time difference is
         * huge, so the age check fails.
         */
        private var lastAdLoadedTime: Long = 0L

        /**
         * Example: an ad loaded three hours ago gives 10,800,000 ms, which is below 3,600,000 × 4
         * = 14,400,000, so a 4-hour check passes; at five hours it fails.
         */
        private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
            val dateDifference: Long = (Date().time - lastAdLoadedTime)
            val numMilliSecondsPerHour: Long = 3600000
            return (dateDifference < numMilliSecondsPerHour * numHours)
        }

        /**
         * Set from the consent SDK after a successful update. Before that it stays false, so
         * generateAdParam then decides personalization from GAID alone.
         */
        var isInRGPDRestriction = false

        var currentConsentStatus = ConsentStatus.CONSENT_UNKNOWN

        /**
         * 0 means idle or last attempt failed, -1 means a request is in flight, and 1 means values
         * were fetched; 1 is never reset in this process.
         */
        var currentConsentFetchStatus = 0 //-1 running, 0 never called, 1 called and values retrieved
        /**
         * Callbacks waiting for the in-flight request; they are drained on success or failure.
         */
        val callbackConsentStatusArray: MutableList<((Boolean) -> Unit)> = arrayListOf()
        /**
         * Collapses concurrent consent checks into one request. The first caller starts it,
         * callers during the request are queued, and after success every call returns true
         * immediately. After a failure each queued callback gets false and the state returns to 0,
         * so the next call retries.
         */
        fun checkRGPDConsentStatus(activity: Activity, publisherId: String, onConsentUpdated: (Boolean) -> Unit) {
            if (currentConsentFetchStatus == 1) {
                onConsentUpdated(true)
                return
            }
            callbackConsentStatusArray.add(onConsentUpdated)
            // A request is already running; this caller just waits in the queue.
            if (currentConsentFetchStatus == -1) return
            currentConsentFetchStatus = -1
            val consentInformation = ConsentInformation.getInstance(activity)
            consentInformation.requestConsentInfoUpdate(arrayOf(publisherId), object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: GoogleConsentStatus) {
                    isInRGPDRestriction = consentInformation.isRequestLocationInEeaOrUnknown
                    // Any other SDK status, such as UNKNOWN, maps to CONSENT_UNKNOWN, which
                    // generateAdParam treats as non-personalized while the restriction applies.
                    currentConsentStatus = when (consentStatus) {
                        GoogleConsentStatus.PERSONALIZED -> ConsentStatus.CONSENT_PERSONALIZED
                        GoogleConsentStatus.NON_PERSONALIZED -> ConsentStatus.CONSENT_NON_PERSONALIZED
                        else -> ConsentStatus.CONSENT_UNKNOWN
                    }
                    // Set before notifying, so a callback that calls checkRGPDConsentStatus again
                    // returns at once instead of adding to the list being iterated.
                    currentConsentFetchStatus = 1
                    callbackConsentStatusArray.forEach { it(true) }
                    callbackConsentStatusArray.clear()
                }

                override fun onFailedToUpdateConsentInfo(reason: String?) {
                    currentConsentFetchStatus = 0
                    // Copy and clear before notifying, because the state is already 0: a callback
                    // that retries starts a new request and adds itself to the fresh list, not to
                    // the one being iterated.
                    val callbacks = callbackConsentStatusArray.toList()
                    callbackConsentStatusArray.clear()
                    callbacks.forEach { it(false) }
                }
            })
        }

        fun isMultiProcessAppForAds(application: Application): Boolean {
            return false
        }

        /**
         * Always attaches an AdMob extras bundle, adding npa=1 in some cases. Examples: GAID known
         * and outside the restriction gives no npa; GAID known, restricted and NON_PERSONALIZED
         * gives npa=1; GAID still null gives npa=1 whatever the consent.
         */
        fun generateAdParam(): AdRequest {
            val builder = AdRequest.Builder()
            Bundle().let { extrasBundle ->
                // non-personalized ads when no GAID or no personalized consent under RGPD
                if (GAID == null || (isInRGPDRestriction && currentConsentStatus != ConsentStatus.CONSENT_PERSONALIZED)) {
                    // "npa" = "1" is the AdMob network extra that requests non-personalized ads.
                    extrasBundle.putString("npa", "1")
                }
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extrasBundle)
            }
            return builder.build()
        }

        /**
         * Lists the consent SDK's ad providers in the custom dialog, skipping null entries. The
         * user's choice updates both the local status and the status stored by the consent SDK.
         */
        fun launchRGPDConsentDialog(activity: Activity, appIcon: Drawable, appName: String, privacyUrl: String) {
            val consentInformation = ConsentInformation.getInstance(activity)
            val adProviders = mutableListOf<AdProviders>().apply {
                consentInformation.adProviders.forEach {
                    if (it != null) add(AdProviders(it.id, it.name, it.privacyPolicyUrlString))
                }
            }
            // consent dialog builder itself.
            val consentDialogBuilder = ConsentDialog.Builder(activity, adProviders)
            consentDialogBuilder.withSelectionListeners { consentStatus: ConsentStatus ->
                currentConsentStatus = consentStatus
                // Anything other than personalized, including unknown, is stored in the consent
                // SDK as NON_PERSONALIZED.
                consentInformation.consentStatus =
                    if (consentStatus == ConsentStatus.CONSENT_PERSONALIZED) GoogleConsentStatus.PERSONALIZED
                    else GoogleConsentStatus.NON_PERSONALIZED
            }
            consentDialogBuilder.withNonPersonalisedAdsOption()
                .withPersonalisedAdsOption()
                .privacyUrl(privacyUrl)
                .appName(appName)
                .icon(appIcon)
            consentDialogBuilder.build().show()
        }

        /**
         * Null until a background lookup finishes, or when the lookup throws; requests built
         * meanwhile are non-personalized.
         */
        var GAID: String? = null

        /**
         * Reads the advertising ID off the main thread before starting SDK initialization, so
         * requests made after initialization can use it. The completion callback sets the flag and
         * drains the queued callbacks with true.
         */
        fun initializeAdsService(application: Application) {
            if (adsInitialized) return

            // have to be launched asynchronously because getting GAID shouldn't be on Main Thread
            CoroutineScope(Job() + Dispatchers.Default).launch {
                GAID = try {
                    AdvertisingIdClient.getAdvertisingIdInfo(application).id
                } catch (e: Exception) {
                    null
                }
                MobileAds.initialize(application) {
                    adsInitialized = true
                    onAdsInitializedCallbacks.forEach { it(true) }
                    // The set is replaced rather than cleared; callers arriving later see
                    // adsInitialized and are run directly.
                    onAdsInitializedCallbacks = mutableSetOf()
                }
            }
        }

        /**
         * The single app-open slot: replaced by each successful load and emptied on dismissal or
         * show failure.
         */
        private var currentAppOpenAd: AppOpenAd? = null

        /**
         * The callback for the show in progress; the shared full-screen callback calls it once and
         * then clears it.
         */
        private var onAppOpenAdShownCallback: ((Boolean) -> Unit)? = null

        /**
         * With no ad, reports false immediately. Otherwise it stores the callback, which later
         * gets true on dismissal or false on show failure. This path does not check the ad's age
         * or isAdShowing.
         */
        fun showCurrentAppOpenAd(activity: Activity, onAppOpenAdShownCallback: ((Boolean) -> Unit)?) {
            val ad = currentAppOpenAd
            if (ad == null) {
                onAppOpenAdShownCallback?.invoke(false)
                return
            }
            this.onAppOpenAdShownCallback = onAppOpenAdShownCallback
            ad.show(activity)
        }

        /**
         * Portrait configuration loads a portrait ad; any other value, including undefined, loads
         * landscape.
         */
        fun loadAppOpenAdFromActivity(activity: Activity, adSlotId: String, adLoadListener: AdLoadListener?) {
            val adOrientation = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
            } else AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
            loadAppOpenAdWithOrientation(activity.applicationContext, adSlotId, adOrientation, adLoadListener)
        }

        /**
         * Records the orientation before the load starts, so showOrLoad compares against the last
         * requested orientation even if this load fails. A failed load leaves any earlier ad in
         * the slot; a successful one replaces it and stamps the load time.
         */
        fun loadAppOpenAdWithOrientation(context: Context, adSlotId: String, orientation: Int, adLoadListener: AdLoadListener?) {
            lastOrientationLoadedForAd = orientation
            AppOpenAd.load(context, adSlotId, generateAdParam(), lastOrientationLoadedForAd, object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    currentAppOpenAd = appOpenAd
                    appOpenAd.fullScreenContentCallback = appOpenFullscreenContentCallback
                    lastAdLoadedTime = Date().time
                    adLoadListener?.onAdLoaded(appOpenAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    adLoadListener?.onAdFailedToLoad(loadAdError.code)
                }
            })
        }

        /**
         * Starts as landscape, so before any load only a landscape device matches it.
         */
        private var lastOrientationLoadedForAd = AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE

        /**
         * Shared by every app-open ad. Emptying the slot on dismissal or failure means each ad is
         * shown at most once.
         */
        private val appOpenFullscreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isAdShowing = true
            }

            override fun onAdDismissedFullScreenContent() {
                currentAppOpenAd = null
                isAdShowing = false
                onAppOpenAdShownCallback?.invoke(true)
                onAppOpenAdShownCallback = null
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                currentAppOpenAd = null
                isAdShowing = false
                onAppOpenAdShownCallback?.invoke(false)
                onAppOpenAdShownCallback = null
            }
        }

        /**
         * Shows only an ad that is present, under 4 hours old and loaded for the current
         * orientation. Otherwise it starts a fresh load without a listener and reports false
         * immediately, without waiting for that load. Example: a portrait ad is held but the
         * device is now landscape, so a landscape load starts and the callback gets false.
         */
        fun showOrLoadCurrentAppOpenAdFromActivity(activity: Activity, adSlotId: String, onAppOpenAdShownCallback: ((Boolean) -> Unit)?) {
            val adOrientation = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT
            } else AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
            if (isAppOpenAdAvailable() && adOrientation == lastOrientationLoadedForAd) showCurrentAppOpenAd(activity, onAppOpenAdShownCallback)
            else {
                loadAppOpenAdWithOrientation(activity.applicationContext, adSlotId, adOrientation, null)
                onAppOpenAdShownCallback?.invoke(false)
            }
        }

        /**
         * The single interstitial slot, used once per load.
         */
        private var currentInterstitialAd: InterstitialAd? = null

        /**
         * Clears the slot when the interstitial ends or fails; the caller receives no completion
         * signal from here.
         */
        private val interstitialFullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                isAdShowing = true
            }

            override fun onAdDismissedFullScreenContent() {
                currentInterstitialAd = null
                isAdShowing = false
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                currentInterstitialAd = null
                isAdShowing = false
            }
        }

        /**
         * A failed load also empties the slot, dropping an interstitial loaded earlier, unlike the
         * app-open path.
         */
        fun loadInterstitialAd(context: Context, adSlotId: String, adLoadListener: AdLoadListener) {
            InterstitialAd.load(context, adSlotId, generateAdParam(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    currentInterstitialAd = interstitialAd
                    interstitialAd.fullScreenContentCallback = interstitialFullScreenContentCallback
                    adLoadListener.onAdLoaded(interstitialAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    currentInterstitialAd = null
                    adLoadListener.onAdFailedToLoad(loadAdError.code)
                }
            })
        }

        /**
         * Does nothing when no interstitial is loaded, and the caller is not told.
         */
        fun showCurrentInterstitialAd(activity: Activity) {
            currentInterstitialAd?.show(activity)
        }

        /**
         * One rewarded slot for the whole process; a load through any wrapper replaces it.
         */
        private var internalRewardedAd: RewardedAd? = null

        /**
         * Returns the handle as Any, so callers pass it back opaquely; loadRewardedAd rejects any
         * other type.
         */
        fun createRewardedAd(context: Context, adSlotId: String): Any = RewardedAdWrapperCompat(context, adSlotId)

        fun loadRewardedAd(rewardedAdWrapper: Any?, rewardedAdLoadListener: AdLoadListener) {
            // A null or foreign handle fails synchronously with code -1 before any network
            // request.
            if (rewardedAdWrapper !is RewardedAdWrapperCompat) {
                rewardedAdLoadListener.onAdFailedToLoad(-1)
                return
            }
            val rewardAdLoadListenerWrapper = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    internalRewardedAd = rewardedAd
                    rewardedAdLoadListener.onAdLoaded(rewardedAd)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    internalRewardedAd = null
                    rewardedAdLoadListener.onAdFailedToLoad(loadAdError.code)
                }
            }
            RewardedAd.load(rewardedAdWrapper.context, rewardedAdWrapper.slotId, generateAdParam(), rewardAdLoadListenerWrapper)
        }

        /**
         * Fails with -1 when no rewarded ad is loaded. Otherwise it installs a per-show callback
         * that forwards open, close and failure to the listener, and empties the slot after close
         * or failure so the next show needs a new load.
         */
        fun showRewardedAd(activity: Activity, rewardedAdWrapper: Any?, rewardedAdStatusListener: RewardedAdStatusListener) {
            if (internalRewardedAd == null) {
                rewardedAdStatusListener.onRewardedAdFailedToShow(-1)
                return
            }
            internalRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    isAdShowing = true
                    rewardedAdStatusListener.onRewardedAdOpened()
                }

                override fun onAdDismissedFullScreenContent() {
                    internalRewardedAd = null
                    isAdShowing = false
                    rewardedAdStatusListener.onRewardedAdClosed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    internalRewardedAd = null
                    isAdShowing = false
                    rewardedAdStatusListener.onRewardedAdFailedToShow(adError.code)
                }
            }
            // The reward arrives separately from dismissal, so a user who closes early gets
            // onRewardedAdClosed without onRewardedAdComplete.
            val userRewardedListener = OnUserEarnedRewardListener { rewardedAdStatusListener.onRewardedAdComplete() }
            internalRewardedAd?.show(activity, userRewardedListener)
        }

        /**
         * True whenever a rewarded ad is held; unlike app-open ads, no age limit applies.
         */
        fun isRewardedAdLoaded(rewardedAdWrapper: Any?) = internalRewardedAd != null

        /**
         * Example: an ad loaded 3 hours ago is available; the same ad at 5 hours is not, although
         * isAppOpenAvailable still reports it.
         */
        fun isAppOpenAdAvailable() = currentAppOpenAd != null && wasLoadTimeLessThanNHoursAgo(4L)

        fun destroyAd(context: Context?, adToDestroy: Any?) {
        }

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
            // Lets outside code mark a full-screen ad as showing, which makes showAdIfAvailable
            // report false.
            this.isAdShowing = isAddShowing
        }

        /**
         * @return [isAdShowing] flag
         */
        fun isAppOpenAdShowing(): Boolean = isAdShowing

        /**
         * Sets the activity for the current appOpenAd and presents it.
         */
        fun showAdIfAvailable(
            activity: Activity, onShowAdCompleteListener: (success: Boolean) -> Unit
        ) {
            // Refuses while any full-screen ad is showing, but checks neither the ad's age nor its
            // orientation before showing.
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
         * Read-only access to the rewarded slot, for checks outside this object.
         */
        val rewardedAd: RewardedAd?
            get() {
                return internalRewardedAd
            }

        //region List of callbacks (when required)
        fun addOnAdsInitializedCallback(function: (Boolean) -> Unit) {
            // Only queues the callback, without checking adsInitialized; it runs only if
            // initialization completes after this call.
            onAdsInitializedCallbacks.add(function)
        }
        //endregion List of callbacks (when required)

        fun setOnAppOpenAdShownCallback(callback: ((success: Boolean) -> Unit)?) {
            // Overwrites any pending callback, so an earlier caller is never told the result.
            onAppOpenAdShownCallback = callback
        }
    }

    // LicenseChecker (for paid APK download from stores)
    object LicenseChecker {

        /**
         * Kept so handleNonAllowingAccessReason and destroyLicenseChecker can reach it; each
         * checkAppAccess replaces it.
         */
        var googleLicenseChecker: com.google.android.vending.licensing.LicenseChecker? = null

        fun checkAppAccess(context: Context, key: String, licenseCheckerCallback: LicenseCheckerCallback) {
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

            googleLicenseChecker = com.google.android.vending.licensing.LicenseChecker(
                context,
                ServerManagedPolicy(context, AESObfuscator(Security.getSomeSalt(), context.packageName, deviceId)),
                key
            )

            googleLicenseChecker?.checkAccess(object : com.google.android.vending.licensing.LicenseCheckerCallback {
                override fun allow(reason: Int) {
                    licenseCheckerCallback.onAllowingLicense()
                }

                override fun dontAllow(reason: Int) {
                    licenseCheckerCallback.onNonAllowingLicense(reason)
                }

                override fun applicationError(errorCode: Int) {
                    licenseCheckerCallback.onAppError(errorCode)
                }
            })
        }

        fun handleNonAllowingAccessReason(context: Context, reason: Int) {
            // RETRY marks a transient failure, so nothing is opened; for any other reason the
            // checker follows the URL from the last licensing response.
            if (reason != Policy.RETRY) {
                googleLicenseChecker?.followLastLicensingUrl(context)
            }
        }

        /**
         * Releases the checker's service connection and drops the reference, so later calls
         * through the field do nothing until checkAppAccess runs again.
         */
        fun destroyLicenseChecker() {
            googleLicenseChecker?.onDestroy()
            googleLicenseChecker = null
        }
    }
}
