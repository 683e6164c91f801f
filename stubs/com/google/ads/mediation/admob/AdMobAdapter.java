// Stand-in for the Google Mobile Ads SDK (not served by the registries here; ads are not rebuilt):
// the AdMob adapter class, used only as the key of an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
