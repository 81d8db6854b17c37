/*
 * Draws ResistanceWatchFace into a 400-pixel bitmap and checks its pixels. startFace builds the
 * engine by hand and calls, in the host's order, onCreate with the holder below, the properties,
 * the surface size and then visibility. CanvasWatchFaceService.invalidate() here paints straight
 * into frame and counts each frame. Helpers sample pixels along circles around the centre, with
 * angles clockwise from 12, and compare colours by summed RGB distance. The battery state comes
 * from a sticky broadcast sent before the face starts or before the tick that redraws.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v7.graphics.Palette;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResistanceWatchFaceTest {
    /**
     * Both round and square runs use a 400-pixel frame. Radii derive from it; for example, SIZE /
     * 2 - 26 = 174 is the battery ring.
     */
    private static final int SIZE = 400;
    /**
     * The battery colour at 50% while discharging. It is matched with tolerance 90 because
     * anti-aliased ticks blend into the picture.
     */
    private static final int PURPLE = Color.argb(255, 132, 42, 211);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    /**
     * Counts unlockCanvasAndPost calls, that is, finished frames.
     */
    private int frames;
    private CanvasWatchFaceService.Engine engine;

    /** The surface the host hands the engine: its canvas draws on frame. */
    private final SurfaceHolder holder = new SurfaceHolder() {
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
        // Every lock wraps the same bitmap, so each frame paints over the one before.
        public Canvas lockCanvas() { return new Canvas(frame); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        public Rect getSurfaceFrame() { return new Rect(0, 0, SIZE, SIZE); }
        public Surface getSurface() { return null; }
    };

    @Before
    public void runBackgroundWorkInline() {
        // AsyncTask bodies run on the thread that executes them. Background work the engine starts
        // therefore finishes within the same call, with no pool for the test to drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Being sticky, the intent is also handed to receivers registered later as the current battery
     * state.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    /**
     * onCreate must come first, because it sets the holder that invalidate() locks. The visibility
     * change comes last, once the surface size is known.
     */
    private void startFace(boolean lowBitAmbient) throws Exception {
        ResistanceWatchFace service = Robolectric.setupService(ResistanceWatchFace.class);
        engine = (CanvasWatchFaceService.Engine) service.onCreateEngine();
        engine.onCreate(holder);
        Bundle properties = new Bundle();
        properties.putBoolean("low_bit_ambient", lowBitAmbient);
        engine.onPropertiesChanged(properties);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, SIZE, SIZE);
        setVisible(true);
        idle();
    }

    private void setVisible(boolean visible) throws Exception {
        // WallpaperService.Engine.isVisible() returns mReportedVisible, which only a real host
        // sets. Setting it by reflection makes isVisible() agree with the onVisibilityChanged call
        // that follows.
        Field reported = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
        reported.setAccessible(true);
        reported.setBoolean(engine, visible);
        engine.onVisibilityChanged(visible);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * x grows with sin and y shrinks with cos, since screen y points down. For example, 90 degrees
     * at radius 174 gives pixel (374, 200).
     */
    private int pixelAt(double degrees, double radius) {
        double rad = Math.toRadians(degrees);
        return frame.getPixel((int) Math.round(SIZE / 2 + radius * Math.sin(rad)),
                (int) Math.round(SIZE / 2 - radius * Math.cos(rad)));
    }

    /** Pixels near color on the arc of the given radius, from one angle to another (clockwise from 12). */
    private int countOnArc(int color, int tolerance, double radius, int fromDegrees, int toDegrees) {
        int count = 0;
        // Tenth-degree steps give 3600 samples per full turn. A circle of radius 60 is about 377
        // pixels around, so each pixel is counted about 9 or 10 times, which is why the thresholds
        // reach 2500.
        for (int i = fromDegrees * 10; i < toDegrees * 10; i++) {
            if (near(pixelAt(i / 10.0, radius), color, tolerance)) count++;
        }
        return count;
    }

    /** Samples on the circle in the colour's hue, bright and saturated: anti-aliasing dims a thin line but keeps its hue. */
    private int countHueOnCircle(int color, double radius) {
        float[] wanted = new float[3];
        float[] found = new float[3];
        Color.colorToHSV(color, wanted);
        int count = 0;
        for (int i = 0; i < 3600; i++) {
            Color.colorToHSV(pixelAt(i / 10.0, radius), found);
            // The saturation and brightness floors drop the grey picture and the dimmed edges. The
            // hue must lie within 10 degrees of the wanted one.
            if (found[1] > 0.4f && found[2] > 0.2f && Math.abs(found[0] - wanted[0]) < 10) count++;
        }
        return count;
    }

    /** Separate runs of pixels near color around the whole circle, starting between two minute ticks. */
    private int runsOnCircle(int color, int tolerance, double radius) {
        int runs = 0;
        boolean previous = false;
        // Runs from 3.0 to 363.0 degrees, a full turn starting between ticks. The tick at 12 is
        // then counted once, not split into runs at both ends. A run counts where a match follows
        // a miss.
        for (int i = 30; i < 3630; i++) {
            boolean current = near(pixelAt(i / 10.0, radius), color, tolerance);
            if (current && !previous) runs++;
            previous = current;
        }
        return runs;
    }

    /**
     * Alpha is ignored, and a tolerance of 0 demands the exact RGB.
     */
    private static boolean near(int pixel, int color, int tolerance) {
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) <= tolerance;
    }

    private Object engineField(String name) throws Exception {
        // getDeclaredField looks only at the engine's own class, so this reaches fields the face
        // declares and not those of its superclasses.
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    @Test
    @Config(qualifiers = "round")
    public void interactiveFaceDrawsTheRoundPictureTicksAndHandsInPaletteColoursEverySecond() throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(false);
        Palette palette = Palette.from(BitmapFactory.decodeResource(app.getResources(), R.drawable.bg_res_1)).generate();
        // White is only the fallback. The next line proves the palette found a vibrant colour.
        int accent = palette.getVibrantColor(Color.WHITE);
        assertNotEquals(Color.WHITE, accent);

        frames = 0;
        // Three seconds of looper time must give at least one frame per second and leave the next
        // message, what 0, queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(frames >= 3);
        assertTrue(((Handler) engineField("updateHandler")).hasMessages(0));
        // the round picture's disc, the seconds hand in its accent colour beyond it, the 60 minute ticks
        assertTrue(countOnArc(Color.rgb(40, 90, 160), 0, 60, 0, 360) > 2500);
        assertTrue(countHueOnCircle(accent, 150) > 0);
        // At radius 195, near the edge, 60 separate white runs mean one per minute tick.
        assertEquals(60, runsOnCircle(Color.WHITE, 60, SIZE / 2 - 5));
    }

    @Test
    public void ambientFaceIsGreyWithoutSecondsAndRedrawsOnTheMinuteTick() throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(false);
        engine.onAmbientModeChanged(true);
        // Entering ambient drops the queued per-second redraw.
        assertFalse(((Handler) engineField("updateHandler")).hasMessages(0));

        frames = 0;
        engine.onTimeTick();
        // One tick draws exactly one frame.
        assertEquals(1, frames);
        // greyscale picture, white hands, ticks, text and battery: no colour and no anti-aliasing
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                int p = frame.getPixel(x, y);
                // Every pixel must have equal channels, so no colour survives anywhere in the
                // frame.
                assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
            }
        }
        assertTrue(countOnArc(Color.WHITE, 0, 60, 0, 360) > 0);

        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        // No tick follows here, so the filter change itself redraws, this time without the white
        // hands at radius 60.
        assertEquals(0, countOnArc(Color.WHITE, 0, 60, 0, 360));
    }

    @Test
    public void lowBitAmbientShowsTheBurnInPictureInBlue() throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(true);
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();

        // the square picture's shape is gone: the burn-in picture is black there, under blue hands
        int blue = countOnArc(Color.BLUE, 0, 60, 0, 360);
        assertTrue(blue > 0);
        // All 3600 samples are exactly blue or exactly black, with no in-between shade at all.
        assertEquals(3600, blue + countOnArc(Color.BLACK, 0, 60, 0, 360));
    }

    @Test
    @Config(qualifiers = "round")
    public void roundBatteryRingLightsItsShareOf350Ticks() throws Exception {
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(false);
        // 50% lights the right half of the ring, sampled from 5 to 175 degrees, and leaves 185 to
        // 355 dark. The 5-degree margins avoid the ends of the lit half.
        assertTrue(countOnArc(PURPLE, 90, SIZE / 2 - 26, 5, 175) > 100);
        assertEquals(0, countOnArc(PURPLE, 90, SIZE / 2 - 26, 185, 355));
    }

    @Test
    public void squareBatteryTicksRunAlongTheEdgeFromTheTopCentre() throws Exception {
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(false);
        int left = 0, right = 0;
        for (int y = 40; y < SIZE - 40; y++) {
            // Columns x = 26 and x = 373 sit 26 pixels in from the left and right edges. At 50%
            // the left column holds lit ticks and the right column none.
            if (near(frame.getPixel(26, y), PURPLE, 90)) left++;
            if (near(frame.getPixel(SIZE - 27, y), PURPLE, 90)) right++;
        }
        assertTrue(left > 40);
        assertEquals(0, right);
    }

    @Test
    @Config(qualifiers = "round")
    public void batteryColourFollowsChargingLevelAndMode() throws Exception {
        battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
        startFace(false);
        // Charging at 10% shows the green colour.
        assertTrue(countOnArc(Color.rgb(1, 119, 46), 90, SIZE / 2 - 26, 5, 30) > 10);
        // Each new broadcast is followed by onTimeTick, so the frame is redrawn with the newer
        // state.
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        engine.onTimeTick();
        // At 10% and discharging the ring is red, and at 20% it is orange.
        assertTrue(countOnArc(Color.rgb(188, 11, 11), 90, SIZE / 2 - 26, 5, 30) > 10);
        battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
        engine.onTimeTick();
        assertTrue(countOnArc(Color.rgb(237, 137, 30), 90, SIZE / 2 - 26, 5, 30) > 10);

        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        // In ambient the same levels use pure colours, hence tolerance 0: yellow at 20%, green
        // when full, red at 10%.
        assertTrue(countOnArc(Color.YELLOW, 0, SIZE / 2 - 26, 5, 30) > 50);
        battery(100, BatteryManager.BATTERY_STATUS_FULL);
        engine.onTimeTick();
        assertTrue(countOnArc(Color.GREEN, 0, SIZE / 2 - 26, 5, 355) > 1000);
        battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
        engine.onTimeTick();
        assertTrue(countOnArc(Color.RED, 0, SIZE / 2 - 26, 5, 30) > 50);
    }

    /** Width of the bright countdown text at the top, with the hands dimmed out of the way. */
    private int countdownWidth(boolean ambient) throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(false);
        engine.onAmbientModeChanged(ambient);
        // With the filter set to NONE the hands are dimmed, so only the bright text passes the red
        // test below.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        int min = SIZE, max = 0;
        // Scans a band near the top for pixels with red above 180 and keeps the leftmost and
        // rightmost x.
        for (int y = 40; y < 100; y++) {
            for (int x = 40; x < SIZE - 40; x++) {
                if (Color.red(frame.getPixel(x, y)) > 180) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        // The text must be centred within 10 pixels.
        assertTrue(Math.abs((min + max) / 2 - SIZE / 2) < 10);
        return max - min;
    }

    @Test
    public void countdownsShowSecondsOnlyWhenInteractive() throws Exception {
        // Each call starts a new face. Seconds add more than 6 pixels to the interactive text.
        int interactive = countdownWidth(false);
        int ambient = countdownWidth(true);
        assertTrue(ambient > 20);
        assertTrue(interactive > ambient + 6);
    }

    @Test
    public void tapOpensTheFarmTimer() throws Exception {
        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        startFace(false);
        // Tap type 0 is not TAP_TYPE_TAP (2), so nothing starts.
        engine.onTapCommand(0, 200, 200, 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, 200, 200, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FarmTimer.class.getName(), started.getComponent().getClassName());
        // An activity started from a service's context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void timeZoneReceiverFollowsChangesWhileVisible() throws Exception {
        // TimeZone.setDefault changes the whole JVM, so the zone is restored in finally to keep
        // other tests unaffected.
        TimeZone original = TimeZone.getDefault();
        try {
            battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
            startFace(false);
            assertTrue(hasTimeZoneReceiver());
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            frames = 0;
            app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            // The broadcast reaches the receiver only when the main looper runs.
            idle();
            assertEquals("Asia/Tokyo", ((Calendar) engineField("calendar")).getTimeZone().getID());
            assertTrue(frames > 0);

            // Hiding the face unregisters the receiver and stops the per-second messages.
            setVisible(false);
            assertFalse(hasTimeZoneReceiver());
            assertFalse(((Handler) engineField("updateHandler")).hasMessages(0));
        } finally {
            TimeZone.setDefault(original);
        }
    }

    private boolean hasTimeZoneReceiver() {
        // True if any registered receiver's filter includes ACTION_TIMEZONE_CHANGED.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_TIMEZONE_CHANGED)) return true;
        }
        return false;
    }
}
