/*
 * Sells one-time products and a subscription through the Google Play Billing library and reports
 * each outcome to the game as named events queued on the host activity. The constructor reads a
 * public key from the app metadata, builds the billing client and starts an asynchronous
 * connection. The first product-info request starts a two-stage price lookup, in-app products
 * first and then the subscription, whose results are cached by SKU. Pending requests are answered
 * after each stage, and owned purchases are re-read when the lookup completes. Purchases are
 * checked against the RSA key, coin packs are consumed and other products are acknowledged. Most
 * shared state is read and written inside synchronized blocks on this object, because billing
 * callbacks, UI-thread runnables and game calls can arrive on different threads.
 */
package com.dorrelio.match3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorrelio.grumpy.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the billing client's purchase listener, so the result of every launched
 * billing flow arrives in onPurchasesUpdated.
 */
public class AndroidStoreGoogle extends AndroidStore implements PurchasesUpdatedListener {
    /**
     * Host activity, used to post work to the UI thread and to queue events for the game;
     * onDestroy sets it to null, which is why callers check it first.
     */
    private MainActivity m_activity = null;
    private static final String TAG = "Grumpy.Google";

    /**
     * Set to true once the setup callback has run, whether the connection succeeded or failed.
     */
    private volatile boolean m_iabInitialized = false;
    /**
     * True only after a setup callback that returned OK; together with a non-null client it is
     * what isEnabled reports.
     */
    private volatile boolean m_iabAvailable = false;
    /**
     * Set when the billing service drops and cleared on the next successful setup; onStart
     * reconnects only while it is set.
     */
    private volatile boolean m_iabDisconnected = false;

    private BillingClient m_billingClient = null;
    /**
     * Moves from IDLE to QUERYING_INAPPS to QUERYING_SUBS to COMPLETED, or to ERROR when a lookup
     * response is not OK; from ERROR, only a connectivity change restarts the lookup.
     */
    private volatile InventoryRefreshState m_iabInventoryRefreshState = InventoryRefreshState.IDLE;
    /**
     * Queued SKUs waiting for a product-info answer: index 0 holds in-app products and index 1
     * holds the vipclub subscription.
     */
    private List<String>[] m_productInfoRequestList = new ArrayList[2];
    /**
     * Filled only from lookup responses and keyed by the full SKU, so entries always carry the
     * package prefix.
     */
    private Map<String, SkuDetails> m_skuDetailsMap = new HashMap<String, SkuDetails>(); // map sku to product details

    /**
     * The constructor replaces this with the app's package name, but only when the metadata key is
     * present.
     */
    private static String m_skuBase = "com.testing";

    /**
     * Records the last connectivity state seen by updateConnectivityStatus; nothing else in this
     * class reads it.
     */
    private boolean m_isNetworkConnected;
    private ConnectivityActionReceiver m_networkStatusReceiver;

    /**
     * Written only for purchases completed in this session through onPurchasesUpdated; restored
     * purchases do not add entries.
     */
    private Map<String, String> m_lastPurchaseTokenMap = new HashMap<String, String>(); // map product name to purchase token of the last successful purchase

    /**
     * Stays null when the metadata holds no key; the client is then never built and
     * isSignatureValid rejects every purchase.
     */
    private String m_base64EncodedPublicKey = null;

    /**
     * Product names without the package prefix; vipclub is queried as a subscription and every
     * other name as an in-app product.
     */
    private static final String[] m_productName = {"removeads", "coinpack1", "coinpack2", "coinpack3", "coinpack4", "doublerewards", "vipclub"};

    /**
     * Stages of the product-info lookup run by beginInventoryQuery and m_onGotInventoryListener.
     */
    private enum InventoryRefreshState {
        IDLE,
        QUERYING_INAPPS,
        QUERYING_SUBS,
        COMPLETED,
        ERROR,
    }

