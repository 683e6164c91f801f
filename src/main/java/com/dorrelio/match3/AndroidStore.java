package com.dorrelio.match3;

import android.content.Intent;

/**
 * An app store back end as MainActivity uses it: follows the activity's lifecycle, tells whether
 * purchases work, and sells products by their names. Results of requests reach the game as queued
 * user events on the activity.
 */
public abstract class AndroidStore {

    public AndroidStore(MainActivity activity) {
    }

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();

    /**
     * Returns true when the activity result was the store's own.
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent intent);

    public abstract boolean isInitialized();

    public abstract boolean isEnabled();

    public abstract boolean areSubscriptionsSupported();

    public abstract Integer needProductInfoBeforePurchase();

    public abstract boolean requestStoreProductInfo(String product);

    public abstract boolean purchaseStoreProduct(String product);

    public abstract boolean subscribeToStoreProduct(String product);

    public abstract String getStoreProductPrice(String product);

    public abstract String getStoreProductPriceCurrencyCode(String product);

    public abstract long getStoreProductPriceAmountMicros(String product);

    public abstract String getLastPurchaseToken(String product);
}
