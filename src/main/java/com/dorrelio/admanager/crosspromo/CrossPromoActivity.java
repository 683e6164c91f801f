/*
 * Builds its whole screen in code: a scrolling column of buttons made from ProviderManager's
 * cross-promo feed sits above a Close button that stays at the bottom. The wall can end through
 * finish() or through a system finish seen in onDestroy, and both lead to sendResult, whose flag
 * lets the listener hear only once.
 */
package com.dorrelio.admanager.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cross-promo wall: one button for each app of the cross-promo feed, which opens the app's
 * store page, and a Close button. The "orientation" extra is 0 for landscape, 1 for portrait.
 * When the wall goes away it sends one result to the "listener" ResultReceiver.
 */
public class CrossPromoActivity extends Activity {

    private static final String TAG = "CrossPromoActivity";

    /**
     * Set by the first sendResult; without it, finish() followed by onDestroy would report twice.
     */
    private boolean m_resultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any value other than 0 gives portrait, including a missing extra through the default 1.
        // The sensor variants still let the device turn between the two landscape sides or the two
        // portrait sides.
        setRequestedOrientation(getIntent().getIntExtra("orientation", 1) == 0
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        LinearLayout appsLayout = new LinearLayout(this);
        appsLayout.setOrientation(LinearLayout.VERTICAL);
        // Any failure here, such as a null feed or an entry without "package" or "name", is logged
        // and ends the loop. Buttons added before it stay, so the wall may show some apps or none,
        // but always shows Close.
        try {
            JSONArray apps = ProviderManager.getInstance().getCrossPromoFeed().getJSONArray("apps");
            for (int i = 0; i < apps.length(); i++) {
                JSONObject app = apps.getJSONObject(i);
                // Final so each click listener keeps its own entry's package.
                final String packageName = app.getString("package");
                Button appButton = new Button(this);
                appButton.setText(app.getString("name"));
                appButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openStorePage(packageName);
                    }
                });
                appsLayout.addView(appButton);
            }
        } catch (Throwable e) {
            Log.e(TAG, "error reading the cross-promo feed: " + e.toString(), e);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(appsLayout);

        Button closeButton = new Button(this);
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the scroll view all the space left after Close, so a long
        // list scrolls instead of pushing Close off the screen.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        rootLayout.addView(closeButton);
        setContentView(rootLayout);
    }

    private void openStorePage(String packageName) {
        try {
            // If no app can handle the market scheme, startActivity throws; the error is logged
            // and the wall stays open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Throwable e) {
            Log.e(TAG, "error opening the store page: " + e.toString(), e);
        }
    }

    /** Close and the back key both finish the wall. */
    @Override
    public void finish() {
        sendResult();
        super.finish();
    }

    /** The system finishes the wall without finish() when the user leaves it (no history). */
    @Override
    protected void onDestroy() {
        // Only a real finish counts; a destroy for a configuration change leaves isFinishing false
        // and sends nothing.
        if (isFinishing()) {
            sendResult();
        }
        super.onDestroy();
    }

    private void sendResult() {
        if (m_resultSent) {
            return;
        }
        m_resultSent = true;
        // The result is RESULT_OK with no data whether or not an app was opened. With no receiver
        // passed, nothing is sent, but the flag is still set.
        ResultReceiver listener = getIntent().getParcelableExtra("listener");
        if (listener != null) {
            listener.send(RESULT_OK, null);
        }
    }
}