    /**
     * The request lists are created before the key check, so they exist even when the early return
     * leaves billing switched off.
     */
    public AndroidStoreGoogle(MainActivity activity) {
        super(activity);

        m_activity = activity;

        m_productInfoRequestList[0] = new ArrayList<String>();
        m_productInfoRequestList[1] = new ArrayList<String>();

        // check if security keys are available
        String base64Key = null;
        try {
            // If the app has no metadata, the bundle is null and the NullPointerException is
            // caught here, which leaves base64Key null.
            Bundle bundle = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            base64Key = bundle.getString("dgkey2");
        }
        catch (Exception e) { }
        // Without a key the client stays null, so isEnabled and every purchase or request method
        // report billing as unavailable.
        if (base64Key == null) {
            return;
        }
        m_base64EncodedPublicKey = base64Key;

        // Every SKU is the package name, a dot and the product name, so "coinpack1" becomes
        // "<package>.coinpack1".
        m_skuBase = m_activity.getPackageName();
        Log.v(TAG, "Initialize purchases with package name: " + m_skuBase);

        try {
            // setListener(this) sends flow results to onPurchasesUpdated; startConnection returns
            // at once, and the result arrives later in m_billingClientStateListener.
            m_billingClient = BillingClient.newBuilder(m_activity).enablePendingPurchases().setListener(this).build();
            m_billingClient.startConnection(m_billingClientStateListener);
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error while initializing purchases: " + uncaughtException.toString(), uncaughtException);
        }
    }

