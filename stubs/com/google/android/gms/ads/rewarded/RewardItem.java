// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// the reward a rewarded ad grants (the app reads nothing from it).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
