// Stand-in for the Google Play Billing library (billing is a service that is not rebuilt): the
// client of the store, and the store itself. The store holds products and the purchases made, and
// is shared by every client as the store app is. It sells nothing on its own: a purchase flow
// answers USER_CANCELED unless a test's call queued the answer of the next flow, and its products
// and held purchases are only those a test's calls set. Answers reach listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, SkuDetails> m_products = new LinkedHashMap<String, SkuDetails>();
    private static final List<Purchase> m_purchases = new ArrayList<Purchase>();
    private static int m_nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
    private static Purchase m_nextFlowPurchase = null;
    private static int m_nextSkuQueryResponseCode = BillingResponseCode.OK;

    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_listener;
    private volatile boolean m_ready = false;

    /**
     * Test call: the store's products, replacing those it held.
     */
    public static synchronized void setProducts(SkuDetails... products) {
        m_products.clear();
        for (SkuDetails product : products) {
            m_products.put(product.getSku(), product);
        }
    }

    /**
     * Test call: the purchases the store holds, replacing those it held.
     */
    public static synchronized void setPurchases(Purchase... purchases) {
        m_purchases.clear();
        m_purchases.addAll(Arrays.asList(purchases));
    }

    /**
     * Test call: the purchases the store holds now.
     */
    public static synchronized List<Purchase> getPurchases() {
        return new ArrayList<Purchase>(m_purchases);
    }

    /**
     * Test call: the next purchase flow answers this code, with this purchase (or none), which an
     * OK answer adds to the held purchases.
     */
    public static synchronized void answerNextFlow(int responseCode, Purchase purchase) {
        m_nextFlowResponseCode = responseCode;
        m_nextFlowPurchase = purchase;
    }

    /**
     * Test call: the next product details query fails with this code.
     */
    public static synchronized void failNextSkuQuery(int responseCode) {
        m_nextSkuQueryResponseCode = responseCode;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        m_mainHandler.post(new Runnable() {
            public void run() {
                m_ready = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return m_ready;
    }

    public void endConnection() {
        m_ready = false;
    }

    /**
     * Answers with the details of the requested SKUs the store holds of the requested type.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int responseCode;
        final List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
        synchronized (BillingClient.class) {
            responseCode = m_nextSkuQueryResponseCode;
            m_nextSkuQueryResponseCode = BillingResponseCode.OK;
            for (String sku : params.getSkusList()) {
                SkuDetails product = m_products.get(sku);
                if (product != null && product.getType().equals(params.getSkuType())) {
                    skuDetailsList.add(product);
                }
            }
        }
        m_mainHandler.post(new Runnable() {
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(responseCode), responseCode == BillingResponseCode.OK ? skuDetailsList : null);
            }
        });
    }

    /**
     * Answers the flow through the PurchasesUpdatedListener with the queued answer, else unpaid.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final Purchase purchase;
        synchronized (BillingClient.class) {
            responseCode = m_nextFlowResponseCode;
            purchase = m_nextFlowPurchase;
            m_nextFlowResponseCode = BillingResponseCode.USER_CANCELED;
            m_nextFlowPurchase = null;
            if (responseCode == BillingResponseCode.OK && purchase != null) {
                m_purchases.add(purchase);
            }
        }
        m_mainHandler.post(new Runnable() {
            public void run() {
                m_listener.onPurchasesUpdated(new BillingResult(responseCode), purchase != null ? Collections.singletonList(purchase) : null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Lists the held purchases of products of this type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : m_purchases) {
                SkuDetails product = m_products.get(purchase.getSku());
                if (product != null && product.getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /**
     * Removes the held purchase with the token, so its product can be bought again.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final Purchase purchase = findPurchase(params.getPurchaseToken());
        synchronized (BillingClient.class) {
            m_purchases.remove(purchase);
        }
        m_mainHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
            }
        });
    }

    /**
     * Marks the held purchase with the token acknowledged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final Purchase purchase = findPurchase(params.getPurchaseToken());
        if (purchase != null) {
            purchase.m_acknowledged = true;
        }
        m_mainHandler.post(new Runnable() {
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }

    private static synchronized Purchase findPurchase(String purchaseToken) {
        for (Purchase purchase : m_purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
