/*
 * An AdapterView item click listener that forwards a click to onClicked only if more than a second
 * has passed since the previous click.
 */
package com.mitavex.vhutil;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

public abstract class OnItemSingleClickListener implements AdapterView.OnItemClickListener {

    private static final long THRESHOLD_MILLIS = 1000L;

    private long lastClickMillis;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // elapsedRealtime is not changed by wall-clock adjustments, so the gap between clicks
        // cannot go negative through a clock change.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickMillis > THRESHOLD_MILLIS) {
            onClicked(parent, view, position, id);
        }
        // Every click resets the window, even an ignored one. Taps at 5000, 5600 and 6200 ms fire
        // only the first, because each later gap is 600 ms.
        lastClickMillis = now;
    }

    public abstract void onClicked(AdapterView<?> parent, View view, int position, long id);

}
