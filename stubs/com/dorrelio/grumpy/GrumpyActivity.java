// Stand-in for the Grumpy engine's Java layer (the engine, its renderer and the game are not
// rebuilt): the activity that hosts the engine. It gives the game a root layout, queues the
// events the Java side sends to the game, and tells the display cutout's heights.
package com.dorrelio.grumpy;

import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayDeque;
import java.util.Queue;

public class GrumpyActivity extends AppCompatActivity {

    private static final String TAG = "Grumpy";

    private RelativeLayout m_rootLayout;

    private final Queue<String[]> m_userEvents = new ArrayDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_rootLayout = new RelativeLayout(this);
        setContentView(m_rootLayout);
    }

    public RelativeLayout getRootLayout() {
        return m_rootLayout;
    }

    /**
     * Queues an event for the game, which takes them in order with takeUserEvent.
     */
    public void enqueueUserEvent(String name, String data) {
        Log.d(TAG, "enqueueUserEvent: " + name + " (" + data + ")");
        synchronized (m_userEvents) {
            m_userEvents.add(new String[]{name, data});
        }
    }

    /**
     * Returns the next queued event as {name, data}, or null when none is queued.
     */
    public String[] takeUserEvent() {
        synchronized (m_userEvents) {
            return m_userEvents.poll();
        }
    }

    /**
     * Returns {top, bottom} of the window's display cutout, {0, 0} without one.
     */
    public int[] getDisplayCutoutHeights() {
        int[] heights = {0, 0};
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                heights[0] = cutout.getSafeInsetTop();
                heights[1] = cutout.getSafeInsetBottom();
            }
        }
        return heights;
    }
}
