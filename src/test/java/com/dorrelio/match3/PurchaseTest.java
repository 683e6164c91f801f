/*
 * Drives MainActivity's purchase calls against a BillingClient whose products, held purchases and
 * next flow answers each test sets, and an AndroidStore that checks every purchase's signature
 * against a public key placed in the manifest metadata. An RSA key pair made once per class signs
 * purchases in signed(), and start installs its public key before launching the activity.
 * iapEvents reads the app's purchase events back as "name:data" strings. setUpStore resets the
 * products and held purchases before each test, and closeApp tears the activity down after it.
 */
package com.dorrelio.match3;

import static com.dorrelio.match3.AppTestSupport.events;
import static com.dorrelio.match3.AppTestSupport.idle;
import static com.dorrelio.match3.AppTestSupport.idleUntil;
import static com.dorrelio.match3.AppTestSupport.takeEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;
import com.dg.dorrelio.match3.prototype.BuildConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * In-app purchases: the store behind the manifest key check, with the test's own key and
 * the billing stand-in's store set by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The prefix for store product ids: the store knows APPLICATION_ID + ".coinpack1", while the
     * app's calls use "coinpack1".
     */
    private static final String SKU = BuildConfig.APPLICATION_ID + ".";
    /**
     * Generated once per class and shared by every test, both for the manifest key and for
     * signing.
     */
    private static KeyPair s_keys;

    /**
     * Kept so that closeApp and the restart test can drive the activity's lifecycle.
     */
    private ActivityController<MainActivity> m_controller;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        s_keys = generator.generateKeyPair();
    }

    @Before
    public void setUpStore() throws Exception {
        // Events are cleared first. Prices below are in micros: 1990000 is €1.99 and 4399000000 is
        // €4399.00, which is beyond int range.
        events.clear();
        // The store sells everything but "doublerewards".
        BillingClient.setProducts(product("removeads", "inapp", 1990000), product("coinpack1", "inapp", 5490000),
                product("coinpack2", "inapp", 10990000), product("coinpack3", "inapp", 21990000),
                product("coinpack4", "inapp", 4399000000L), product("vipclub", "subs", 4490000));
        // Called with no arguments, so no purchase is held at start.
        BillingClient.setPurchases();
    }

    @After
    public void closeApp() {
        // Null when a test failed before start, in which case there is nothing to tear down.
        if (m_controller != null)
            m_controller.pause().stop().destroy();
    }

    @Test
    public void withoutKeyNoPurchaseCallWorks() {
        start(false);
        assertFalse(MainActivity.areInAppPurchasesInitialized());
        assertFalse(MainActivity.hasInAppPurchases());
        assertFalse(MainActivity.requestInAppPurchaseInfo("removeads"));
        assertFalse(MainActivity.doInAppPurchase("removeads"));
        assertFalse(MainActivity.doInAppSubscription("vipclub"));
        // This answer differs from the store's €10.99, so without a key the price doesn't come
        // from the store.
        assertEquals("$4.99", MainActivity.getInAppPurchasePrice("coinpack2"));
    }

    @Test
    public void productInfoComesFromTheStore() throws Exception {
        MainActivity activity = start(true);
        assertTrue(MainActivity.areInAppPurchasesInitialized());
        assertTrue(MainActivity.hasInAppPurchases());
        // The same answer comes before the inventory arrives, even with the key installed.
        assertEquals("$4.99", MainActivity.getInAppPurchasePrice("coinpack2"));

        assertTrue(MainActivity.requestInAppPurchaseInfo("coinpack2"));
        // "doublerewards" isn't sold, yet the request still returns true. It ends in iapDataError
        // with empty data, and events arrive in request order.
        assertTrue(MainActivity.requestInAppPurchaseInfo("doublerewards"));
        assertTrue(MainActivity.requestInAppPurchaseInfo("vipclub"));
        idleUntil(() -> iapEvents(activity).size() == 3);
        assertEquals(Arrays.asList("iapDataReceived:coinpack2", "iapDataError:", "iapDataReceived:vipclub"), iapEvents(activity));
        // After the inventory arrives, the price is the store's string: 10990000 micros / 1e6 =
        // 10.99, giving "€10.99".
        assertEquals("€10.99", MainActivity.getInAppPurchasePrice("coinpack2"));

        // Once the inventory is in, a request is answered at once.
        assertTrue(MainActivity.requestInAppPurchaseInfo("removeads"));
        // iapEvents returns every purchase event queued so far, so index 3 is the fourth one,
        // which arrives without idling.
        assertEquals("iapDataReceived:removeads", iapEvents(activity).get(3));
    }

    @Test
    public void signedPurchasesAreGrantedThenConsumedOrAcknowledged() throws Exception {
        MainActivity activity = startWithInventory();

        // Queues the result that the next launched purchase flow returns.
        BillingClient.answerNextFlow(BillingResponseCode.OK, signed("coinpack1"));
        assertTrue(MainActivity.doInAppPurchase("coinpack1"));
        idle();
        assertEquals(Collections.singletonList("iapPurchaseSuccessful:coinpack1"), iapEvents(activity));
        // The consumable is no longer held once consumed, and the store keeps its token.
        assertTrue(BillingClient.getPurchases().isEmpty());
        assertEquals("token-coinpack1", store().getLastPurchaseToken("coinpack1"));
        MainActivity.logPurchase("coinpack1");
        List<Map.Entry<String, Map<String, Object>>> attributed = AppsFlyerLib.getInstance().getLoggedEvents();
        assertEquals("af_purchase", attributed.get(attributed.size() - 1).getKey());
        // 5490000 micros / 1e6 = 5.49 revenue, in the product's currency code EUR.
        assertEquals(5.49, attributed.get(attributed.size() - 1).getValue().get("af_revenue"));
        assertEquals("EUR", attributed.get(attributed.size() - 1).getValue().get("af_currency"));
        // A price above 2147 units, in micros, doesn't fit an int.
        BillingClient.answerNextFlow(BillingResponseCode.OK, signed("coinpack4"));
        assertTrue(MainActivity.doInAppPurchase("coinpack4"));
        idle();
        MainActivity.logPurchase("coinpack4");
        attributed = AppsFlyerLib.getInstance().getLoggedEvents();
        // 4399000000 micros / 1e6 = 4399.0, with no int wrap-around.
        assertEquals(4399.0, attributed.get(attributed.size() - 1).getValue().get("af_revenue"));

        BillingClient.answerNextFlow(BillingResponseCode.OK, signed("removeads"));
        assertTrue(MainActivity.doInAppPurchase("removeads"));
        BillingClient.answerNextFlow(BillingResponseCode.OK, signed("vipclub"));
        assertTrue(MainActivity.doInAppSubscription("vipclub"));
        idle();
        assertEquals(Arrays.asList("iapPurchaseSuccessful:coinpack1", "iapPurchaseSuccessful:coinpack4", "iapPurchaseSuccessful:removeads", "iapPurchaseSuccessful:vipclub"), iapEvents(activity));
        // Only removeads and vipclub remain held: they are acknowledged, not consumed.
        assertEquals(2, BillingClient.getPurchases().size());
        for (Purchase held : BillingClient.getPurchases())
            assertTrue(held.getSku(), held.isAcknowledged());
    }

    @Test
    public void unpaidUnsignedOrOwnedPurchasesAreNotGranted() throws Exception {
        MainActivity activity = startWithInventory();
        // Not in the store's inventory: nothing to buy.
        assertFalse(MainActivity.doInAppPurchase("doublerewards"));

        Purchase good = signed("removeads");
        // The token is changed after signing, so the signature no longer matches the JSON and the
        // purchase is refused.
        BillingClient.answerNextFlow(BillingResponseCode.OK, new Purchase(good.getOriginalJson().replace("token-", "forged-"), good.getSignature()));
        assertTrue(MainActivity.doInAppPurchase("removeads"));
        idle();
        // No answer queued: the store answers unpaid.
        assertTrue(MainActivity.doInAppPurchase("removeads"));
        idle();
        // An ITEM_ALREADY_OWNED answer gives iapAlreadyOwned instead of a failure.
        BillingClient.answerNextFlow(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertTrue(MainActivity.doInAppPurchase("removeads"));
        idle();
        assertEquals(Arrays.asList("iapPurchaseFailed:", "iapPurchaseFailed:", "iapAlreadyOwned:"), iapEvents(activity));
        // None of the three attempts stored a token for removeads.
        assertNull(store().getLastPurchaseToken("removeads"));
    }

    @Test
    public void ownedItemsAreRestoredOnceInventoryIsInAndOnEachStart() throws Exception {
        // Both purchases are already held before the app starts.
        BillingClient.setPurchases(signed("removeads"), signed("coinpack2"));
        MainActivity activity = start(true);
        // Nothing is restored at startup before the inventory has been queried.
        assertTrue(iapEvents(activity).isEmpty());

        MainActivity.requestInAppPurchaseInfo("removeads");
        idleUntil(() -> iapEvents(activity).size() == 3);
        assertEquals(Arrays.asList("iapDataReceived:removeads", "iapPurchaseRestored:removeads", "iapPurchaseRestored:coinpack2"), iapEvents(activity));
        // The coin pack was consumed, "removeads" acknowledged.
        assertEquals(Collections.singletonList(SKU + "removeads"), skus(BillingClient.getPurchases()));
        assertTrue(BillingClient.getPurchases().get(0).isAcknowledged());

        m_controller.pause().stop();
        events.clear();
        // After a stop and restart, only removeads is still held, so it is the only item restored
        // on the new start.
        m_controller.restart().resume();
        idle();
        assertEquals(Collections.singletonList("iapPurchaseRestored:removeads"), iapEvents(activity));
    }

    @Test
    public void failedInventoryQueryIsRetriedWhenConnectivityReturns() throws Exception {
        // The first SKU query fails with SERVICE_UNAVAILABLE, so the request below cannot be
        // answered at once.
        BillingClient.failNextSkuQuery(BillingResponseCode.SERVICE_UNAVAILABLE);
        MainActivity activity = start(true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared, so a connectivity broadcast while offline triggers no
        // retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertTrue(MainActivity.requestInAppPurchaseInfo("removeads"));
        idle();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(iapEvents(activity).isEmpty());

        // With a connected Wi-Fi network, the next connectivity broadcast retries the query and
        // the pending request is answered.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> !iapEvents(activity).isEmpty());
        assertEquals(Collections.singletonList("iapDataReceived:removeads"), iapEvents(activity));
    }

    /** Starts the app, with the test's public key as "dgkey2" when withKey. */
    private MainActivity start(boolean withKey) {
        if (withKey) {
            // getEncoded gives the RSA public key in X.509 form, stored in Base64 in the package's
            // metadata before the activity reads it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID)
                    .applicationInfo.metaData.putString("dgkey2", Base64.getEncoder().encodeToString(s_keys.getPublic().getEncoded()));
        }
        m_controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling lets startup work finish, including billing setup, before the activity is
        // returned.
        idle();
        return m_controller.get();
    }

    private MainActivity startWithInventory() throws Exception {
        MainActivity activity = start(true);
        // Requesting vipclub loads the inventory. Events are then cleared so each test sees only
        // its own.
        MainActivity.requestInAppPurchaseInfo("vipclub");
        idleUntil(() -> iapEvents(activity).contains("iapDataReceived:vipclub"));
        events.clear();
        return activity;
    }

    /** The purchase events queued so far, as "name:data". */
    private static List<String> iapEvents(MainActivity activity) {
        List<String> iap = new ArrayList<>();
        // Keeps only events whose name starts with "iap", so ad and other app events are ignored.
        for (String[] event : takeEvents(activity))
            if (event[0].startsWith("iap"))
                iap.add(event[0] + ":" + event[1]);
        return iap;
    }

    private static List<String> skus(List<Purchase> purchases) {
        List<String> skus = new ArrayList<>();
        for (Purchase purchase : purchases)
            skus.add(purchase.getSku());
        return skus;
    }

    private static AndroidStore store() throws Exception {
        // m_store is a static field, hence field.get(null). It is read by reflection to check
        // saved tokens.
        Field field = MainActivity.class.getDeclaredField("m_store");
        field.setAccessible(true);
        return (AndroidStore) field.get(null);
    }

    private static SkuDetails product(String name, String type, long micros) throws Exception {
        // The price string is formatted from micros with Locale.US, so the decimal separator is a
        // dot: 5490000 gives "€5.49".
        return new SkuDetails(new JSONObject().put("productId", SKU + name).put("type", type)
                .put("price", String.format(Locale.US, "€%.2f", micros / 1e6)).put("price_currency_code", "EUR")
                .put("price_amount_micros", micros).toString());
    }

    /** A purchase of the product, signed with the test's private key as the store signs it. */
    private static Purchase signed(String name) throws Exception {
        // Builds a purchased, unacknowledged purchase with token "token-" plus the name. Its exact
        // JSON string is what gets signed.
        String json = new JSONObject().put("productId", SKU + name).put("purchaseState", Purchase.PurchaseState.PURCHASED)
                .put("purchaseToken", "token-" + name).put("acknowledged", false).toString();
        // Signs the UTF-8 bytes of that JSON with SHA1withRSA and stores the signature in Base64,
        // so any later edit to the JSON breaks verification.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(s_keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
    }
}
