/*
 * Routes ad, rewarded-ad, reporting, cross-promo and consent requests from the host activity to a
 * set of providers that are registered by class name and configured from a downloaded mediation
 * sequence. Start-up runs in a fixed order: onCreate builds the GDPR consent setup and asks the
 * consent library whether a dialog is needed. The consent callbacks call initializeProviderManager
 * only while m_isCreated is false. That method registers providers, attaches listeners to the
 * sequence and cross-promo clients, and starts the workers. Providers are initialized when the
 * first sequence arrives. Each later show or report call reads m_sequence to build a weighted
 * random provider order, and results go to the optional EventListener.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.GDPRDefinitions;
import com.michaelflisar.gdprdialog.GDPRLocation;
import com.michaelflisar.gdprdialog.GDPRNetwork;
import com.michaelflisar.gdprdialog.GDPRSetup;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;
import com.dorrelio.admanager.attribution.AttributionManager;
import com.dorrelio.admanager.crosspromo.CrossPromoActivity;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.worker.WorkerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton. Its per-instance fields are only meaningful on the instance
 * returned by getInstance, which is also the instance the consent and initialization methods call
 * back into.
 */
public class ProviderManager {

    private static final String TAG = "ProviderManager";

    /**
     * Every registered provider, in registration order. Consent changes are pushed to this list,
     * and provider initialization is matched against it. It is static, so it is shared by any
     * instance in the process.
     */
    private final static ProviderList allProviders = new ProviderList();
    /**
     * Maps a provider's type string (such as "interstitial", "rewarded" or "reporting") to the
     * providers of that type. A provider whose getType returns null goes only into allProviders,
     * so getProviderById can never find it.
     */
    private final static Map<String,ProviderList> providersForType = new HashMap<>();

    /**
     * Source of the weighted random choices in orderProvidersFromMap. Each show or report call
     * draws a fresh order from it.
     */
    private final Random m_random = new Random();

    /**
     * May be null. Every notification in this class checks hasEventListener first.
     */
    private EventListener m_eventListener;

    /**
     * These are set only at the moment a provider is actually asked to show an ad, so they hold
     * the placement of the last ad shown, not the last one requested.
     */
    private String m_curInterstitialPlacementId;
    private String m_curRewardedPlacementId;

    /**
     * Built in onCreate and reused by both dialog paths. It is null until onCreate has run, which
     * showConsentDialog checks for.
     */
    private GDPRSetup m_gdprSetup;
    private boolean m_isGDPRSubject;
    private boolean m_userConsent;
    /**
     * Ensures initializeProviders runs only for the first sequence received. Later downloads
     * replace m_sequence but never re-run provider initialization.
     */
    private boolean m_providersInitialized;
    /**
     * Holds the last cross-promo availability announced to the listener, so onCrossPromoWallReady
     * and onCrossPromoWallUnavailable fire only when availability changes.
     */
    private boolean m_crossPromoWallReady;

    /**
     * One timestamp is shared by interstitial and rewarded requests. Zero means no request has
     * been accepted yet. A request within 1000 ms of the last accepted one of either kind is
     * refused.
     */
    private long m_lastAdTimeInMillis;

    /**
     * Expected layout: "ads" maps a type to an object that maps each placement id to an array of
     * weight groups, and each group maps a provider id to an integer weight. "enabled" maps a
     * provider id to a boolean.
     */
    private JSONObject m_sequence;
    private JSONObject m_crossPromoFeed;

    /**
     * Set at the very start of initializeProviderManager and never cleared in this class. Both
     * consent callbacks use it to decide between initializing and only forwarding consent.
     */
    private static boolean m_isCreated;

    private static ProviderManager m_singleton;

    /**
     * Creates the instance on the first call. No locking is applied.
     */
    public static ProviderManager getInstance(){
        if(m_singleton==null){
            m_singleton = new ProviderManager();
        }
        return m_singleton;
    }

    public boolean isCreated() {
        return m_isCreated;
    }

    /**
     * Reads the integer manifest meta-data "dg_ad_mediation". If the meta-data bundle or key is
     * missing, the value stays 0, because a null bundle throws and the exception is swallowed.
     * With 0, every class named here is tried. With any other value, only the five classes outside
     * the two if blocks are tried. The calls go through getInstance, so providers land in the
     * static lists either way.
     */
    private void registerCoreProviders(Activity activity) {
        int adMediation = 0;
        try {
            Context lAppContext = activity.getApplicationContext();
            ApplicationInfo appInfo = lAppContext.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            adMediation = bundle.getInt("dg_ad_mediation", 0);
        } catch (Exception e) {
        }

        // A class name that is missing from the build is skipped without any log, so this list can
        // name adapters that a given app does not include.
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider");
        if (adMediation == 0) {
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfillCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.admob.AdmobBackfill2CoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityBackfillCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.unity.UnityBackfill2CoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider");
        }
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider");
        if (adMediation == 0) {
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfillCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.facebook.FacebookBackfill2CoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider");
            getInstance().registerProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider");
        }
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.firebase.FirebaseAnalyticsCoreProvider");
        getInstance().registerProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider");
    }

    /**
     * Returns true only when the class can be loaded. Catching Throwable also covers linkage
     * errors raised while the class loads, not just a missing class. onCreate uses this to list
     * consent networks only for adapters that are present.
     */
    private boolean hasProviderClass(String className){
        boolean lHasProvider = false;
        try {
            Class lProviderClass = Class.forName(className);
            if(lProviderClass!=null){
                lHasProvider = true;
            }
        } catch (Throwable e) {
            lHasProvider = false;
        }
        return lHasProvider;
    }

