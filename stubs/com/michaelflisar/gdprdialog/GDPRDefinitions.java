// Stand-in for the GDPR consent dialog library (com.michaelflisar.gdprdialog), which the registries
// here don't serve: the networks the app can list in its setup.
package com.michaelflisar.gdprdialog;

/**
 * Each network here carries only its name; in the library a network also carries its privacy
 * policy link, which the dialog can show.
 */
public class GDPRDefinitions {

    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
    public static final GDPRNetwork ADCOLONY = new GDPRNetwork("AdColony");
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static final GDPRNetwork CHARTBOOST = new GDPRNetwork("Chartboost");
    public static final GDPRNetwork CRASHLYTICS = new GDPRNetwork("Crashlytics");
    public static final GDPRNetwork FIREBASE_DATABASE = new GDPRNetwork("Firebase Realtime Database");
    public static final GDPRNetwork FIREBASE_CRASH = new GDPRNetwork("Firebase Crash Reporting");
    public static final GDPRNetwork FIREBASE_ANALYTICS = new GDPRNetwork("Firebase Analytics");
    public static final GDPRNetwork FLURRY = new GDPRNetwork("Flurry");
    public static final GDPRNetwork GOOGLE_ANALYTICS = new GDPRNetwork("Google Analytics");
    public static final GDPRNetwork IRONSOURCE = new GDPRNetwork("ironSource");
    public static final GDPRNetwork KIDOZ = new GDPRNetwork("Kidoz");
    public static final GDPRNetwork UNITY = new GDPRNetwork("Unity Ads");
    public static final GDPRNetwork VUNGLE = new GDPRNetwork("Vungle");
    public static final GDPRNetwork YOUAPPI = new GDPRNetwork("YouAppi");
}