    @Override
    public void onDestroy() {
        if (m_billingClient != null) {
            try {
                m_billingClient.endConnection();
            }
            catch (Throwable uncaughtException) {
                Log.e(TAG, "error disconnecting from Google in-app billing: " + uncaughtException.toString(), uncaughtException);
            }
            m_billingClient = null;
        }
        m_activity = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {
        // watch network changes so a failed inventory query can be retried
        if (m_activity != null) {
            m_networkStatusReceiver = new ConnectivityActionReceiver();
            try {
                m_activity.registerReceiver(m_networkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            catch (Throwable uncaughtException) {
                Log.e(TAG, "error registering receiver: " + uncaughtException.toString(), uncaughtException);
            }
        }

        synchronized(this) {
            // Requires a completed lookup, because before that point the lookup itself calls
            // queryPurchases when its last stage finishes.
            if (m_iabAvailable && m_billingClient != null && m_iabInitialized && m_iabInventoryRefreshState == InventoryRefreshState.COMPLETED) {
                if (m_billingClient.isReady()) {
                    queryPurchases();
                }
                else {
                    try {
                        // The client is restarted only after it reported a disconnect; otherwise a
                        // connection that is still being set up is left alone.
                        if (m_iabDisconnected) {
                            Log.v(TAG, "Reconnect to Google in-app billing");
                            m_billingClient.startConnection(m_billingClientStateListener);
                        }
                    }
                    catch (Throwable uncaughtException) {
                        Log.e(TAG, "error reconnecting to Google in-app billing: " + uncaughtException.toString(), uncaughtException);
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (m_networkStatusReceiver != null && m_activity != null) {
            try {
                m_activity.unregisterReceiver(m_networkStatusReceiver);
            }
            catch (Throwable uncaughtException) {
                Log.e(TAG, "error unregistering receiver: " + uncaughtException.toString(), uncaughtException);
            }
            m_networkStatusReceiver = null;
        }
    }

    @Override
    public boolean isInitialized() {
        return m_iabInitialized;
    }

    @Override
    public boolean isEnabled() {
        return (m_iabAvailable && m_billingClient != null);
    }

    @Override
    public boolean areSubscriptionsSupported() { return true; }

    @Override
    public Integer needProductInfoBeforePurchase() {
        return 0;
    }

    @Override
    public boolean requestStoreProductInfo(String product) {
        if (!m_iabAvailable || m_activity == null || m_billingClient == null) {
            Log.v(TAG, "purchasing is not available");
            return false;
        }

        synchronized (this) {
            try {
                String sku = m_skuBase + "." + product;
                int index;
                if (product.equals("vipclub")) {
                    index = 1;
                }
                else {
                    index = 0;
                }
                Log.d(TAG, "requestInAppPurchaseInfo: " + sku);
                m_productInfoRequestList[index].add(sku);

                // In this branch the answer is sent on the caller's thread while the lock is held,
                // whereas the lookup callback posts its answers to the UI thread.
                if (m_iabInventoryRefreshState == InventoryRefreshState.COMPLETED) {
                    executeProductInfoRequests(index);
                }
                else if (m_iabInventoryRefreshState == InventoryRefreshState.IDLE) {
                    // Only the IDLE state starts a lookup, so repeated requests during the first
                    // lookup do not start parallel queries.
                    beginInventoryQuery();
                }
            } catch (Throwable uncaughtException) {
                Log.e(TAG, "error in requestStoreProductInfo: " + uncaughtException.toString(), uncaughtException);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean purchaseStoreProduct(String product) {
        if (!m_iabAvailable || m_activity == null || m_billingClient == null) {
            Log.v(TAG, "purchasing is not available");
            return false;
        }

        synchronized(this) {
            String curSku;
            SkuDetails skuDetails;

            try {
                curSku = m_skuBase + "." + product;
                skuDetails = m_skuDetailsMap.get(curSku);
                if (skuDetails == null) {
                    Log.e(TAG, "cannot purchase, product not found: " + product);
                    return false;
                }

                // The flow runs later on the UI thread, after this method has already returned
                // true, so a failure there can only be reported as an iapPurchaseFailed event.
                m_activity.runOnUiThread(new Runnable() {
                    public void run () {
                        // start the purchase flow
                        Log.v(TAG, "begin purchase request for " + curSku);
                        try {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            m_billingClient.launchBillingFlow(m_activity, flowParams);
                        }
                        catch (Throwable uncaughtException) {
                            Log.e(TAG, "error launching purchase flow: " + uncaughtException.toString(), uncaughtException);
                            m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                        }
                    }
                });

            } catch (Throwable uncaughtException) {
                Log.e(TAG, "error in purchaseStoreProduct: " + uncaughtException.toString(), uncaughtException);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean subscribeToStoreProduct(String product) {
        if (!m_iabAvailable || m_activity == null || m_billingClient == null) {
            Log.v(TAG, "purchasing is not available");
            return false;
        }

        synchronized(this) {
            String curSku;
            SkuDetails skuDetails;

            try {
                curSku = m_skuBase + "." + product;
                skuDetails = m_skuDetailsMap.get(curSku);
                if (skuDetails == null) {
                    Log.e(TAG, "cannot subscribe, product not found: " + product);
                    return false;
                }

                m_activity.runOnUiThread(new Runnable() {
                    public void run () {
                        // start the subscription flow
                        Log.v(TAG, "begin subscription request for " + curSku);
                        try {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                            m_billingClient.launchBillingFlow(m_activity, flowParams);
                        }
                        catch (Throwable uncaughtException) {
                            Log.e(TAG, "error launching subscription flow: " + uncaughtException.toString(), uncaughtException);
                            m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                        }
                    }
                });

            } catch (Throwable uncaughtException) {
                Log.e(TAG, "error in subscribeToStoreProduct: " + uncaughtException.toString(), uncaughtException);
                return false;
            }
        }

        return true;
    }

    @Override
    public String getStoreProductPrice(String product) {
        try {
            synchronized (this) {
                String sku = m_skuBase + "." + product;
                SkuDetails skuDetails = m_skuDetailsMap.get(sku);
                if (skuDetails != null) {
                    return skuDetails.getPrice();
                }

                Log.d(TAG, "unknown sku: " + product);

                // A null product still reaches this point, because string concatenation turns it
                // into a SKU ending in "null" and the map lookup misses.
                if (product != null) {
                    if (product.equals("removeads")) return "$1.99";
                    if (product.equals("coinpack1")) return "$1.99";
                    if (product.equals("coinpack2")) return "$4.99";
                    if (product.equals("coinpack3")) return "$9.99";
                    if (product.equals("coinpack4")) return "$19.99";
                    if (product.equals("doublerewards")) return "$4.99";
                    if (product.equals("vipclub")) return "$3.99";
                }
            }
        } catch (Throwable uncaughtException) {
            Log.e(TAG, "error in getStoreProductPrice: " + uncaughtException.toString(), uncaughtException);
        }

        return "N/A";
    }

    @Override
    public String getStoreProductPriceCurrencyCode(String product) {
        try {
            synchronized (this) {
                String sku = m_skuBase + "." + product;
                SkuDetails skuDetails = m_skuDetailsMap.get(sku);
                if (skuDetails != null) {
                    return skuDetails.getPriceCurrencyCode();
                }
                return "USD";
            }
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in getStoreProductPriceCurrencyCode: " + uncaughtException.toString(), uncaughtException);
        }
        return "USD";
    }

    @Override
    public long getStoreProductPriceAmountMicros(String product) {
        try {
            synchronized (this) {
                String sku = m_skuBase + "." + product;
                SkuDetails skuDetails = m_skuDetailsMap.get(sku);
                if (skuDetails != null) {
                    return skuDetails.getPriceAmountMicros();
                }
                return 1990000;
            }
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in getStoreProductPriceAmountMicros: " + uncaughtException.toString(), uncaughtException);
        }
        return 1990000;
    }

    @Override
    public String getLastPurchaseToken(String product) {
        String purchaseToken = null;
        try {
            if (m_lastPurchaseTokenMap.containsKey(product)) {
                purchaseToken = m_lastPurchaseTokenMap.get(product);
            }
            else {
                Log.e(TAG, "purchase token not found for sku: " + product);
            }
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in getLastPurchaseToken: " + uncaughtException.toString(), uncaughtException);
        }
        return purchaseToken;
    }

    /**
     * Handles both the first connection and any reconnection that onStart starts; the first
     * successful setup does not begin a lookup, which waits for the first product-info request.
     */
    BillingClientStateListener m_billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int connectionResult = billingResult.getResponseCode();
            if (connectionResult == BillingClient.BillingResponseCode.OK) {
                Log.v(TAG, "Google in-app billing initialized successfully");
                m_iabAvailable = true;

                synchronized(AndroidStoreGoogle.this) {
                    // Only a reconnection can pass this check, because on the first connection the
                    // lookup has not yet completed.
                    if (m_iabAvailable && m_billingClient != null && m_iabInitialized && m_iabInventoryRefreshState == InventoryRefreshState.COMPLETED) {
                        if (m_iabDisconnected) {
                            m_iabDisconnected = false;

                            queryPurchases();
                        }
                    }
                }
            }
            else {
                // On any response code other than OK, billing is marked unavailable, and every
                // request and purchase method then returns false.
                Log.e(TAG, "Error initializing Google in-app billing: " + connectionResult);
                m_iabAvailable = false;
            }

            // Set after m_iabAvailable, so when isInitialized is true the availability flag
            // already holds its result for this setup.
            m_iabInitialized = true;
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.e(TAG, "Google in-app billing disconnected");
            // The client is not restarted here; onStart reconnects when the activity next starts.
            m_iabDisconnected = true;
        }
    };

    /**
     * The state is set before posting, so requests that arrive before the query is sent see a
     * lookup in progress and do not start another one.
     */
    void beginInventoryQuery() {
        try {
            m_iabInventoryRefreshState = InventoryRefreshState.QUERYING_INAPPS;
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        List<String> skuList = new ArrayList<String>();
                        // Builds the in-app SKU list from every product name except vipclub; the
                        // response goes to m_onGotInventoryListener, which then runs the
                        // subscription stage.
                        for (int i = 0; i < m_productName.length; i ++) {
                            if (!m_productName[i].equals("vipclub")) {
                                skuList.add(m_skuBase + "." + m_productName[i]);
                            }
                        }
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        m_billingClient.querySkuDetailsAsync(params.build(), m_onGotInventoryListener);

                        Log.v(TAG, "query inventory for inapps");
                    } catch (Throwable uncaughtException) {
                        Log.e(TAG, "error in beginInventoryQuery: " + uncaughtException.toString(), uncaughtException);
                    }
                }
            });
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in beginInventoryQuery: " + uncaughtException.toString(), uncaughtException);
        }
    }

    /**
     * Handles the responses of both lookup stages and uses the current state to tell which stage a
     * response belongs to. Any response other than OK sets ERROR and leaves the queued requests
     * unanswered until a connectivity change restarts the lookup.
     */
    SkuDetailsResponseListener m_onGotInventoryListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            synchronized(AndroidStoreGoogle.this) {
                int response = billingResult.getResponseCode();
                if (response != BillingClient.BillingResponseCode.OK) {
                    Log.v(TAG, "request for product inventory failed with status: " + response);
                    m_iabInventoryRefreshState = InventoryRefreshState.ERROR;
                } else {
                    try {
                        Log.v(TAG, "inventory items received");

                        // A null list is treated like an empty one: the stage still moves forward,
                        // and every queued SKU of that type is then reported as an error.
                        if (skuDetailsList != null) {
                            for (SkuDetails item : skuDetailsList) {
                                String sku = item.getSku();
                                Log.v(TAG, "received data for " + sku + ", price is " + item.getPrice() + ", currency code " + item.getPriceCurrencyCode() + ", micros " + item.getPriceAmountMicros());
                                // A later lookup overwrites the earlier entry for the same SKU, so
                                // prices from a restarted lookup replace older ones.
                                m_skuDetailsMap.put(sku, item);
                            }
                        }

                        Log.v(TAG, "inventory items processed");
                    } catch (Throwable uncaughtException) {
                        Log.e(TAG, "error processing inventory response: " + uncaughtException.toString(), uncaughtException);
                    }

                    // After the in-app stage, it answers the queued in-app requests and then
                    // queries vipclub as a subscription, using this same listener for the
                    // response.
                    if (m_iabInventoryRefreshState == InventoryRefreshState.QUERYING_INAPPS) {
                        m_iabInventoryRefreshState = InventoryRefreshState.QUERYING_SUBS;
                        if (m_activity != null) {
                            m_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    executeProductInfoRequests(0);

                                    List<String> skuList = new ArrayList<String>();
                                    for (int i = 0; i < m_productName.length; i ++) {
                                        if (m_productName[i].equals("vipclub")) {
                                            skuList.add(m_skuBase + "." + m_productName[i]);
                                        }
                                    }
                                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                                    m_billingClient.querySkuDetailsAsync(params.build(), m_onGotInventoryListener);

                                    Log.v(TAG, "query inventory for subscriptions");
                                }
                            });
                        }
                    }
                    else {
                        // After the subscription stage, it answers the queued subscription
                        // requests on the UI thread and reads owned purchases directly on this
                        // callback thread.
                        m_iabInventoryRefreshState = InventoryRefreshState.COMPLETED;
                        if (m_activity != null) {
                            m_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    executeProductInfoRequests(1);
                                }
                            });
                        }
                        queryPurchases();
                    }
                }
            }
        }
    };

    /**
     * Reports each queued SKU of one type as iapDataReceived with the prefix removed, or as
     * iapDataError with an empty argument, and then clears the list so each queued entry is
     * answered only once. For example, "<package>.coinpack1" is reported as "coinpack1", and a SKU
     * queued twice is reported twice.
     */
    void executeProductInfoRequests(int inventoryType) {
        synchronized(this) {
            String skuBase = m_skuBase + ".";
            for (String sku : m_productInfoRequestList[inventoryType]) {
                SkuDetails skuDetails = null;
                try {
                    skuDetails = m_skuDetailsMap.get(sku);
                }
                catch (Throwable uncaughtException) { }
                if (skuDetails != null) {
                    Log.v(TAG, "report information for product " + sku);
                    if (sku.startsWith(skuBase)) {
                        m_activity.enqueueUserEvent("iapDataReceived", sku.substring(skuBase.length()));
                    }
                }
                else {
                    Log.v(TAG, "missing information for product " + sku);
                    m_activity.enqueueUserEvent("iapDataError", "");
                }
            }

            m_productInfoRequestList[inventoryType].clear();
        }
    }

    void queryPurchases() {
        try {
            // In-app purchases are read first and subscriptions second; an exception in the first
            // call skips the second.
            onPurchasesQueried(m_billingClient.queryPurchases(BillingClient.SkuType.INAPP));
            onPurchasesQueried(m_billingClient.queryPurchases(BillingClient.SkuType.SUBS));
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in queryPurchases: " + uncaughtException.toString(), uncaughtException);
        }
    }

    /**
     * Restores owned purchases: each PURCHASED entry with a valid signature and the package prefix
     * is reported as iapPurchaseRestored, then it is consumed if it is a coin pack or acknowledged
     * if it has not been acknowledged yet. Pending purchases and purchases with a bad signature
     * are skipped without any event to the game.
     */
    void onPurchasesQueried(Purchase.PurchasesResult result) {
        try {
            synchronized(this) {
                if (result != null) {
                    int response = result.getBillingResult().getResponseCode();
                    if (response == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null) {
                            for (final Purchase purchase : purchases) {
                                String sSku = purchase.getSku();
                                int purchaseState = purchase.getPurchaseState();
                                Log.d(TAG, "received " + sSku + " with status " + purchaseState);
                                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                    if (!isSignatureValid(purchase)) {
                                        Log.e(TAG, "invalid purchase signature for " + sSku);
                                        continue;
                                    }
                                    Log.v(TAG, sSku + " is purchased");

                                    String skuBase = m_skuBase + ".";
                                    if (sSku.startsWith(skuBase)) {
                                        String sProduct = sSku.substring(skuBase.length());
                                        m_activity.enqueueUserEvent("iapPurchaseRestored", sProduct);

                                        // The "coinpack" prefix covers all four coin packs; once
                                        // consumed, a coin pack can be bought again.
                                        if (sProduct.startsWith("coinpack")) {
                                            Log.v(TAG, "consume: " + sSku);
                                            m_billingClient.consumeAsync(
                                                    ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                                    new ConsumeResponseListener() {
                                                        @Override
                                                        public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                                            Log.v(TAG, "consume completed with result: " + result.getResponseCode() + " for sku: " + sSku);
                                                        }
                                                    }
                                            );
                                        }

                                        else if (!purchase.isAcknowledged()) {
                                            Log.v(TAG, "acknowledge: " + sSku);
                                            m_billingClient.acknowledgePurchase(
                                                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                                    new AcknowledgePurchaseResponseListener() {
                                                        @Override
                                                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                                                            Log.v(TAG, "acknowledge completed with result: " + result.getResponseCode() + " for sku: " + sSku);
                                                        }
                                                    }
                                            );
                                        }
                                        else {
                                            Log.v(TAG, "already acknowledged: " + sSku);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Log.v(TAG, "purchases query failed with status: " + response);
                    }
                }
            }
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in onPurchasesQueried: " + uncaughtException.toString(), uncaughtException);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            synchronized (this) {
                int response = billingResult.getResponseCode();
                if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    Log.v(TAG, "purchases already owned");

                    if (m_activity != null) {
                        m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.v(TAG, "report purchase as already owned");
                                m_activity.enqueueUserEvent("iapAlreadyOwned", "");
                            }
                        });
                    }
                } else if (response != BillingClient.BillingResponseCode.OK) {
                    Log.v(TAG, "purchasing failed with status: " + response);

                    if (m_activity != null) {
                        m_activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Log.v(TAG, "report purchase failure");
                                m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                            }
                        });
                    }
                } else {
                    if (purchases != null) {
                        for (final Purchase purchase : purchases) {
                            String sSku = purchase.getSku();
                            int purchaseState = purchase.getPurchaseState();
                            Log.d(TAG, "received " + sSku + " with status " + purchaseState);
                            // Purchases in any other state, such as pending, produce no event
                            // here.
                            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                                if (!isSignatureValid(purchase)) {
                                    Log.e(TAG, "invalid purchase signature for " + sSku);
                                    // This failure event is queued directly on the callback
                                    // thread, unlike the failure events in the branches above,
                                    // which are posted to the UI thread.
                                    m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                                    continue;
                                }
                                Log.v(TAG, "purchase successful for " + sSku);

                                String skuBase = m_skuBase + ".";
                                if (sSku.startsWith(skuBase)) {
                                    String sProduct = sSku.substring(skuBase.length());

                                    try {
                                        String purchaseToken = purchase.getPurchaseToken();
                                        // The token is stored before the success event is queued,
                                        // so getLastPurchaseToken already returns it when the game
                                        // handles that event.
                                        m_lastPurchaseTokenMap.put(sProduct, purchaseToken);
                                    }
                                    catch (Throwable uncaughtException) {
                                        Log.e(TAG, "error getting purchase token: " + uncaughtException.toString(), uncaughtException);
                                    }

                                    m_activity.enqueueUserEvent("iapPurchaseSuccessful", sProduct);

                                    // Coin packs are consumed so they can be bought again; other
                                    // products are acknowledged unless they already are, after the
                                    // same success event.
                                    if (sProduct.startsWith("coinpack")) {
                                        Log.v(TAG, "consume: " + sSku);
                                        m_billingClient.consumeAsync(
                                                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                                new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                                                        Log.v(TAG, "consume completed with result: " + result.getResponseCode() + " for sku: " + sSku);
                                                    }
                                                }
                                        );
                                    } else if (!purchase.isAcknowledged()) {
                                        Log.v(TAG, "acknowledge: " + sSku);
                                        m_billingClient.acknowledgePurchase(
                                                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                                new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                                        Log.v(TAG, "acknowledge completed with result: " + result.getResponseCode() + " for sku: " + sSku);
                                                    }
                                                }
                                        );
                                    } else {
                                        Log.v(TAG, "already acknowledged: " + sSku);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable uncaughtException) {
            // Any exception while handling the purchases is reported to the game as a failed
            // purchase.
            Log.e(TAG, "error in onPurchasesUpdated: " + uncaughtException.toString(), uncaughtException);

            if (m_activity != null) {
                m_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Log.v(TAG, "report purchase failure");
                        m_activity.enqueueUserEvent("iapPurchaseFailed", "");
                    }
                });
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        return false;
    }

    /**
     * Builds an RSA key from the base64 X.509 data, then checks the base64 signature against the
     * UTF-8 bytes of the purchase's original JSON using SHA1withRSA. A missing key, a missing
     * signature or any exception during decoding or verifying gives false.
     */
    private boolean isSignatureValid(Purchase purchase) {
        if (m_base64EncodedPublicKey == null || purchase.getSignature() == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_base64EncodedPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error verifying purchase signature: " + uncaughtException.toString(), uncaughtException);
            return false;
        }
    }

    /**
     * Counts only a connected WiFi or mobile network as available. When such a network is present
     * while the lookup is in ERROR and the client is connected, the lookup restarts from the
     * in-app stage.
     */
    private void updateConnectivityStatus(Context context) {
        boolean connectivityAvailable = false;
        try {
            // check if the device is connected over mobile data or WiFi
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                connectivityAvailable = true;
            }
        }
        catch (Throwable uncaughtException) {
            Log.e(TAG, "error in updateConnectivityStatus: " + uncaughtException.toString(), uncaughtException);
        }

        if (connectivityAvailable) {
            if (!m_isNetworkConnected) {
                m_isNetworkConnected = true;
            }

            synchronized(this) {
                try {
                    // Restarting moves the state out of ERROR at once, so more broadcasts during
                    // the new lookup do not start another one.
                    if (m_iabAvailable && m_billingClient != null && m_iabInitialized && m_iabInventoryRefreshState == InventoryRefreshState.ERROR) {
                        if (m_billingClient.isReady()) {
                            Log.d(TAG, "refresh inventory");
                            beginInventoryQuery();
                        }
                    }
                }
                catch (Throwable uncaughtException) {
                    Log.e(TAG, "error in updateConnectivityStatus: " + uncaughtException.toString(), uncaughtException);
                }
            }
        }
        else {
            if (m_isNetworkConnected) {
                m_isNetworkConnected = false;
            }
        }
    }

    /**
     * Receives CONNECTIVITY_ACTION broadcasts only between onStart and onStop, where it is
     * registered and unregistered.
     */
    class ConnectivityActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateConnectivityStatus(context);
        }
    };
}
