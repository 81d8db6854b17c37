// Stand-in for the wearable support library's CanvasWatchFaceService, which no registry here
// serves. invalidate() draws one frame on the engine's surface at once.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /**
         * The library's invalidate only schedules a later onDraw; this one draws and posts before
         * returning.
         */
        public void invalidate() {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, surfaceHolder.getSurfaceFrame());
            } finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
