package com.dorrelio.match3;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, with the backend stand-in serving the ad manager, and prints
 * what shows and what the app queued for the game. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AppTestSupport.serveBackend(activity, null);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            AppTestSupport.idle();
            Thread.sleep(20);
        }
        System.out.println("== views on the root layout");
        print(activity.getRootLayout(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            System.out.println("== dialog showing: " + dialog.isShowing() + " " + dialog.getClass().getName());
        System.out.println("== events queued for the game");
        for (String[] event : AppTestSupport.takeEvents(activity))
            System.out.println(event[0] + (event[1] != null ? " " + event[1] : ""));
        AppTestSupport.backend.stop();
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