    /**
     * Instantiates the class through its public no-argument constructor. The object is registered
     * only if it implements Provider. Any failure, including a constructor that throws, is
     * swallowed, so a faulty adapter is silently left out.
     */
    private void registerProviderClass(String className){
        try {
            Class lProviderClass = Class.forName(className);
            if(lProviderClass!=null){
                Object lProviderObject = lProviderClass.newInstance();
                if(lProviderObject!=null
                        && lProviderObject instanceof Provider){
                    registerProvider((Provider)lProviderObject);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * The order matters. The provider becomes a worker first, then joins allProviders and its type
     * list, and only then is registerSubProviders called, so the parent is already in both lists
     * while that runs. Registering the same object twice adds it twice to each list, and
     * getProviderById still returns the first match.
     */
    public void registerProvider(Provider provider){
        if(provider!=null) {
            WorkerManager.getInstance().registerWorker(provider);
            allProviders.add(provider);
            String providerType = provider.getType();
            if(providerType!=null){
                if(providersForType.containsKey(providerType)==false){
                    providersForType.put(providerType, new ProviderList());
                }
                providersForType.get(providerType).add(provider);
            }
            provider.registerSubProviders();
        }
    }

    public boolean hasEventListener(){
        return m_eventListener!=null;
    }

    public EventListener getEventListener(){
        return m_eventListener;
    }

    public void setEventListener(EventListener eventListener){
        m_eventListener = eventListener;
    }

    public String getCurInterstitialPlacementId(){
        return m_curInterstitialPlacementId;
    }

    public String getCurRewardedPlacementId(){
        return m_curRewardedPlacementId;
    }

    /**
     * The type bound requires an activity that implements the consent library's callback, because
     * checkIfNeedsToBeShown reports back through that activity. The storage buckets are set on
     * both clients before any worker starts. This method initializes no providers; that waits for
     * one of the consent methods below.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onCreate(final T activity, String serverHost) {
        SequenceClient.getInstance().setStorageBucket(serverHost);
        CrossPromoClient.getInstance().setStorageBucket(serverHost);

        GDPR.getInstance().init(activity);

        GDPRNetwork attProviderNetwork = AttributionManager.getInstance().getAttributionProviderNetwork(activity);

        // The network list decides what the consent dialog shows. Each adapter-backed network is
        // added only if its class loads. The four crash and analytics entries are always added, in
        // the fixed order written here.
        List<GDPRNetwork> gdprNetworks = new ArrayList<>();
        if(hasProviderClass("com.dorrelio.admanager.adapter.admob.AdmobCoreProvider")){
            gdprNetworks.add(GDPRDefinitions.ADMOB);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider")){
            gdprNetworks.add(GDPRDefinitions.ADCOLONY);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.applovin.AppLovinCoreProvider")){
            gdprNetworks.add(GDPRDefinitions.APPLOVIN);
        }
        // The attribution network is added either here or further down, depending on its reported
        // name. The two conditions are exact opposites, so it appears at most once. Only its
        // position in the dialog list changes.
        if(attProviderNetwork !=null
                && attProviderNetwork.getName().equals("AppsFlyer")){
            gdprNetworks.add(attProviderNetwork);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider")){
            gdprNetworks.add(GDPRDefinitions.CHARTBOOST);
        }
        gdprNetworks.add(GDPRDefinitions.CRASHLYTICS);
        gdprNetworks.add(GDPRDefinitions.FIREBASE_DATABASE);
        gdprNetworks.add(GDPRDefinitions.FIREBASE_CRASH);
        gdprNetworks.add(GDPRDefinitions.FIREBASE_ANALYTICS);
        if(hasProviderClass("com.dorrelio.admanager.adapter.flurry.FlurryCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.FLURRY);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.googleanalytics.GoogleAnalyticsCoreProvider")){
            gdprNetworks.add(GDPRDefinitions.GOOGLE_ANALYTICS);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.ironsource.IronSourceCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.IRONSOURCE);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.kidoz.KidozCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.KIDOZ);
        }
        if(attProviderNetwork !=null
                && attProviderNetwork.getName().equals("AppsFlyer")==false){
            gdprNetworks.add(attProviderNetwork);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.unity.UnityCoreProvider")){
            gdprNetworks.add(GDPRDefinitions.UNITY);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.vungle.VungleCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.VUNGLE);
        }
        if(hasProviderClass("com.dorrelio.admanager.adapter.youappi.YouAPPiCoreProvider")) {
            gdprNetworks.add(GDPRDefinitions.YOUAPPI);
        }
        // The flags are passed positionally to the library. They force the user to choose an
        // option, present the dialog as a bottom sheet, and turn on the location check that yields
        // the location used by the callbacks below.
        m_gdprSetup = new GDPRSetup(gdprNetworks.toArray(new GDPRNetwork[]{}));
        m_gdprSetup.withPrivacyPolicy("https://privacy.example/privacy-policy");
        m_gdprSetup.withBottomSheet(true);
        m_gdprSetup.withForceSelection(true);
        m_gdprSetup.withCheckRequestLocation(true, false, true);

        // The result arrives later through the activity's consent callbacks, so code that follows
        // onCreate cannot assume the providers exist yet.
        GDPR.getInstance().checkIfNeedsToBeShown(activity, m_gdprSetup);
    }

    /**
     * A null data object or a null location is treated like a location outside the EAA, and
     * consent is then assumed granted. An in-EAA or unknown location shows the dialog, and
     * initialization is left to onConsentInfoUpdate. If showing the dialog throws, the manager
     * starts with consent false and isGDPRSubject false, so providers that require consent are
     * skipped.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentNeedsToBeRequested(final T activity, GDPRPreperationData data) {
        Log.d(TAG, "onConsentNeedsToBeRequested");

        if(data!=null
                && data.getLocation()!=null
                && data.getLocation()!= GDPRLocation.NOT_IN_EAA) {
            Log.d(TAG, "In EAA or unknown, request consent");
            try{
                GDPR.getInstance().showDialog(activity, m_gdprSetup, data.getLocation());
            } catch(Throwable e){
                com.dorrelio.admanager.utils.Log.e(TAG, "error showing consent dialog: " + e.toString(), e);
                if(getInstance().isCreated()==false) {
                    Log.d(TAG, "initialize ProviderManager");
                    m_userConsent = false;
                    getInstance().initializeProviderManager(activity,
                            "adserver.example", false, m_userConsent);
                }
            }
        } else {
            Log.d(TAG, "Not in EAA, skip consent request");
            if(getInstance().isCreated()==false) {
                Log.d(TAG, "initialize ProviderManager");
                m_userConsent = true;
                getInstance().initializeProviderManager(activity,
                        "adserver.example", false, m_userConsent);
            }
        }
    }

    /**
     * Any non-null state whose location is not NOT_IN_EAA marks the user as a GDPR subject, and
     * that includes an unknown location. Only PERSONAL_CONSENT counts as consent, and a null state
     * yields false for both values. The first call initializes. Later calls only push consent to
     * providers, and providers skipped earlier for lack of consent are not initialized by this
     * class.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void onConsentInfoUpdate(final T activity, GDPRConsentState consentState, boolean isNewState) {
        boolean isGDPRSubject = consentState!=null && consentState.getLocation()!=GDPRLocation.NOT_IN_EAA;
        m_userConsent = consentState!=null
                && consentState.getConsent()== GDPRConsent.PERSONAL_CONSENT;
        com.dorrelio.admanager.utils.Log.d(TAG, "onConsentInfoUpdate, is GDPR subject: " + isGDPRSubject + ", has consent: " + m_userConsent);
        if(getInstance().isCreated()==false){
            com.dorrelio.admanager.utils.Log.d(TAG, "initialize ProviderManager");
            initializeProviderManager(activity, "adserver.example", isGDPRSubject, m_userConsent);
        } else {
            com.dorrelio.admanager.utils.Log.d(TAG, "forward consent to ProviderManager");
            setUserConsent(activity, m_userConsent);
        }
    }

    /**
     * Lets the user reopen the dialog with the location stored in the library's consent state. It
     * only works after onCreate has built m_gdprSetup and the library has a state. Otherwise it
     * logs an error and does nothing.
     */
    public <T extends AppCompatActivity & GDPR.IGDPRCallback> void showConsentDialog(final T activity) {
        try {
            if(m_gdprSetup!=null
                    && GDPR.getInstance()!=null
                    && GDPR.getInstance().getConsentState()!=null) {
                GDPR.getInstance().showDialog(activity, m_gdprSetup, GDPR.getInstance().getConsentState().getLocation());
            } else {
                com.dorrelio.admanager.utils.Log.e(TAG, "error showing consent dialog, GDPR not initialized");
            }
        } catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error showing consent dialog: " + e.toString(), e);
        }
    }

    /**
     * m_isCreated is set before anything else, so consent callbacks that arrive during this method
     * will not start a second initialization. The listener's onInitialize runs before any provider
     * is registered. Providers are registered before the client listeners are attached, so the
     * first sequence can find them. The workers are registered and started last.
     */
    public void initializeProviderManager(final Activity activity, final String serverHost, boolean isGDPRSubject, boolean userConsent) {

        m_isCreated = true;

        m_isGDPRSubject = isGDPRSubject;
        m_userConsent = userConsent;

        try {
            if(hasEventListener()){
                getEventListener().onInitialize();
            }
        } catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in onInitialize: " + e.toString(), e);
        }

        registerCoreProviders(activity);

        try {
            // Crash collection follows the consent known at this moment. setUserConsent does not
            // touch it later.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(m_userConsent);
        } catch (Throwable e) {
            com.dorrelio.admanager.utils.Log.e(TAG, "error in FirebaseCrash.setCrashCollectionEnabled: " + e.toString(), e);
        }

        SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener() {

            @Override
            public void onSequenceDownloaded(JSONObject sequence) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onSequenceDownloaded");

                // Every download replaces the stored sequence, so placement lookups always use the
                // newest one. Only the first download initializes providers.
                m_sequence = sequence;

                if (m_providersInitialized==false) {
                    m_providersInitialized = true;
                    initializeProviders(activity, sequence);
                }
            }

            @Override
            public void onSequenceServerSuccess() {
                com.dorrelio.admanager.utils.Log.d(TAG, "onSequenceServerSuccess");

                try {
                    if (hasEventListener()) {
                        getEventListener().onMediationServerSuccess();
                    }
                } catch (Throwable e) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onSequenceServerSuccess: " + e.toString(), e);
                }
            }


            @Override
            public void onSequenceServerError(String errorString) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onSequenceServerError: " + errorString);

                try {
                    if (hasEventListener()) {
                        getEventListener().onMediationServerError(errorString);
                    }
                } catch (Throwable e) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onSequenceServerError: " + e.toString(), e);
                }
            }
        });
        CrossPromoClient.getInstance().addListener(new CrossPromoClient.CrossPromoListener() {

            @Override
            public void onCrossPromoFeedDownloaded(JSONObject feedJson) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onCrossPromoFeedDownloaded");
                boolean isFeedAvailable = false;

                // The feed is stored even when it is empty or malformed. showCrossPromoWall only
                // checks that the object has at least one key, not that it holds apps.
                m_crossPromoFeed = feedJson;

                try {
                    // The feed counts as available only when "apps" is a non-empty array. If
                    // "apps" is not an array, getJSONArray throws, the exception is caught, and
                    // availability stays false.
                    boolean hasFeedApps = m_crossPromoFeed.has("apps");
                    if(hasFeedApps){
                        JSONArray feedApps = m_crossPromoFeed.getJSONArray("apps");
                        if(feedApps!=null && feedApps.length()>0) {
                            com.dorrelio.admanager.utils.Log.d(TAG, "cross-promo feed contains " + feedApps.length() + " apps");
                            isFeedAvailable = true;
                        }
                    }
                    if(isFeedAvailable
                            && m_crossPromoWallReady==false){
                        m_crossPromoWallReady = true;
                        if(hasEventListener()){
                            getEventListener().onCrossPromoWallReady();
                        }
                    }
                } catch (Throwable e) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onCrossPromoFeedDownloaded: " + e.toString(), e);
                }
                // This check sits outside the try block, so a feed that failed to parse still
                // withdraws a previously announced wall. Its listener call has no catch of its
                // own.
                if(isFeedAvailable==false
                        && m_crossPromoWallReady){
                    m_crossPromoWallReady = false;
                    if(hasEventListener()) {
                        getEventListener().onCrossPromoWallUnavailable();
                    }
                }
            }

            @Override
            public void onCrossPromoServerSuccess() {
                com.dorrelio.admanager.utils.Log.d(TAG, "onCrossPromoServerSuccess");

                try {
                    if (hasEventListener()) {
                        getEventListener().onCrossPromoServerSuccess();
                    }
                } catch (Throwable e) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onCrossPromoServerSuccess: " + e.toString(), e);
                }
            }


            @Override
            public void onCrossPromoServerError(String errorString) {
                com.dorrelio.admanager.utils.Log.d(TAG, "onCrossPromoServerError: " + errorString);

                try {
                    if (hasEventListener()) {
                        getEventListener().onCrossPromoServerError(errorString);
                    }
                } catch (Throwable e) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in onCrossPromoServerError: " + e.toString(), e);
                }
            }
        });

        // NetworkMonitor, the two download clients, notifications and attribution join the same
        // worker set as the providers, so the lifecycle methods below reach all of them.
        WorkerManager.getInstance().registerWorker(NetworkMonitor.getInstance());
        WorkerManager.getInstance().registerWorker(SequenceClient.getInstance());
        WorkerManager.getInstance().registerWorker(CrossPromoClient.getInstance());
        WorkerManager.getInstance().registerWorker(LocalNotificationManager.getInstance());
        WorkerManager.getInstance().registerWorker(AttributionManager.getInstance());

        // The workers start only after every registration above, including the providers added in
        // registerCoreProviders.
        WorkerManager.getInstance().onCreate(activity);
    }

    /**
     * Each lifecycle call is passed unchanged to WorkerManager, which holds every registered
     * provider, since registerProvider adds each one as a worker.
     */
    public void onDestroy(Activity activity) {
        WorkerManager.getInstance().onDestroy(activity);
    }

    public void onStart(Activity activity) {
        WorkerManager.getInstance().onStart(activity);
    }

    public void onStop(Activity activity) {
        WorkerManager.getInstance().onStop(activity);
    }

    public void onPause(Activity activity) {
        WorkerManager.getInstance().onPause(activity);
    }

    public void onResume(Activity activity) {
        WorkerManager.getInstance().onResume(activity);
    }

    /**
     * Returns WorkerManager's answer unchanged, so the caller should treat true as "back press
     * handled".
     */
    public boolean onBackPressed(Activity activity){
        return WorkerManager.getInstance().onBackPressed(activity);
    }

    /**
     * Calls a static onApplicationCreate(Application) method on each named class, in list order.
     * The first one that returns true stops the loop and makes this method return true. A missing
     * class or method, a non-static method, a non-boolean result, or a thrown exception is
     * skipped, and the next class is tried.
     */
    public boolean onApplicationCreate(Application application){
        // classes are looked up by name, so missing ones are skipped
        boolean isAsyncApplication = false;
        List<String> appClasses = new ArrayList<>();
        appClasses.add("com.dorrelio.admanager.attribution.AttributionManager");
        appClasses.add("com.dorrelio.admanager.adapter.facebook.FacebookApplication");
        for(String appClass : appClasses){
            try {
                Class<?> applicationClass = Class.forName(appClass);
                if (applicationClass != null) {
                    Method onCreate = applicationClass.getDeclaredMethod("onApplicationCreate", Application.class);
                    if((boolean)onCreate.invoke(null, application)){
                        isAsyncApplication = true;
                        break;
                    }
                }
            } catch (Throwable err) {
            }
        }
        return isAsyncApplication;
    }

    public boolean getIsGDPRSubject(){
        return m_isGDPRSubject;
    }

    public boolean getUserConsent(){
        return m_userConsent;
    }

    /**
     * Pushes consent to every registered provider, including those that were never initialized or
     * were skipped for lack of consent, and then to attribution.
     */
    private void setUserConsent(final Activity activity, boolean userConsent){
        m_userConsent = userConsent;

        for(Provider iProvider : allProviders.getProviders()){
            iProvider.setUserConsent(activity, userConsent);
        }
        AttributionManager.getInstance().setUserConsent(activity, userConsent);
    }

    /**
     * A refused request (within 1000 ms of the last accepted one) reports a failed fill and
     * changes no counters. For an accepted request while the app is unrated, a counter is
     * incremented. For example, a stored value of 9 becomes 10, which is not below 10, so the
     * counter resets to 0 and the rating dialog is shown instead of an ad. The dialog therefore
     * appears on every tenth accepted request.
     */
    public void showInterstitialAd(final Activity activity, final String placementId) {

        long lCurTimeInMillis = System.currentTimeMillis();

        // Example: a request accepted at 5000 ms blocks another at 5600 ms (a difference of 600).
        // A request at 6000 ms is accepted, because a difference of 1000 is not below 1000.
        // Refused requests do not move the timestamp.
        if(m_lastAdTimeInMillis!=0
                && ((lCurTimeInMillis-m_lastAdTimeInMillis) < 1000)) {
            com.dorrelio.admanager.utils.Log.d(TAG, "interstitial ad requested too quickly, ignore");

            if (hasEventListener()) {
                getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }

        } else {

            m_lastAdTimeInMillis = lCurTimeInMillis;

            boolean showAppRatingScreen = false;
            // Uses commit, which writes synchronously, so the counter is on disk before the dialog
            // or ad appears.
            final SharedPreferences prefs = activity.getSharedPreferences("admanager_prefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("app_rated", false) == false) {
                int numInterstitials = prefs.getInt("num_interstitials", 0);
                numInterstitials++;
                if (numInterstitials < 10) {
                    prefs.edit().putInt("num_interstitials", numInterstitials).commit();
                } else {
                    showAppRatingScreen = true;
                    prefs.edit().putInt("num_interstitials", 0).commit();
                }
            }

            if (showAppRatingScreen) {
                // The dialog is built inside runOnUiThread because Android dialogs must be created
                // and shown on the UI thread, and this method may be called from another thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Rate this game");
                        builder.setMessage("Give it five stars to help us build more great games for free!");
                        builder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                com.dorrelio.admanager.utils.Log.d(TAG, "rate app now");

                                // Marking the app as rated stops all future counting, because the
                                // counter is read only while "app_rated" is false.
                                prefs.edit().putInt("num_interstitials", 0).putBoolean("app_rated", true).commit();

                                if (hasEventListener()) {
                                    getEventListener().onAppRatingAccepted();
                                }

                                // After the rating is accepted, no interstitial is shown for this
                                // request and no fill failure is reported.
                                rateAppNow(activity);
                            }
                        });
                        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                com.dorrelio.admanager.utils.Log.d(TAG, "app rating declined");

                                try {
                                    if (hasEventListener()) {
                                        getEventListener().onAppRatingDeclined();
                                    }
                                } catch (Throwable e) {
                                    com.dorrelio.admanager.utils.Log.e(TAG, "error in showInterstitialAd: " + e.toString(), e);
                                }

                                // Declining shows the ad that was originally requested. The
                                // throttle was already passed when the request was accepted, so it
                                // is not checked again.
                                showInterstitialAdNow(activity, placementId);
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                com.dorrelio.admanager.utils.Log.d(TAG, "app rating declined");

                                try {
                                    if (hasEventListener()) {
                                        getEventListener().onAppRatingDeclined();
                                    }
                                } catch (Throwable e) {
                                    com.dorrelio.admanager.utils.Log.e(TAG, "error in showInterstitialAd: " + e.toString(), e);
                                }

                                showInterstitialAdNow(activity, placementId);
                            }
                        });
                        AlertDialog dlg = builder.create();
                        // Touching outside the dialog cannot dismiss it. The back button still
                        // cancels it, which goes through the cancel listener and also shows the
                        // ad.
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();
                    }
                });
            } else {
                showInterstitialAdNow(activity, placementId);
            }
        }
    }

    /**
     * Asks the providers in their weighted random order and shows the first one that has an
     * interstitial loaded. A placement missing from the sequence, or a sequence that has not
     * arrived yet, gives an empty order and therefore an immediate fill failure.
     */
    private void showInterstitialAdNow(Activity activity, String placementId){
        List<String> providers = orderProvidersFromMap(getProvidersMapforTypeAndPlacementId("interstitial", placementId));
        com.dorrelio.admanager.utils.Log.d(TAG, "showInterstitialAd for '" + placementId + "', providers: " + providers);

        boolean adAvailable = false;

        for(String id : providers){
            // An id from the sequence matches only a provider registered with type "interstitial"
            // and the same getId. An id with no such provider, or with the wrong interface, is
            // logged and skipped.
            Provider lProvider = getProviderById("interstitial", id);
            if(lProvider!=null
                    && lProvider instanceof InterstitialProvider){
                InterstitialProvider lInterstitialProvider = (InterstitialProvider)lProvider;
                if(lInterstitialProvider.isInterstitialLoaded()) {
                    adAvailable = true;
                    com.dorrelio.admanager.utils.Log.d(TAG, "show ad for: " + id);
                    // Recorded just before showInterstitial, so getCurInterstitialPlacementId
                    // already returns the new placement while the ad is being shown.
                    m_curInterstitialPlacementId = placementId;
                    lInterstitialProvider.showInterstitial(activity);
                    break;
                } else {
                    com.dorrelio.admanager.utils.Log.d(TAG, "no ad available for: " + id);
                }
            } else {
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }

        if(adAvailable==false){
            com.dorrelio.admanager.utils.Log.d(TAG, "failed to fill for showInterstitialAd");

            try {
                if (hasEventListener()) {
                    getEventListener().onInterstitialFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
                }
            } catch (Throwable e) {
                com.dorrelio.admanager.utils.Log.e(TAG, "error in showInterstitialAdNow: " + e.toString(), e);
            }
        }
    }

    /**
     * Chooses the store link from the "dorrelio.store" manifest meta-data. A case-insensitive
     * match on the one alternate store name selects that store's URI scheme. Anything else,
     * including missing meta-data, selects the market details URI. If no activity can handle the
     * intent, the error is logged and nothing else happens.
     */
    private void rateAppNow(Activity activity){
        try {
            String lPackageName = activity.getPackageName();

            String lRateUrl = null;

            // determine market type
            String lStoreName = null;
            try {
                ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                lStoreName = bundle.getString("dorrelio.store");
            } catch (Exception e) {
            }

            if(lStoreName!=null
                    && lStoreName.equalsIgnoreCase("amazon")){
                lRateUrl = "amzn://apps/android?p=" + lPackageName;
            } else {
                lRateUrl = "market://details?id=" + lPackageName;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(lRateUrl));

            activity.startActivity(intent);
        } catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in rateAppNow: " + e.toString(), e);
        }
    }

    /**
     * Uses the same throttle and shared timestamp as interstitials, so a rewarded request within
     * one second of an accepted interstitial request is refused too. There is no rating dialog on
     * this path. The provider search works like showInterstitialAdNow, but with type "rewarded".
     */
    public void showRewardedAd(Activity activity, String placementId) {

        long lCurTimeInMillis = System.currentTimeMillis();

        if(m_lastAdTimeInMillis!=0
                && ((lCurTimeInMillis-m_lastAdTimeInMillis) < 1000)){
            com.dorrelio.admanager.utils.Log.d(TAG, "rewarded ad requested too quickly, ignore");

            if(hasEventListener()) {
                getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
            }

        } else {

            m_lastAdTimeInMillis = lCurTimeInMillis;

            List<String> providers = orderProvidersFromMap(getProvidersMapforTypeAndPlacementId("rewarded", placementId));
            com.dorrelio.admanager.utils.Log.d(TAG, "showRewardedAd for '" + placementId + "', providers: " + providers);

            boolean adAvailable = false;

            for (String id : providers) {
                Provider lProvider = getProviderById("rewarded", id);
                if (lProvider != null
                        && lProvider instanceof RewardedAdProvider) {
                    RewardedAdProvider lRewardedAdProvider = (RewardedAdProvider) lProvider;
                    if (lRewardedAdProvider.isRewardedAdLoaded()) {
                        adAvailable = true;
                        com.dorrelio.admanager.utils.Log.d(TAG, "show ad for: " + id);
                        // Recorded just before showRewardedAd, so the placement id is available
                        // while the ad runs.
                        m_curRewardedPlacementId = placementId;
                        lRewardedAdProvider.showRewardedAd(activity);
                        break;
                    } else {
                        com.dorrelio.admanager.utils.Log.d(TAG, "no ad available for: " + id);
                    }
                } else {
                    com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
                }
            }

            if (adAvailable == false) {
                com.dorrelio.admanager.utils.Log.d(TAG, "failed to fill for showRewardedAd");

                try {
                    if (hasEventListener()) {
                        getEventListener().onRewardedAdFailedToFill(placementId, NetworkMonitor.getInstance().isNetworkConnected());
                    }
                } catch (Throwable e) {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error in showRewardedAd: " + e.toString(), e);
                }
            }
        }
    }

    /**
     * Unlike the show methods, this sends the event to every provider listed for the placement,
     * not only the first. The weighted order affects only the sequence of calls. Ids with a weight
     * of 0 or less are dropped when the groups are built, so they never receive events.
     */
    public void reportEvent(Activity activity, String placementId, String name){
        List<String> providers = orderProvidersFromMap(getProvidersMapforTypeAndPlacementId("reporting", placementId));
        for(String id : providers){
            Provider lProvider = getProviderById("reporting", id);
            if(lProvider!=null
                    && lProvider instanceof ReportingProvider){
                ReportingProvider lReportingProvider = (ReportingProvider)lProvider;
                lReportingProvider.reportEvent(name);
            } else {
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }
    }

    /**
     * Has the same fan-out as reportEvent, with a single key/value pair passed to each reporting
     * provider.
     */
    public void reportEventWithData(Activity activity, String placementId, String name, String extraKey, String extraValue){
        List<String> providers = orderProvidersFromMap(getProvidersMapforTypeAndPlacementId("reporting", placementId));
        for(String id : providers){
            Provider lProvider = getProviderById("reporting", id);
            if(lProvider!=null
                    && lProvider instanceof ReportingProvider){
                ReportingProvider lReportingProvider = (ReportingProvider)lProvider;
                lReportingProvider.reportEventWithData(name, extraKey, extraValue);
            } else {
                com.dorrelio.admanager.utils.Log.d(TAG, "no provider for: " + id);
            }
        }
    }

    /**
     * Has the same fan-out as reportEvent, but ids without a matching reporting provider are
     * skipped silently instead of being logged.
     */
    public void reportConversionEvent(Activity activity, String placementId, String name){
        List<String> providers = orderProvidersFromMap(getProvidersMapforTypeAndPlacementId("reporting", placementId));
        for(String id : providers){
            Provider lProvider = getProviderById("reporting", id);
            if(lProvider!=null
                    && lProvider instanceof ReportingProvider){
                ReportingProvider lReportingProvider = (ReportingProvider)lProvider;
                lReportingProvider.reportConversionEvent(name);
            }
        }
    }

    /**
     * The three attribution methods pass straight to AttributionManager. Unlike reporting, they do
     * not depend on the mediation sequence.
     */
    public void reportPurchaseForAttribution(Activity activity, String productId, String token, double purchasePrice){
        AttributionManager.getInstance().reportPurchaseForAttribution(activity, productId, token, purchasePrice);
    }

    public void reportEventForAttribution(Activity activity, String eventName){
        AttributionManager.getInstance().reportEventForAttribution(activity, eventName);
    }

    public void reportEventWithDataForAttribution(Activity activity, String eventName, int eventValue){
        AttributionManager.getInstance().reportEventWithDataForAttribution(activity, eventName, eventValue);
    }

    /**
     * Notification scheduling and cancelling go straight to LocalNotificationManager, which was
     * registered as a worker during initialization.
     */
    public void enableLocalNotification(Activity activity, String title, String message, int delay) {
        LocalNotificationManager.getInstance().enableLocalNotification(activity, title, message, delay);
    }

    public void disableLocalNotification(Activity activity) {
        LocalNotificationManager.getInstance().disableLocalNotification(activity);
    }

    public JSONObject getCrossPromoFeed(){
        return m_crossPromoFeed;
    }

    /**
     * Opens the wall only when a feed object with at least one key has been downloaded. Otherwise
     * it reports a failure to show. A display whose width equals its height counts as portrait.
     * onCrossPromoWallOpened fires before startActivity, so it is reported even if starting the
     * activity then throws.
     */
    public void showCrossPromoWall(final Activity activity){
        try {
            if (m_crossPromoFeed != null
                    && m_crossPromoFeed.length() != 0) {

                //determine orientation
                Display display = activity.getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                //orientation = 0 - landscape, orientation = 1 - portrait
                int orientation = (outMetrics.widthPixels > outMetrics.heightPixels) ? 0 : 1;

                Intent intent = new Intent(activity, CrossPromoActivity.class);
                intent.putExtra("orientation", orientation);
                // The ResultReceiver is created with a null handler, so onReceiveResult runs on
                // whichever thread the wall sends its result from. Any result code is treated as
                // the wall closing.
                intent.putExtra("listener", new ResultReceiver(null) {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        if (hasEventListener()) {
                            getEventListener().onCrossPromoWallClosed();
                        }
                    }
                });
                // The wall starts in a new task and is kept off the back stack once the user
                // leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                if (hasEventListener()) {
                    getEventListener().onCrossPromoWallOpened();
                }
                activity.startActivity(intent);
            } else {
                if(hasEventListener()) {
                    getEventListener().onCrossPromoWallFailedToShow();
                }
            }
        } catch (Throwable e) {
            com.dorrelio.admanager.utils.Log.e(TAG, "error in showCrossPromoWall: " + e.toString(), e);
        }
    }

    /**
     * Reloading only refreshes the data. A new sequence updates m_sequence but does not
     * re-initialize providers after the first one.
     */
    public void reloadMediationData(final Activity activity) {
        SequenceClient.getInstance().reload(activity);
    }

    public void reloadCrossPromoData(final Activity activity) {
        CrossPromoClient.getInstance().reload(activity);
    }

    /**
     * Returns the first provider of the type with this id, or null when none matches or no
     * provider of the type is registered.
     */
    private Provider getProviderById(String type, String id){
        ProviderList providersOfType = providersForType.get(type);
        if(providersOfType==null){
            return null;
        }
        for(Provider lProvider : providersOfType.getProviders()){
            if(lProvider.getId().equals(id)){
                return lProvider;
            }
        }
        return null;
    }

    /**
     * Builds the order in rounds. In each round, every non-empty group gives up one provider,
     * picked at random in proportion to its weight and then removed from that group. Example:
     * groups [{a:3,b:1},{c:2}]. In round one the first group's weights sum to 4 and nextInt(4) is
     * drawn: 0 to 2 picks a, because the running total of 3 exceeds the draw, and 3 picks b. c is
     * then taken from the second group, giving [a,c] and then b in round two.
     */
    private List<String> orderProvidersFromMap(List<Map<String,Integer>> providersMapList) {

        List<String> providersList = new ArrayList<>();

        boolean newElements = false;
        do {
            newElements = false;

            for(Map<String,Integer> providersMap : providersMapList) {

                // The maps are emptied as picks are made. They come fresh from
                // getProvidersMapforTypeAndPlacementId on every call, so the sequence itself is
                // unchanged.
                if (providersMap.isEmpty() == false) {
                    int sum = 0;
                    for (Map.Entry<String, Integer> e : providersMap.entrySet()) {
                        sum += e.getValue();
                    }

                    // A group is picked from only while its weights add up to more than zero. If
                    // very large weights wrap the int sum to zero or below, the group is left out
                    // of the order.
                    if (sum > 0) {
                        newElements = true;
                        // weighted random pick of the next provider
                        int value = m_random.nextInt(sum);
                        int currValue = 0;
                        for (Map.Entry<String, Integer> e : providersMap.entrySet()) {
                            currValue += e.getValue();
                            if (currValue > value) {
                                String key = e.getKey();
                                providersList.add(key);
                                // The loop breaks right after remove, so the entry iterator is
                                // never advanced after the map has changed. Each round removes one
                                // entry per active group, so the do-while ends once every group is
                                // empty.
                                providersMap.remove(key);
                                break;
                            }
                        }
                    }

                }
            }
        } while(newElements);

        return providersList;
    }

    /**
     * Returns one map per element of the placement's array, keeping the JSON key order in a
     * LinkedHashMap so that the cumulative weight bands follow it. For example,
     * "ads":{"rewarded":{"p1":[{"x":2,"y":0},{"z":1}]}} gives [{x=2},{z=1}], because y's weight is
     * not positive. A missing sequence, type or placement gives an empty list. A parse error
     * returns the groups built up to that point.
     */
    private List<Map<String,Integer>> getProvidersMapforTypeAndPlacementId(String type, String placementId) {

        List<Map<String,Integer>> providersMapList = new ArrayList<>();
        try {
            if(m_sequence!=null
                    && m_sequence.has("ads")){
                JSONObject lJsonAdsObject = m_sequence.getJSONObject("ads");
                if(lJsonAdsObject!=null
                        && lJsonAdsObject.has(type)){
                    JSONObject lJsonAdsTypeObject = lJsonAdsObject.getJSONObject(type);
                    if(lJsonAdsTypeObject!=null
                            && lJsonAdsTypeObject.has(placementId)){
                        // A placement value that is not an array throws here, and the method then
                        // returns the empty list built so far.
                        JSONArray lJsonPlacementIdsObject = (JSONArray)lJsonAdsTypeObject.get(placementId);
                        if(lJsonPlacementIdsObject!=null){
                            for(int i=0;i<lJsonPlacementIdsObject.length();i++) {
                                JSONObject lJsonPlacementObject = lJsonPlacementIdsObject.getJSONObject(i);
                                Map<String, Integer> providersMap = new LinkedHashMap<>();
                                Iterator<String> iter = lJsonPlacementObject.keys();
                                while (iter.hasNext()) {
                                    String p = iter.next();
                                    if (lJsonPlacementObject.has(p)) {
                                        int value = lJsonPlacementObject.getInt(p);
                                        if (value > 0) {
                                            providersMap.put(p, value);
                                        }
                                    }
                                }
                                providersMapList.add(providersMap);
                            }
                        }
                    }
                }
            }
        } catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in getProvidersMapforTypeAndPlacementId:" + e.toString(), e);
        }
        return providersMapList;
    }

    /**
     * Works in reverse: it collects every placement of the type where the provider id has a
     * positive weight in any group. Placement values that are not arrays are ignored. A missing
     * sequence or type gives an empty set. A parse error returns the placements found before it.
     */
    public Set<String> getPlacementsForTypeAndProviderId(String type, String providerId) {

        Set<String> placementIds = new HashSet<String>();
        try {
            if (m_sequence != null
                    && m_sequence.has("ads")) {
                JSONObject lJsonAdsObject = m_sequence.getJSONObject("ads");
                if (lJsonAdsObject != null
                        && lJsonAdsObject.has(type)) {
                    JSONObject lJsonAdsTypeObject = lJsonAdsObject.getJSONObject(type);

                    Iterator<String> iterPlacements = lJsonAdsTypeObject.keys();
                    while (iterPlacements.hasNext()) {
                        String placementId = iterPlacements.next();
                        if (lJsonAdsTypeObject.get(placementId) instanceof JSONArray) {
                            JSONArray lJsonPlacementObject = (JSONArray) lJsonAdsTypeObject.get(placementId);
                            if (lJsonPlacementObject != null) {
                                for (int i = 0; i < lJsonPlacementObject.length(); i++) {

                                    JSONObject lJsonProvidersObject = lJsonPlacementObject.getJSONObject(i);
                                    Iterator<String> iter = lJsonProvidersObject.keys();
                                    while (iter.hasNext()) {
                                        String id = iter.next();
                                        if (lJsonProvidersObject.has(id)) {
                                            int weight = lJsonProvidersObject.getInt(id);
                                            if (weight > 0) {
                                                if (providerId.equals(id)) {
                                                    if (placementIds.contains(placementId) == false) {
                                                        placementIds.add(placementId);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Throwable e){
            com.dorrelio.admanager.utils.Log.e(TAG, "error in getPlacementsForTypeAndProviderId:" + e.toString(), e);
        }
        return placementIds;
    }

    /**
     * Runs once, for the first downloaded sequence. It reads the bundled raw resource
     * "adsmanager", whose "keys" object maps provider ids to configuration objects. Each
     * registered provider whose id has such an entry, and is marked true under "enabled", gets
     * that configuration. This applies to every provider with that id, whatever its type. A
     * provider with no key entry is never initialized.
     */
    private void initializeProviders(Activity activity, JSONObject sequence) {
        try {
            if (sequence.has("enabled")) {
                String adsManagerJson = readStringFromRawResource(activity, "adsmanager");
                if(adsManagerJson!=null) {
                    JSONObject configJSON = new JSONObject(adsManagerJson);
                    JSONObject keysJSON = configJSON.getJSONObject("keys");

                    Iterator<String> iter = keysJSON.keys();

                    List<Provider> registeredProviders = allProviders.getProviders();
                    // getJSONObject throws if "enabled" is not an object. The outer catch then
                    // logs it, and no provider is initialized.
                    JSONObject enabledProvidersJSON = sequence.getJSONObject("enabled");

                    while (iter.hasNext()) {
                        String providerId = iter.next();
                        if (keysJSON.get(providerId) instanceof JSONObject) {
                            JSONObject providerJSON = (JSONObject) keysJSON.get(providerId);
                            Iterator<Provider> iterProviders = registeredProviders.iterator();
                            while (iterProviders.hasNext()) {
                                Provider provider = iterProviders.next();
                                if (provider.getId().equals(providerId)) {
                                    try {
                                        // The per-provider try block keeps a failing provider from
                                        // stopping the loop, so the remaining providers still
                                        // initialize.
                                        if (enabledProvidersJSON.has(providerId) && enabledProvidersJSON.getBoolean(providerId)) {
                                            // The consent check uses the consent held when the
                                            // first sequence arrives. Later consent changes reach
                                            // providers only through setUserConsent.
                                            if (provider.isConsentRequired()
                                                    && m_userConsent == false) {
                                                com.dorrelio.admanager.utils.Log.d(TAG, "provider "  + provider.getId() + "(" + provider.getType() + ") requires user consent, skipped");
                                            } else {
                                                provider.initialize(activity, providerJSON);
                                            }
                                        } else {
                                            com.dorrelio.admanager.utils.Log.d(TAG, "provider " + provider.getId() + "(" + provider.getType() + ") isn't enabled");
                                        }
                                    } catch (Throwable e2) {
                                        com.dorrelio.admanager.utils.Log.e(TAG, "error initializing provider " + providerId + ": " + e2.toString(), e2);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    com.dorrelio.admanager.utils.Log.e(TAG, "error reading provider keys");
                }
            } else {
                com.dorrelio.admanager.utils.Log.e(TAG, "the list of enabled networks is missing from the sequence");
            }
        } catch (Throwable e) {
            com.dorrelio.admanager.utils.Log.e(TAG, "error in initializeProviders:" + e.toString(), e);
        }
    }

    /**
     * Finds the resource by name at run time through getIdentifier, which returns 0 when nothing
     * matches. In that case, and on any read error, the method logs and returns null, which
     * initializeProviders treats as missing keys.
     */
    public static String readStringFromRawResource(Context context, String rawResourceId){
        String contents = null;

        try {
            int resId = context.getResources().getIdentifier(rawResourceId, "raw", context.getPackageName());
            if(resId!=0) {
                InputStream inputStream = context.getResources().openRawResource(resId);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int bytesRead;
                byte[] buffer = new byte[4096];

                // read returns -1 at the end of the stream, and it returns 0 only for a
                // zero-length buffer, so the loop stops at the end of the resource.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, bytesRead );
                }
                inputStream.close();

                // The collected bytes are decoded as UTF-8 in one step, so a multi-byte character
                // split across two 4096-byte chunks is still decoded correctly.
                contents = baos.toString("UTF-8");
            } else {
                com.dorrelio.admanager.utils.Log.e(TAG, "unable to read raw resource: " + rawResourceId);
            }
        } catch (Throwable e) {
            com.dorrelio.admanager.utils.Log.e(TAG, "error in readStringFromRawResource:" + e.toString(), e);
        }

        return contents;
    }
}
