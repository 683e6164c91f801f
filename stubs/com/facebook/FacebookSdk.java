// Stand-in for the Facebook SDK's FacebookSdk (Facebook's services are not rebuilt): keeps the
// application context and the app suffix it is given.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context m_applicationContext;
    private static String m_applicationSuffix;

    public static void sdkInitialize(Context context) {
        m_applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return m_applicationContext;
    }

    public static void setApplicationSuffix(String applicationSuffix) {
        m_applicationSuffix = applicationSuffix;
    }

    private FacebookSdk() {
    }
}
