// Stand-in for the wearable support library's WatchFaceStyle, which no registry here serves.
// It keeps the values that the face sets; no system reads them here.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    private final boolean showUnreadCountIndicator;
    private final boolean acceptsTapEvents;
    private final int statusBarGravity;

    private WatchFaceStyle(Builder builder) {
        showUnreadCountIndicator = builder.showUnreadCountIndicator;
        acceptsTapEvents = builder.acceptsTapEvents;
        statusBarGravity = builder.statusBarGravity;
    }

    public static class Builder {
        private boolean showUnreadCountIndicator;
        private boolean acceptsTapEvents;
        private int statusBarGravity;

        /**
         * The service is ignored; the library's builder takes the service's component name into
         * the style.
         */
        public Builder(Service service) {
        }

        public Builder setShowUnreadCountIndicator(boolean show) {
            showUnreadCountIndicator = show;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            acceptsTapEvents = accepts;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            statusBarGravity = gravity;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
