// Stand-in for the Facebook SDK's AppEventsLogger (Facebook's services are not rebuilt): keeps the
// application it is activated for.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private static Application m_application;

    public static void activateApp(Application application) {
        m_application = application;
    }
}
