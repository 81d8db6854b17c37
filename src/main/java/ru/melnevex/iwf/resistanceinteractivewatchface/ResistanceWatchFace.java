/*
 * Draws an analog watch face on a canvas: a background image, hands and ticks, the weekday and
 * long date, a ring of battery ticks, and two repeating countdowns. FaceEngine owns all drawing
 * state. onCreate loads the typeface, bitmaps and paints. onSurfaceChanged derives the geometry
 * and rescales the bitmaps to the screen. onDraw reads the clock and battery on every frame. In
 * interactive mode TickHandler calls tick once a second, and tick re-arms itself on the next
 * whole-second boundary; in ambient mode only onTimeTick redraws. updateColors switches every
 * paint between the ambient and interactive styles, and it also runs when the background palette
 * has been computed.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.icu.text.SimpleDateFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.support.v7.graphics.Palette;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Analog watch face with a battery indicator, the date and two countdown timers.
 */
public class ResistanceWatchFace extends CanvasWatchFaceService {
    /*
     * Updates rate in milliseconds for interactive mode. We update once a second since seconds are
     * displayed in interactive mode.
     */
    private static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Handler message id for updating the time periodically in interactive mode.
     */
    private static final int MSG_UPDATE_TIME = 0;

    /**
     * Written only by updateBatteryStatus, which drawBattery calls on every frame; -1 means the
     * battery intent had no level.
     */
    private int batteryLevel;
    private boolean charging;

    /**
     * Passing a null receiver does not register anything; registerReceiver just returns the last
     * sticky ACTION_BATTERY_CHANGED intent, so this is a cheap poll rather than a subscription.
     */
    private void updateBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = registerReceiver(null, ifilter);
        batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so getBatteryColor shows the charging colour until
        // the charger is unplugged.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Each call builds a new engine; the engine is an inner class, so it can read the service's
     * battery fields and resources.
     */
    public FaceEngine createEngine() {
        return new FaceEngine();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return createEngine();
    }

    /**
     * Drives the periodic redraw of the engine in interactive mode.
     */
    private static class TickHandler extends Handler {
        /**
         * Holding the engine weakly keeps a message left in the queue from keeping the engine
         * alive.
         */
        private final WeakReference<ResistanceWatchFace.FaceEngine> engineRef;

