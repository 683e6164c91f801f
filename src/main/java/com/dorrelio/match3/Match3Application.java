package com.dorrelio.match3;

import android.app.Application;

import com.dorrelio.admanager.provider.ProviderManager;

/**
 * The app's Application: hands its creation to the ad manager.
 */
public class Match3Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ProviderManager.getInstance().onApplicationCreate(this);
    }
}
