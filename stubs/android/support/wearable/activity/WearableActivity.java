// Stand-in for the wearable support library's WearableActivity, which no registry here serves.
// Ambient mode is the watch's own; off a watch there is none to enable.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    /**
     * Empty here; the library's version enables ambient mode for the activity.
     */
    public final void setAmbientEnabled() {
    }
}