        public TickHandler(ResistanceWatchFace.FaceEngine engine) {
            engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the engine is already gone, the message is dropped and the tick loop ends.
            ResistanceWatchFace.FaceEngine engine = engineRef.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.tick();
                        break;
                }
            }
        }
    }

    private class FaceEngine extends CanvasWatchFaceService.Engine {
        /**
         * Must be loaded before initPaints runs, because the text paints take it at creation;
         * onCreate keeps that order.
         */
        Typeface typeface;
        /**
         * Greyscale copy of the scaled background, built in onSurfaceChanged; it is drawn in
         * ambient mode when neither low-bit nor burn-in protection is set.
         */
        Bitmap lowPowerBitmap;
        /**
         * Starts as the raw burn-in resource. onSurfaceChanged replaces it with a scaled copy and,
         * when low-bit or burn-in protection is set, with a greyscale version.
         */
        Bitmap burnInBitmap;
        private Bitmap backgroundBitmap;

        private Paint backgroundPaint;
        private Paint hourHandPaint;
        private Paint minuteHandPaint;
        private Paint secondHandPaint;
        private Paint tickPaint;
        private Paint progressPaint;
        private TextPaint dateTextPaint;
        private TextPaint timeTextPaint;

        private Calendar calendar;
        private SimpleDateFormat weekdayFormat;
        private DateFormat dateFormat;

        /**
         * All MSG_UPDATE_TIME messages go through this handler; scheduleUpdate and onDestroy clear
         * them so that only one tick chain is ever pending.
         */
        private final Handler updateHandler = new ResistanceWatchFace.TickHandler(this);
        private boolean timeZoneReceiverRegistered = false;

        /**
         * Tracks the last interruption-filter state, so hand alpha is changed only when it
         * actually flips.
         */
        private boolean muted;

        /**
         * Set in onSurfaceChanged from the surface size; every drawing method measures from these,
         * so nothing can be drawn correctly before the first surface change.
         */
        private float centerX, centerY, secondHandLength, minuteHandLength, hourHandLength;

        /**
         * Start as white/white/black in initPaints and are replaced by palette colours once
         * initBackground's palette finishes.
         */
        private int foregroundColor, accentColor, shadowColor;
        private boolean lowBitAmbient;
        private boolean burnInProtection;
        private boolean inAmbientMode;
        private boolean roundScreen;

        /**
         * Only registered while the face is visible; onVisibilityChanged resets the calendar's
         * zone directly to cover changes missed while hidden.
         */
        private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        /**
         * The battery level picks how many of a fixed number of tick slots get drawn. For example,
         * at 57% the round path draws 57*350/100 = 199 ticks, using integer division before the
         * round. The square path draws 57*300/100 = 171 ticks. A level of 0 or the -1 default
         * draws nothing.
         */
        private void drawBattery(Canvas canvas) {
            int max;
            updateBatteryStatus();

            if (batteryLevel > 0) {
                // The colour is chosen again on every frame, so a change in charging state or
                // level shows up at the next redraw.
                progressPaint.setColor(getBatteryColor());
                if (roundScreen) {
                    max = 350; // сумма сегментов для круглого
                    int count = Math.round(batteryLevel * max / 100);
                    drawRadialTicks(canvas, progressPaint, max, 8, 22, count);
                } else {
                    max = 300; // сумма сегментов для квадратного
                    int count = Math.round(batteryLevel * max / 100);
                    drawPerimeterTicks(canvas, progressPaint, max, 10, 22, count);
                }
            }
        }

        /**
         * Draws the first tickCount of `segments` equally spaced radial lines. Angle 0 points to
         * 12 o'clock, and the angle grows clockwise because x uses sin and y uses -cos with y
         * pointing down. For example, with 12 segments, i=3 gives π/2, which is 3 o'clock. Both
         * radii are taken from centerX, so the ring assumes a square surface.
         */
        private void drawRadialTicks(Canvas canvas, Paint paint, int segments, int length, int offset, int tickCount) {
            // Turns `length` into the inner edge's distance from the rim. With length 8, offset 22
            // and centerX 200, the line runs from radius 170 out to 178.
            length += offset;
            float outerRadius = centerX - offset; // внешний радиус
            float innerRadius = centerX - length; // внутренний радиус
            for (int i = 0; i < tickCount; ++i) {
                float rot = (float) (i * Math.PI * 2 / segments);
                float outerX = outerRadius * (float) Math.sin(rot);
                float outerY = -outerRadius * (float) Math.cos(rot);
                float innerX = innerRadius * (float) Math.sin(rot);
                float innerY = -innerRadius * (float) Math.cos(rot);
                canvas.drawLine(centerX + innerX, centerY + innerY,
                        centerX + outerX, centerY + outerY, paint);
            }
        }

        /**
         * Lays out ticks along a rectangle inset by `offset` from the surface edges. cx and cy
         * equal centerX and centerY, so left and top reduce to offset, and right and bottom reduce
         * to the full size minus offset. With r = 0 the quad segments collapse and the corners are
         * square.
         */
        private void drawPerimeterTicks(Canvas canvas, Paint paint, int segments, int length, int offset, int tickCount) {
            float cx = centerX;
            float cy = centerY;
            float left = 0 + cx - centerX + offset;
            float top = 0 + cy - centerY + offset;
            float right = centerX + cx - offset;
            float bottom = centerY + cy - offset;
            float w = right - left;
            float h = bottom - top;
            float r = 0; // corner radius

            Path borderPath = new Path();
            // The path starts at the top centre and runs left, down, right, up and back. Tick 0 is
            // therefore at 12 o'clock, and later ticks advance counter-clockwise as seen on
            // screen.
            borderPath.moveTo(cx, top + 0);
            borderPath.rLineTo(-w / 2 + r, 0);
            borderPath.rQuadTo(-r, 0, -r, r);
            borderPath.rLineTo(0, h - 2 * r);
            borderPath.rQuadTo(0, r, r, r);
            borderPath.rLineTo(w - 2 * r, 0);
            borderPath.rQuadTo(r, 0, r, -r);
            borderPath.rLineTo(0, -h + 2 * r);
            borderPath.rQuadTo(0, -r, -r, -r);
            borderPath.rLineTo(-w / 2 + r, 0);
            borderPath.close();
            PathMeasure pathMeasure = new PathMeasure();
            pathMeasure.setPath(borderPath, true);
            float len = pathMeasure.getLength();

            float[] pos = new float[2];

            for (int i = 0; i < tickCount; ++i) {
                // Ticks are spaced by arc length along the path, not by angle. On a 400×400
                // surface with offset 0, the perimeter is 1600, so the 12 hour ticks are about 133
                // px apart.
                pathMeasure.getPosTan(i * (len / segments), pos, null);
                // Each tick points from its spot on the border toward the centre, and its length
                // is exactly `length` pixels. Unlike drawRadialTicks, offset is not added to the
                // length here.
                double angleToCentre = Math.atan2(cy - pos[1], cx - pos[0]);
                double dx = Math.cos(angleToCentre);
                double dy = Math.sin(angleToCentre);
                canvas.drawLine(pos[0], pos[1], (float) (pos[0] + length * dx), (float) (pos[1] + length * dy), paint);
            }
        }

        private void drawBackground(Canvas canvas) {
            // Low-bit or burn-in screens get the burn-in bitmap. Other ambient screens get the
            // greyscale copy, and interactive mode gets the full-colour scaled background.
            if (inAmbientMode && (lowBitAmbient || burnInProtection)) {
                canvas.drawBitmap(burnInBitmap, 0, 0, backgroundPaint);
            } else if (inAmbientMode) {
                canvas.drawBitmap(lowPowerBitmap, 0, 0, backgroundPaint);
            } else {
                canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
            }
        }

        /**
         * Shows two countdowns that restart on fixed cycles measured from one reference instant: a
         * 175-hour cycle (630000000 ms = 175*60*60*1000) and 5-hour sub-cycles (18000000 ms)
         * within it. Because 175 is 35×5, every long cycle holds exactly 35 short ones, so their
         * boundaries line up.
         */
        private void drawCountdown(Canvas canvas, Rect bounds) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

            long fixedEpoch = 0;
            try {
                // The pattern includes a Z offset, so the parsed instant does not depend on the
                // device time zone.
                fixedEpoch = format.parse("2018/10/16 20:00:00 +0000").getTime();
            } catch (Exception ex) {

            }
            // If parsing fails, fixedEpoch stays 0 and neither timer is drawn.
            if (fixedEpoch > 0) {

                // Integer division rounds down to a whole number of cycles, which gives the start
                // of the current 175-hour cycle. For example, 400000000 ms after the reference is
                // cycle 0, so currentEpoch equals the reference.
                long currentEpoch =
                        fixedEpoch +
                                ((System.currentTimeMillis() - fixedEpoch) / 630000000) *
                                        175 * 60 * 60 * 1000;

                // The same rounding inside the current cycle gives the short timer's start.
                // Continuing the example, 400000000 / 18000000 = 22, so shortEpoch = reference +
                // 396000000.
                long shortEpoch =
                        currentEpoch +
                                ((System.currentTimeMillis() - currentEpoch) / 18000000) *
                                        5 * 60 * 60 * 1000;

                String strMainTime;
                String strShortTime;
                long finishEpoch = currentEpoch + 630000000;
                long shortFinishEpoch = shortEpoch + 18000000;
                long timeLeft = finishEpoch - System.currentTimeMillis();
                long shortTimeLeft = shortFinishEpoch - System.currentTimeMillis();

                // The example leaves 230000000 ms on the main timer. That splits into 63 h, then
                // 3200000 ms → 53 min, then 20000 ms → 20 s. The short timer's 14000000 ms gives 3
                // h 53 min 20 s. After the hours are removed, each remainder is below one hour, so
                // the int casts cannot overflow.
                int hours = (int) (timeLeft / 3600000);
                timeLeft = timeLeft - (hours * 3600000);
                int minutes = (int) timeLeft / 60000;
                timeLeft = timeLeft - (minutes * 60000);
                int seconds = (int) timeLeft / 1000;

                int shortHours = (int) (shortTimeLeft / 3600000);
                shortTimeLeft = shortTimeLeft - (shortHours * 3600000);
                int shortMinutes = (int) shortTimeLeft / 60000;
                shortTimeLeft = shortTimeLeft - (shortMinutes * 60000);
                int shortSeconds = (int) shortTimeLeft / 1000;


                int x, y;

                Rect boundsMainTimer = new Rect();
                Rect boundsMinorTimer = new Rect();
                // Spaces from the padding are turned into zeros, so the example prints "063:53:20"
                // for the main timer and "3:53:20" for the short one. The short timer never goes
                // past 4 hours, so one hour digit is enough.
                strMainTime = String.format("%3s", hours).replace(' ', '0') + ":" +
                        String.format("%2s", minutes).replace(' ', '0') + ":" +
                        String.format("%2s", seconds).replace(' ', '0');

                strShortTime = String.format("%1s", shortHours).replace(' ', '0') + ":" +
                        String.format("%2s", shortMinutes).replace(' ', '0') + ":" +
                        String.format("%2s", shortSeconds).replace(' ', '0');

                // Ambient mode drops the seconds, since the face is then redrawn only once a
                // minute.
                if (inAmbientMode) {
                        strMainTime = String.format("%3s", hours).replace(' ', '0') + ":" +
                                String.format("%2s", minutes).replace(' ', '0');

                        strShortTime = String.format("%1s", shortHours).replace(' ', '0') + ":" +
                                String.format("%2s", shortMinutes).replace(' ', '0');

                    // Fixed templates give each timer a constant x position in a mode, independent
                    // of the digits shown. The three-digit template centres strMainTime and the
                    // one-digit template centres strShortTime.
                    timeTextPaint.getTextBounds("000:00", 0, "000:00".length(), boundsMainTimer);
                    timeTextPaint.getTextBounds("0:00", 0, "0:00".length(), boundsMinorTimer);
                } else {
                    timeTextPaint.getTextBounds("000:00:00", 0, "000:00:00".length(), boundsMainTimer);
                    timeTextPaint.getTextBounds("0:00:00", 0, "0:00:00".length(), boundsMinorTimer);
                }
                // The template's bounds start near x = 0, so subtracting its centre from the
                // screen centre gives the left edge that centres the template.
                x = Math.abs(bounds.centerX() - boundsMainTimer.centerX());
                // bounds.centerY() / 2 is integer division before the 0.6 factor. On a 400 px
                // screen the baseline is 100*0.6 = 60 plus the text height. The short timer then
                // sits 1.2 of its own height lower.
                y = Math.round(bounds.centerY() / 2 * 0.6f + boundsMainTimer.height()); // центр от верха + текущая высота
                canvas.drawText(strMainTime, x, y, timeTextPaint);
                x = Math.abs(bounds.centerX() - boundsMinorTimer.centerX());
                y = Math.round(bounds.centerY() / 2 * 0.6f + boundsMinorTimer.height() * 1.2f  + boundsMainTimer.height()); // центр от верха + текущая высота
                canvas.drawText(strShortTime, x, y, timeTextPaint);
            }
        }


        /**
         * The round or rectangular background is picked from roundScreen, so onCreate must set
         * roundScreen before calling this.
         */
        private void initBackground() {
            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.BLACK);

            if (roundScreen) {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_res_1);
            } else {
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_res_1_rect2);
            }

            burnInBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_res_1_a_blue);

            // The palette is computed in the background from the unscaled bitmap. Until it
            // finishes, the white/black defaults from initPaints stay in place. The listener runs
            // after onCreate has returned, by which time initPaints has built the paints that
            // updateColors changes.
            Palette.from(backgroundBitmap).generate(
                    new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            if (palette != null) {
                                accentColor = palette.getVibrantColor(Color.WHITE);
                                foregroundColor = palette.getLightVibrantColor(Color.WHITE);
                                shadowColor = palette.getDarkMutedColor(Color.BLACK);

                                updateColors();
                            }
                        }
                    });
        }

        /**
         * Ticks are drawn first so the hands lie on top: 12 long ticks, then 60 short ones, at the
         * same spots as the first, every fifth, of the 60.
         */
        private void drawHands(Canvas canvas) {
            if (roundScreen) {
                drawRadialTicks(canvas, tickPaint, 12, 20, 0, 12);
                drawRadialTicks(canvas, tickPaint, 60, 10, 0, 60);
            } else {
                drawPerimeterTicks(canvas, tickPaint, 12, 20, 0, 12);
                drawPerimeterTicks(canvas, tickPaint, 60, 10, 0, 60);
            }
            // Each second is 6°, and the milliseconds make the second hand sweep smoothly between
            // ticks.
            float secondsRotation = 6.0f * (calendar.get(Calendar.SECOND) + calendar.get(Calendar.MILLISECOND) / 1000f);
            float minutesRotation = 6.0f * calendar.get(Calendar.MINUTE);
            float hourHandOffset = calendar.get(Calendar.MINUTE) / 2.0f;
            // Calendar.HOUR runs 0–11, so each hour is 30° plus half a degree per minute. For
            // example, 3:30 gives 90 + 15 = 105° for the hour hand and 180° for the minute hand.
            float hoursRotation = 30 * calendar.get(Calendar.HOUR) + hourHandOffset;

            canvas.save();
            // Rotations stack on the canvas. Each later rotate turns by the difference from the
            // previous hand's angle, so every hand ends up at its own absolute angle. All hands
            // start 4 px from the centre.
            canvas.rotate(hoursRotation, centerX, centerY);
            canvas.drawLine(
                    centerX,
                    centerY - 4,
                    centerX,
                    centerY - hourHandLength,
                    hourHandPaint);

            canvas.rotate(minutesRotation - hoursRotation, centerX, centerY);
            canvas.drawLine(
                    centerX,
                    centerY - 4,
                    centerX,
                    centerY - minuteHandLength,
                    minuteHandPaint);

            /*
             * Ensure the "seconds" hand is drawn only when we are in interactive mode.
             * Otherwise, we only update the watch face once a minute.
             */
            if (!inAmbientMode) {
                canvas.rotate(secondsRotation - minutesRotation, centerX, centerY);
                canvas.drawLine(
                        centerX,
                        centerY - 4,
                        centerX,
                        centerY - secondHandLength,
                        secondHandPaint);

            }
            // Undoes the stacked rotations so that the date, battery and timers are drawn upright.
            canvas.restore();
        }

        /**
         * Sets up the interactive look with default colours. updateColors later overrides colour,
         * antialiasing and shadow for the current mode and palette.
         */
        private void initPaints() {
            foregroundColor = Color.WHITE;
            accentColor = Color.WHITE;
            shadowColor = Color.BLACK;

            hourHandPaint = new Paint();
            hourHandPaint.setColor(foregroundColor);
            hourHandPaint.setStrokeWidth(5f);
            hourHandPaint.setAntiAlias(true);
            hourHandPaint.setStrokeCap(Paint.Cap.ROUND);
            hourHandPaint.setShadowLayer(6f, 0, 0, shadowColor);

            minuteHandPaint = new Paint();
            minuteHandPaint.setColor(foregroundColor);
            minuteHandPaint.setStrokeWidth(3f);
            minuteHandPaint.setAntiAlias(true);
            minuteHandPaint.setStrokeCap(Paint.Cap.ROUND);
            minuteHandPaint.setShadowLayer(6f, 0, 0, shadowColor);

            secondHandPaint = new Paint();
            secondHandPaint.setColor(accentColor);
            secondHandPaint.setStrokeWidth(2f);
            secondHandPaint.setAntiAlias(true);
            secondHandPaint.setStrokeCap(Paint.Cap.ROUND);
            secondHandPaint.setShadowLayer(6f, 0, 0, shadowColor);

            tickPaint = new Paint();
            tickPaint.setColor(foregroundColor);
            tickPaint.setStrokeWidth(2f);
            tickPaint.setAntiAlias(true);
            tickPaint.setStyle(Paint.Style.STROKE);
            tickPaint.setShadowLayer(6f, 0, 0, shadowColor);


            progressPaint = new Paint();
            progressPaint.setColor(getBatteryColor());
            progressPaint.setStrokeWidth(2f);
            progressPaint.setAntiAlias(true);
            progressPaint.setStyle(Paint.Style.STROKE);
            progressPaint.setShadowLayer(6f, 0, 0, shadowColor);


            weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            // Uses the device's long-date pattern and the application context, so the date follows
            // the system locale settings.
            dateFormat = android.text.format.DateFormat.getLongDateFormat(ResistanceWatchFace.this.getApplicationContext());

            dateTextPaint = new TextPaint();
            dateTextPaint.setColor(foregroundColor);
            dateTextPaint.setAntiAlias(true);
            dateTextPaint.setTypeface(typeface);
            // Text sizes are given in dp and turned into pixels for the display's density, here 10
            // dp for the date and 8 dp for the timers.
            dateTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getResources().getDisplayMetrics()));

            timeTextPaint = new TextPaint();
            timeTextPaint.setColor(foregroundColor);
            timeTextPaint.setAntiAlias(true);
            timeTextPaint.setTypeface(typeface);
            timeTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, getResources().getDisplayMetrics()));
        }

        /**
         * Must run after initPaints, because it changes existing paints. It is called on every
         * ambient change and when the palette arrives.
         */
        private void updateColors() {
            if (inAmbientMode) {
                // Blue on low-bit or burn-in screens and white on other screens; the same rule is
                // used for the ambient base colour in getBatteryColor.
                int ambientColor = (burnInProtection || lowBitAmbient) ? Color.BLUE : Color.WHITE;

                hourHandPaint.setColor(ambientColor);
                minuteHandPaint.setColor(ambientColor);
                secondHandPaint.setColor(ambientColor);
                tickPaint.setColor(ambientColor);
                progressPaint.setColor(getBatteryColor());

                dateTextPaint.setColor(ambientColor);
                timeTextPaint.setColor(ambientColor);

                // Antialiasing and shadows are turned off in ambient mode and turned back on in
                // the else branch. The shadow colour comes from the palette, so the restored
                // shadows pick up a changed shadowColor.
                hourHandPaint.setAntiAlias(false);
                minuteHandPaint.setAntiAlias(false);
                secondHandPaint.setAntiAlias(false);
                tickPaint.setAntiAlias(false);
                progressPaint.setAntiAlias(false);
                dateTextPaint.setAntiAlias(false);
                timeTextPaint.setAntiAlias(false);

                hourHandPaint.clearShadowLayer();
                minuteHandPaint.clearShadowLayer();
                secondHandPaint.clearShadowLayer();
                tickPaint.clearShadowLayer();
                progressPaint.clearShadowLayer();

            } else {
                hourHandPaint.setColor(foregroundColor);
                minuteHandPaint.setColor(foregroundColor);
                secondHandPaint.setColor(accentColor);
                tickPaint.setColor(foregroundColor);
                progressPaint.setColor(getBatteryColor());

                dateTextPaint.setColor(foregroundColor);
                timeTextPaint.setColor(foregroundColor);

                hourHandPaint.setAntiAlias(true);
                minuteHandPaint.setAntiAlias(true);
                secondHandPaint.setAntiAlias(true);
                tickPaint.setAntiAlias(true);
                progressPaint.setAntiAlias(true);
                dateTextPaint.setAntiAlias(true);
                timeTextPaint.setAntiAlias(true);

                hourHandPaint.setShadowLayer(6f, 0, 0, shadowColor);
                minuteHandPaint.setShadowLayer(6f, 0, 0, shadowColor);
                secondHandPaint.setShadowLayer(6f, 0, 0, shadowColor);
                tickPaint.setShadowLayer(6f, 0, 0, shadowColor);
                progressPaint.setShadowLayer(6f, 0, 0, shadowColor);
            }
        }

        /**
         * Builds a greyscale copy by drawing through a zero-saturation colour matrix. It runs
         * after the background is scaled in onSurfaceChanged, so the copy has the screen's size.
         */
        private void createLowPowerBitmap() {

            lowPowerBitmap = Bitmap.createBitmap(
                    backgroundBitmap.getWidth(), backgroundBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(lowPowerBitmap);
            Paint bitmapPaint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            bitmapPaint.setColorFilter(filter);

            canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
        }

        /**
         * Replaces burnInBitmap with a greyscale redraw of itself. Running it again on a later
         * surface change leaves an already-grey image unchanged.
         */
        private void createBurnInLowPowerBitmap() {
            Bitmap sourceBitmap = burnInBitmap;

            burnInBitmap = Bitmap.createBitmap(
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(burnInBitmap);
            Paint bitmapPaint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            bitmapPaint.setColorFilter(filter);

            canvas.drawBitmap(sourceBitmap, 0, 0, bitmapPaint);
        }

        /**
         * Charging wins over a low level; otherwise below 15% is red and 15–29% is yellow or
         * orange. For example, 20% on battery gives yellow in ambient and orange when interactive.
         * Any other state keeps the mode's base colour.
         */
        private int getBatteryColor() {
            int color;
            if (inAmbientMode) {
                color = (burnInProtection || lowBitAmbient) ? Color.BLUE : Color.WHITE;
                if (charging) {
                    color = Color.GREEN;
                } else if (batteryLevel < 15) {
                    color = Color.RED;
                } else if (batteryLevel < 30) {
                    color = Color.YELLOW;
                }
            } else {
                color = Color.argb(255, 132, 42, 211); // purple
                if (charging) {
                    color = Color.argb(255, 1, 119, 46); // green
                } else if (batteryLevel < 15) {
                    color = Color.argb(255, 188, 11, 11); // red
                } else if (batteryLevel < 30) {
                    color = Color.argb(255, 237, 137, 30); // orange
                }
            }
            return color;
        }

        /**
         * The flag stops a second registration, and unregisterTimeZoneReceiver uses it to avoid
         * unregistering a receiver that is not registered, which would throw.
         */
        private void registerTimeZoneReceiver() {
            if (timeZoneReceiverRegistered) {
                return;
            }
            timeZoneReceiverRegistered = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            ResistanceWatchFace.this.registerReceiver(timeZoneReceiver, filter);
        }

        private void unregisterTimeZoneReceiver() {
            if (!timeZoneReceiverRegistered) {
                return;
            }
            timeZoneReceiverRegistered = false;
            ResistanceWatchFace.this.unregisterReceiver(timeZoneReceiver);
        }

        /**
         * Clears any pending tick before starting a new one, so repeated visibility or ambient
         * changes never build up parallel one-second loops. When the face is hidden or ambient,
         * the loop simply stops.
         */
        private void scheduleUpdate() {
            updateHandler.removeMessages(MSG_UPDATE_TIME);
            if (isVisibleAndNotAmbient()) {
                updateHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean isVisibleAndNotAmbient() {
            return isVisible() && !inAmbientMode;
        }

        private void tick() {
            invalidate();
            if (isVisibleAndNotAmbient()) {
                long timeMs = System.currentTimeMillis();
                // Aligns the next tick with the next whole second. For example, at a time ending
                // in 1234 ms, 1234 % 1000 = 234, so the delay is 766 ms.
                long delayMs = ONE_SECOND_MS - (timeMs % ONE_SECOND_MS);
                updateHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the total-silence filter counts as muted. The hands then drop to alpha 100 of
            // 255, and the second hand to 80.
            boolean inMuteMode = interruptionFilter == INTERRUPTION_FILTER_NONE;
            if (muted != inMuteMode) {
                muted = inMuteMode;
                hourHandPaint.setAlpha(muted ? 100 : 255);
                minuteHandPaint.setAlpha(muted ? 100 : 255);
                secondHandPaint.setAlpha(muted ? 80 : 255);
                invalidate();
            }
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            // Any single tap opens FarmTimer. The start comes from the application context rather
            // than an activity, so FLAG_ACTIVITY_NEW_TASK is needed.
            switch (tapType) {
                case TAP_TYPE_TAP:
                    Intent i = new Intent(ResistanceWatchFace.this.getApplicationContext(), FarmTimer.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ResistanceWatchFace.this.getApplicationContext().startActivity(i);


                    break;
            }
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            long now = System.currentTimeMillis();
            calendar.setTimeInMillis(now);

            drawBackground(canvas);
            drawHands(canvas);

            String baseDateText = dateFormat.format(now);
            String weekDayText = weekdayFormat.format(now);

            int x = 0;
            int y = 0;

            Rect boundsDate = new Rect();
            Rect boundsDay = new Rect();

            dateTextPaint.getTextBounds(weekDayText, 0, weekDayText.length(), boundsDay);
            x = Math.abs(bounds.centerX() - boundsDay.centerX());
            // Places the weekday about three quarters of the way down: on a 400 px screen the
            // baseline is 200 + 100 plus the text height. The date line goes below it, offset by
            // 1.2 of its own height.
            y = Math.round(bounds.centerY() + bounds.centerY() / 2 + boundsDay.height()); // центр от верха + текущая высота
            canvas.drawText(weekDayText, x, y, dateTextPaint);

            dateTextPaint.getTextBounds(baseDateText, 0, baseDateText.length(), boundsDate);
            x = Math.abs(bounds.centerX() - boundsDate.centerX());
            y = Math.round(bounds.centerY() + bounds.centerY() / 2 + boundsDate.height() * 1.2f + boundsDay.height()); // центр от верха + текущая высота
            canvas.drawText(baseDateText, x, y, dateTextPaint);

            drawBattery(canvas);
            drawCountdown(canvas, bounds);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags are read with a false default. They decide the ambient colours and which
            // ambient bitmap is built in onSurfaceChanged.
            lowBitAmbient = properties.getBoolean("low_bit_ambient",
                    false);
            burnInProtection = properties.getBoolean("burn_in_protection", false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            this.inAmbientMode = inAmbientMode;
            // Restyles the paints before the next draw, then scheduleUpdate starts or stops the
            // one-second loop for the new mode.
            updateColors();

            scheduleUpdate();
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // In ambient mode this once-a-minute call is the only thing that triggers a redraw.
            invalidate();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // The typeface must be loaded before initPaints, which hands it to the text paints.
            typeface = Typeface.createFromAsset(getAssets(), "exo2bold.ttf" );

            WatchFaceStyle.Builder builder = new WatchFaceStyle.Builder(ResistanceWatchFace.this);
            WatchFaceStyle style = builder
                    .setShowUnreadCountIndicator(true)
                    .setAcceptsTapEvents(true)
                    .setStatusBarGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .build();
            setWatchFaceStyle(style);
            calendar = Calendar.getInstance();
            // Must be set before initBackground, which uses it to pick the round or rectangular
            // background.
            roundScreen = getApplicationContext().getResources().getConfiguration().isScreenRound();
            initBackground();
            initPaints();

        }

        @Override
        public void onDestroy() {
            // Dropping pending ticks stops the handler from calling tick on an engine that has
            // been destroyed.
            updateHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            centerX = width / 2f;
            centerY = height / 2f;
            // Every hand length is a share of the half-width. On a 400 px screen the second hand
            // is 175, the minute hand 150 and the hour hand 100.
            secondHandLength = (float) (centerX * 0.875);
            minuteHandLength = (float) (centerX * 0.75);
            hourHandLength = (float) (centerX * 0.5);
            // Scales by width alone, keeping the aspect ratio. The scaled bitmaps replace the old
            // ones, and each later surface change scales the bitmap left by the previous one.
            float scale = (float) width / (float) backgroundBitmap.getWidth();
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    (int) (backgroundBitmap.getWidth() * scale),
                    (int) (backgroundBitmap.getHeight() * scale), true);
            burnInBitmap = Bitmap.createScaledBitmap(burnInBitmap,
                    (int) (burnInBitmap.getWidth() * scale),
                    (int) (burnInBitmap.getHeight() * scale), true);

            // The ambient bitmap is built after scaling, so it matches the screen. Which one is
            // built depends on the low-bit and burn-in flags as known at this moment.
            if (!burnInProtection && !lowBitAmbient) {
                createLowPowerBitmap();
            } else {
                createBurnInLowPowerBitmap();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                registerTimeZoneReceiver();
                // Reapplies the default zone on every show, because zone changes that happened
                // while the receiver was unregistered were never delivered.
                calendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterTimeZoneReceiver();
            }

            scheduleUpdate();
        }
    }
}
