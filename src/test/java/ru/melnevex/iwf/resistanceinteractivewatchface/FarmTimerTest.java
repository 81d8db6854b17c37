/*
 * Robolectric tests for FarmTimer, the hack counter with a burnout timer and a cooldown timer.
 * State lives in the "FarmTimer" preferences: hackNumber, lastBoStart, lastCdStart and one slot_
 * key per mod slot. Tests seed these before start() and read back what a tap writes. Time passes
 * only on the paused main looper, so idleFor moves the clock and fires ticks and end-of-timer
 * vibrations. The vibrator shadow's last duration shows which timer ended.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FarmTimerTest {
    /**
     * One hour in milliseconds, the unit of the stored start times.
     */
    private static final long HOUR = 3600000;

    /**
     * The activity reads and writes its state here, so tests assert on these keys directly.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("FarmTimer", Context.MODE_PRIVATE);

    /**
     * setup() runs create, start and resume. idle() then runs what the activity posted to the main
     * looper, so views hold their text before a test reads them.
     */
    private FarmTimer start() {
        FarmTimer activity = Robolectric.buildActivity(FarmTimer.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(FarmTimer activity, int id) {
        return ((TextView) activity.timerView.findViewById(id)).getText().toString();
    }

    /**
     * The background drawable's level serves as a 0 to 10000 gauge. For example, one of four hacks
     * used gives 2500.
     */
    private static int level(FarmTimer activity, int id) {
        return activity.timerView.findViewById(id).getBackground().getLevel();
    }

    private void hack(FarmTimer activity) {
        activity.timerView.findViewById(R.id.hackBtn).performClick();
        idle();
    }

    /**
     * Stores Mod.all indexes under "slot_" plus the slot view's id, the first argument going to
     * modSlot1. It must run before start(), since each new activity loads the slots it finds.
     */
    private void equip(int... mods) {
        int[] slots = {R.id.modSlot1, R.id.modSlot2, R.id.modSlot3, R.id.modSlot4};
        for (int i = 0; i < mods.length; i++) {
            prefs.edit().putInt("slot_" + slots[i], mods[i]).commit();
        }
    }

    /** Turns to the slot page, taps the slot and hands back ModSelect's answer; returns the request. */
    private Intent chooseMod(FarmTimer activity, int slotId, int mod) {
        // Page 1 of the recycler holds the slot buttons. The 100 ms idle lets the scroll and
        // layout finish, so the slot view exists before the click.
        activity.recycler.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        activity.settingsView.findViewById(slotId).performClick();
        // The click starts ModSelect for a result. receiveResult answers that same request with
        // RESULT_OK, as if the user picked index mod.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("MOD_SELECT_EXTRA", mod));
        return request;
    }

    /**
     * Duration of the last vibration, or 0 if there was none. In these tests 800 marks a cooldown
     * end and 1000 a burnout end.
     */
    private long vibrated(FarmTimer activity) {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void hackCountsStartsBothTimersAndVibratesWhenCooldownEnds() {
        FarmTimer activity = start();
        // With every slot empty the budget is 4. The count shows the budget minus hackNumber, so
        // it reads 3 after one tap.
        assertEquals("4", text(activity, R.id.hCount));

        hack(activity);
        assertEquals(1, prefs.getInt("hackNumber", 0));
        assertTrue(System.currentTimeMillis() - prefs.getLong("lastBoStart", 0) < 60000);
        assertEquals("3", text(activity, R.id.hCount));
        assertEquals("5:00", text(activity, R.id.cdTimer));
        // The burnout lasts 4 hours. A second may already have passed, hence the two accepted
        // forms.
        assertTrue(text(activity, R.id.boTimer).matches("4:00:00|3:59:5\\d"));
        assertEquals(2500, level(activity, R.id.layoutHacks));

        // a tap during the cooldown is ignored
        hack(activity);
        assertEquals(1, prefs.getInt("hackNumber", 0));

        // 301 s passes the 300 s cooldown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(800, vibrated(activity));
    }

    @Test
    public void runningTimersResumeFromTheirStoredStarts() {
        long now = System.currentTimeMillis();
        // The burnout began 4 h minus 30 s ago, so 30 s remain. The cooldown began 30 s ago, so
        // 4:30 remain.
        prefs.edit().putLong("lastBoStart", now - 4 * HOUR + 30000)
                .putLong("lastCdStart", now - 30000).putInt("hackNumber", 2).commit();
        ActivityController<FarmTimer> controller = Robolectric.buildActivity(FarmTimer.class).setup();
        idle();
        FarmTimer activity = controller.get();

        assertNotNull(activity.burnoutTimer);
        assertNotNull(activity.cooldownTimer);
        assertEquals("2", text(activity, R.id.hCount));
        assertTrue(text(activity, R.id.boTimer).startsWith("0:00:"));
        assertTrue(text(activity, R.id.cdTimer).startsWith("4:"));
        assertEquals(10000, level(activity, R.id.layoutBo));

        // 31 s ends the burnout but not the cooldown, and 1000 is the burnout's vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(1000, vibrated(activity));

        // leaving the timer cancels the cooldown that was still running
        controller.pause().stop().destroy();
        // These 300 s would pass the cooldown's end. The unchanged 1000 shows no 800 vibration
        // came after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        assertEquals(1000, vibrated(activity));
    }

    @Test
    public void endedBurnoutIsNotResumedAndShowsFullLengths() {
        // Both starts lie 5 h back, past the 4 h burnout. The stored hackNumber of 4 no longer
        // limits anything, so the count shows the full budget.
        prefs.edit().putLong("lastBoStart", System.currentTimeMillis() - 5 * HOUR)
                .putLong("lastCdStart", System.currentTimeMillis() - 5 * HOUR).putInt("hackNumber", 4).commit();
        FarmTimer activity = start();

        assertNull(activity.burnoutTimer);
        assertEquals("4", text(activity, R.id.hCount));
        assertEquals("4:00:00", text(activity, R.id.boTimer));
        assertEquals("5:00", text(activity, R.id.cdTimer));
        assertEquals(0, level(activity, R.id.layoutBo));

        // the spent budget belonged to the ended burnout: a tap opens a new one as hack 1
        hack(activity);
        assertEquals(1, prefs.getInt("hackNumber", 0));
    }

    @Test
    public void tapIsIgnoredWhenTheBudgetIsSpentInsideABurnout() {
        // One hour in, the burnout still runs and the cooldown is long over. All 4 hacks are used,
        // so the tap is refused for the budget, not the cooldown.
        prefs.edit().putLong("lastBoStart", System.currentTimeMillis() - HOUR)
                .putLong("lastCdStart", System.currentTimeMillis() - HOUR).putInt("hackNumber", 4).commit();
        FarmTimer activity = start();
        assertEquals("0", text(activity, R.id.hCount));
        assertEquals(10000, level(activity, R.id.layoutHacks));

        hack(activity);
        assertEquals(4, prefs.getInt("hackNumber", 0));
    }

    @Test
    public void slotStoresTheChosenModAndATypeOneModResetsTheTimers() {
        FarmTimer activity = start();
        hack(activity);
        // Index 3 is the very rare heat sink, type 1 and rarity 3.
        Intent request = chooseMod(activity, R.id.modSlot2, 3);

        assertEquals(ModSelect.class.getName(), request.getComponent().getClassName());
        ImageButton slot = activity.settingsView.findViewById(R.id.modSlot2);
        assertEquals(3, prefs.getInt("slot_" + R.id.modSlot2, 0));
        assertEquals(R.drawable.mod_heat_sink_very_rare, shadowOf(slot.getDrawable()).getCreatedFromResId());
        // Defaults of -1 show the keys hold 0 rather than being removed.
        assertEquals(0, prefs.getInt("hackNumber", -1));
        assertEquals(0, prefs.getLong("lastBoStart", -1));
        assertEquals(0, prefs.getLong("lastCdStart", -1));
        // 300 s * (1 - 0.7)
        assertEquals("1:30", text(activity, R.id.cdTimer));
        // the reset left no cooldown of the tap running
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        assertEquals(0, vibrated(activity));
    }

    @Test
    public void typeTwoModRaisesTheBudgetWithoutResettingTheTimers() {
        FarmTimer activity = start();
        hack(activity);
        // Index 5 is the rare multi-hack, type 2.
        chooseMod(activity, R.id.modSlot1, 5);

        // The tap's hack survives, since a type 2 mod leaves the timers alone.
        assertEquals(1, prefs.getInt("hackNumber", 0));
        // (1 + 2) * 4 hacks, one used
        assertEquals("11", text(activity, R.id.hCount));
    }

    @Test
    public void multipliersFollowTheMixOfMods() {
        // rare + common heat sink: 0.5 * 0.9 = 0.45, 135 s
        equip(2, 1, 0, 0);
        // Each start() builds a new activity, which reads the slots written just before.
        assertEquals("2:15", text(start(), R.id.cdTimer));
        // two very rare heat sinks: 0.3 * 0.65, round(58.5) = 59 s
        equip(3, 3, 0, 0);
        assertEquals("0:59", text(start(), R.id.cdTimer));
        // multi-hacks very rare + rare + common: 1 + 3 + 1 + 0.5 = 5.5, 22 hacks; heat sinks count nothing here
        equip(6, 5, 4, 3);
        FarmTimer activity = start();
        assertEquals("22", text(activity, R.id.hCount));
        // Only the very rare heat sink in slot 4 shortens the cooldown: 300 s * 0.3 = 90 s.
        assertEquals("1:30", text(activity, R.id.cdTimer));
        // two common multi-hacks: 1 + 1 + 0.5 = 2.5, 10 hacks
        equip(4, 4, 0, 0);
        assertEquals("10", text(start(), R.id.hCount));
    }
}
