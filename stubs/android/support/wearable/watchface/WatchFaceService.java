// Stand-in for the wearable support library's WatchFaceService, which no registry here serves.
// It holds only what the project calls; the watch's system calls the callbacks.
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class WatchFaceService extends WallpaperService {
    public static final int TAP_TYPE_TAP = 2;
    public static final int INTERRUPTION_FILTER_NONE = 3;


    public abstract class Engine extends WallpaperService.Engine {
        SurfaceHolder surfaceHolder;
        WatchFaceStyle watchFaceStyle;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            surfaceHolder = holder;
        }

        /**
         * Only stores the style; the library's engine sends it to the system.
         */
        public void setWatchFaceStyle(WatchFaceStyle style) {
            watchFaceStyle = style;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onTimeTick() {
        }
    }
}
