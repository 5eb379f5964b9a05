package com.mitavex.vhutil;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops clicks that come within one second of the previous click.
 */
public abstract class SingleClickListener implements View.OnClickListener {

    private static final long THRESHOLD_MILLIS = 1000L;

    private long lastClickMillis;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickMillis > THRESHOLD_MILLIS) {
            onClicked(v);
        }
        lastClickMillis = now;
    }

    public abstract void onClicked(View v);

}
