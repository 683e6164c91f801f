package com.dorrelio.admanager.provider;

/**
 * What the ad manager tells the app. Ad events carry the placement id; opened, closed and
 * failed-to-show also carry the id of the provider that served the ad.
 */
public interface EventListener {

    void onInterstitialReady(String sAdTag);

    void onInterstitialUnavailable(String sAdTag);

    void onInterstitialOpened(String sAdTag, String sProviderName);

    void onInterstitialClosed(String sAdTag, String sProviderName);

    void onInterstitialFailedToFill(String sAdTag, boolean bWasConnected);

    void onInterstitialFailedToShow(String sAdTag, String sProviderName);

    void onRewardedAdReady(String sAdTag);

    void onRewardedAdUnavailable(String sAdTag);

    void onRewardedAdOpened(String sAdTag, String sProviderName);

    void onRewardedAdClosed(String sAdTag, String sProviderName, boolean bShowSucceeded);

    void onRewardedAdFailedToFill(String sAdTag, boolean bWasConnected);

    void onRewardedAdFailedToShow(String sAdTag, String sProviderName);

    void onCrossPromoWallReady();

    void onCrossPromoWallUnavailable();

    void onCrossPromoWallOpened();

    void onCrossPromoWallClosed();

    void onCrossPromoWallFailedToShow();

    void onAppRatingAccepted();

    void onAppRatingDeclined();

    void onInitialize();

    void onMediationServerSuccess();

    void onMediationServerError(String sErrorMessage);

    void onCrossPromoServerSuccess();

    void onCrossPromoServerError(String sErrorMessage);
}
