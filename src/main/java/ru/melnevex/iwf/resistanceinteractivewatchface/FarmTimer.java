/*
 * Runs a two-page Wear timer: a snapping vertical list holds a timer page (burnout countdown,
 * cooldown countdown, hacks left) and a settings page with four mod slot buttons. Lasting state
 * sits in this activity's SharedPreferences: lastBoStart and lastCdStart as epoch milliseconds
 * with 0 meaning not started, hackNumber, and slot_<button id> holding an index into Mod.all.
 * readMods tallies the equipped mods by type and rarity, and cooldownMultiplier and hackMultiplier
 * turn that tally into the factors the time and count calculations use. The hack button writes
 * these values and starts CountDownTimers whose ticks only call refreshUi, which rebuilds every
 * shown number from the stored values.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableRecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Objects;

public class FarmTimer extends WearableActivity {

    // state
    SharedPreferences prefs;

    // interaction
    public WearableRecyclerView recycler;
    /**
     * Set by TimerHolder; refreshUi reads views through it, so refreshUi works only once the timer
     * page holder exists.
     */
    View timerView;
    /**
     * Set by SettingsHolder; updateSlotIcon, and so refreshSlots, needs it, including the call in
     * onActivityResult.
     */
    View settingsView;
    /**
     * Extra key for the chosen mod index; it has to match the key ModSelect writes.
     */
    String modSelectExtra = "MOD_SELECT_EXTRA";
    Typeface typeface;

    /**
     * Durations are in seconds: 4 h = 14400 s of burnout and a 300 s base cooldown scaled by
     * cooldownMultiplier. The base of 4 hacks is scaled by hackMultiplier.
     */
    int boDuration = 4 * 60 * 60;
    int cdDuration = 5 * 60;
    int maxHacks = 4;

    /**
     * Most recently started timers, kept so onActivityResult and onDestroy can cancel them.
     */
    CountDownTimer burnoutTimer;
    CountDownTimer cooldownTimer;

    /**
     * Serves two pages whose view type equals their position: 0 is the timer page, 1 the settings
     * page. All wiring happens in the holder constructors and bindHolder does nothing, so later
     * changes reach the pages only through refreshUi and refreshSlots on the stored views.
     */
    public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.BaseHolder> {

        class BaseHolder extends RecyclerView.ViewHolder {
            BaseHolder(View itemView) {
                super(itemView);
            }
        }

        public void bindHolder(BaseHolder holder, int i) {
        }

        public BaseHolder createHolder(ViewGroup viewGroup, int viewType) {
            View itemView = null;

            if (viewType == 1) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                itemView = inflater.inflate(R.layout.activity_farm_timer_settings, viewGroup, false);
                return new SettingsHolder(itemView);
            } else {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                itemView = inflater.inflate(R.layout.activity_farm_timer_timer, viewGroup, false);
                return new TimerHolder(itemView);
            }
        }

        class TimerHolder extends BaseHolder {
            public TimerHolder(View itemView) {
                super(itemView);
                // Has to come before refreshUi, which reads timerView.
                timerView = itemView;

                refreshUi();

                int[][] equippedMods = readMods();
                float cdMult = cooldownMultiplier(equippedMods);
                long lastBo = prefs.getLong("lastBoStart", 0);
                long lastCd = prefs.getLong("lastCdStart", 0);

                // Whole seconds of burnout left, negative once it ran out; a burnout started 1000
                // s ago gives (14400000 + lastBo − now) / 1000 = 13400.
                long boLeft = (((boDuration * 1000 + lastBo) - System.currentTimeMillis()) / 1000);
                // Cooldown length follows the current mods; cdMult 0.45 gives round(135) = 135 s.
                long cdLeft = Math.round(cdDuration * cdMult) + lastCd / 1000 - System.currentTimeMillis() / 1000;

                // Zero means no cooldown to resume; startBurnout starts a cooldown only for a
                // positive value.
                if (lastCd == 0 || cdLeft < 0) cdLeft = 0;

                // A leftover cooldown is resumed only together with a running burnout, because
                // startBurnout is what starts it here.
                if (lastBo != 0 && boLeft > 0) {
                    // resume the running timers
                    startBurnout(boLeft, cdLeft);
                }

                // set font
                ((TextView) timerView.findViewById(R.id.watches)).setTypeface(typeface);
                ((TextView) timerView.findViewById(R.id.cdTimer)).setTypeface(typeface);
                ((TextView) timerView.findViewById(R.id.hCount)).setTypeface(typeface);
                ((TextView) timerView.findViewById(R.id.burnoutLabel)).setTypeface(typeface);
                ((TextView) timerView.findViewById(R.id.boTimer)).setTypeface(typeface);

                View.OnClickListener mListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int[][] equippedMods = readMods();
                        float hMult = hackMultiplier(equippedMods);
                        float cdMult = cooldownMultiplier(equippedMods);
                        long lastBo = prefs.getLong("lastBoStart", 0);
                        long lastCd = prefs.getLong("lastCdStart", 0);
                        int hNumber = prefs.getInt("hackNumber", 0);

                        long boLeft = (((boDuration * 1000 + lastBo) - System.currentTimeMillis()) / 1000);
                        long cdLeft = Math.round(cdDuration * cdMult) + lastCd / 1000 - System.currentTimeMillis() / 1000;

                        // A tap is ignored once the hack allowance is used inside a running
                        // burnout, or while a cooldown runs. With hMult 1.0 the allowance is 1.0 ×
                        // 4 = 4, so a fifth tap in one window returns here.
                        if ((hNumber >= hMult * maxHacks && boLeft >= 0) ||
                                (lastCd != 0 && cdLeft > 0)
                                ) {
                            return;
                        }

                        // No burnout recorded, or the last one ran out: a new window starts now
                        // with a full timer and the count restarts from zero, so this tap becomes
                        // hack 1.
                        if (lastBo == 0 || boLeft < 0) {
                            // newLastBo = now
                            prefs.edit().putLong("lastBoStart", System.currentTimeMillis()).apply();
                            // restart burnout; the cooldown is started below
                            startBurnout(boDuration, 0);
                            hNumber = 0;
                        }

                        // Each accepted tap stores the new count and a cooldown start of now,
                        // which refreshUi and the next TimerHolder read.
                        hNumber += 1;

                        prefs.edit().putInt("hackNumber", hNumber).apply();
                        prefs.edit().putLong("lastCdStart", System.currentTimeMillis()).apply();
                        // The cooldown is the 300 s base scaled and rounded: cdMult 0.3 gives 90
                        // s.
                        startCooldown(Math.round(cdDuration * cdMult));
                    }
                };

                timerView.findViewById(R.id.hackBtn).setOnClickListener(mListener);
            }
        }

        /**
         * Keeps the settings page view and wires all four slot buttons to one listener that tells
         * them apart by view id.
         */
        class SettingsHolder extends BaseHolder {
            public SettingsHolder(View itemView) {
                super(itemView);
                settingsView = itemView;

                View.OnClickListener mListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SparseIntArray.get returns 0 for an id it does not hold, which the range
                        // check below rejects.
                        int reqId = slotRequestCodes.get(v.getId());

                        if (reqId <= 10 || reqId >= 20) {
                            // invalid v_id

                            return;
                        }

                        Intent intent = new Intent(FarmTimer.this, ModSelect.class);

                        // The request code, 11 to 14, names the slot; onActivityResult maps it
                        // back to the button id.
                        startActivityForResult(intent, reqId);
                    }
                };

                settingsView.findViewById(R.id.modSlot1).setOnClickListener(mListener);
                settingsView.findViewById(R.id.modSlot2).setOnClickListener(mListener);
                settingsView.findViewById(R.id.modSlot3).setOnClickListener(mListener);
                settingsView.findViewById(R.id.modSlot4).setOnClickListener(mListener);

                refreshSlots();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(BaseHolder vh, int i) {
            bindHolder(vh, i);
        }
    }

    /**
     * Scales the cooldown multiplicatively by the type-1 row of the tally, rarities 3 down to 1;
     * rarity 0 is never read. Two rarity-3 mods and one rarity-1 mod give 1 × (1 − 0.7) = 0.3,
     * then 0.3 × (1 − 0.35) = 0.195, then 0.195 × (1 − 0.1) = 0.1755. With no mod of this type the
     * result stays 1.0.
     */
    private float cooldownMultiplier(int[][] equippedMods) {
        float cdreducecfg[] = {0.0f, 0.2f, 0.5f, 0.7f};
        float result = 1.0f;

        int rarity = 0, highestRarity = 0;

        // the highest rarity found counts fully, every other mod at half
        rarity = 3;

        do {
            int count = equippedMods[1][rarity];
            if (count > 0) {
                // highestRarity stays 0 until the first rarity holding a mod, and since the loop
                // never reaches rarity 0 it cannot become 0 again.
                if (highestRarity == 0) {
                    result = result * (1 - cdreducecfg[rarity]);
                    count -= 1;
                    highestRarity = rarity;
                }

                if (count > 0) {
                    for (int i = 1; i <= count; i++) {
                        result = result * (1 - cdreducecfg[rarity] / 2f);
                    }
                }
            }

            rarity --;
        } while (rarity > 0);

        return result;
    }

    /**
     * Builds an additive factor from the type-2 row, rarities 3 down to 1: start at 1, add the
     * full rarity for the first mod of the highest rarity and half the rarity for each other. One
     * rarity-2 and one rarity-1 mod give 1 + 2 + 0.5 = 3.5, so 4 × 3.5 = 14 hacks.
     */
    private float hackMultiplier(int[][] equippedMods) {
        float result = 1.0f;
        int rarity = 0, highestRarity = 0;

        // the highest rarity found counts fully, every other mod at half
        rarity = 3;

        do {
            int count = equippedMods[2][rarity];
            if (count > 0) {
                if (highestRarity == 0) {
                    result += rarity;
                    count -= 1;
                    highestRarity = rarity;
                }

                if (count > 0) {
                    result += count * (rarity / 2f);
                }
            }

            rarity --;
        } while (rarity > 0);

        return result;
    }

    /**
     * Splits seconds into h:mm:ss; minutes and seconds reach two digits by formatting to width 2
     * and turning spaces into zeros, hours are not padded. 13400 gives 3 h, then 2600 s as 43 min
     * and 20 s, so 3:43:20.
     */
    private String formatHours(long seconds) {
        int hours = (int) seconds / 3600;
        int minutes = (int) (seconds - hours * 3600) / 60;
        int secondsPart = (int) seconds - hours * 3600 - minutes * 60;

        String hh = String.format("%1s", hours).replace(' ', '0');
        String mm = String.format("%2s", minutes).replace(' ', '0');
        String ss = String.format("%2s", secondsPart).replace(' ', '0');

        return (hh + ":" + mm + ":" + ss);
    }

    /**
     * Same padding for m:ss with minutes unpadded: 135 gives 2:15.
     */
    private String formatMinutes(long seconds) {
        int minutes = (int) seconds / 60;
        int secondsPart = (int) seconds - minutes * 60;

        String mm = String.format("%1s", minutes).replace(' ', '0');
        String ss = String.format("%2s", secondsPart).replace(' ', '0');

        return mm + ":" + ss;
    }

    /**
     * Two-way map between the four slot button ids and request codes 11 to 14: get picks the code
     * when a slot is tapped, and indexOfValue with keyAt turns a returned code back into the id
     * used in the slot_ key.
     */
    static SparseIntArray slotRequestCodes = new SparseIntArray();
    static {
        slotRequestCodes.put(R.id.modSlot1, 11);
        slotRequestCodes.put(R.id.modSlot2, 12);
        slotRequestCodes.put(R.id.modSlot3, 13);
        slotRequestCodes.put(R.id.modSlot4, 14);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only codes 11 to 19 with RESULT_OK are handled; any other result, such as a cancelled
        // ModSelect, leaves the slot unchanged.
        if (requestCode > 10 && requestCode < 20 && resultCode == RESULT_OK) {
            // requireNonNull throws if the result carries no extras.
            int result = Objects.requireNonNull(intent.getExtras()).getInt(modSelectExtra);

            int key = slotRequestCodes.keyAt(slotRequestCodes.indexOfValue(requestCode));

            // slot_<button id> is the key readMods and updateSlotIcon read.
            prefs.edit().putInt("slot_" + key, result).apply();

            // Picking a type-1 mod, the type cooldownMultiplier reads, cancels both timers and
            // zeroes the three stored values, which refreshUi then shows as full burnout, full
            // cooldown and the full hack allowance.
            if (Mod.all[result].type == 1) {
                // reset the timers and the hack counter
                if (burnoutTimer != null) burnoutTimer.cancel();
                if (cooldownTimer != null) cooldownTimer.cancel();

                prefs.edit().putLong("lastBoStart", 0).apply();
                prefs.edit().putInt("hackNumber", 0).apply();
                prefs.edit().putLong("lastCdStart", 0).apply();
            }

            refreshSlots();
            refreshUi();
        }
    }

    /**
     * Both arguments are seconds; they are multiplied by 1000 here. The cooldown starts only when
     * positive.
     */
    public void startBurnout(long boSeconds, long cdSeconds) {
        // Ticks every 1000 ms; millisUntilFinished goes unused because refreshUi derives the times
        // from the stored starts.
        burnoutTimer = new CountDownTimer(boSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                refreshUi();
            }

            public void onFinish() {
                // burnout finish action - vibrate the wearable
                refreshUi();
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates 1000 ms; the cooldown end uses 800 ms.
                v.vibrate(1000);
            }
        }.start();

        if (cdSeconds > 0) {
            startCooldown(cdSeconds);
        }
    }

    private void startCooldown(long cdSeconds) {
        cooldownTimer = new CountDownTimer(cdSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                refreshUi();
            }

            public void onFinish() {
                // cooldown finish action - vibrate the wearable
                refreshUi();
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(800);
            }
        }.start();
    }

    /**
     * Tallies the four slots into counts indexed [type][rarity], which holds only for type below 3
     * and rarity below 4. A slot never set reads index 0, so Mod.all[0] is counted for it; the
     * counts always sum to 4.
     */
    private int[][] readMods() {
        int result[][] = new int[3][4];

        int curr = 0;

        curr = prefs.getInt("slot_" + R.id.modSlot1, 0);
        result[Mod.all[curr].type][Mod.all[curr].rarity] += 1;
        curr = prefs.getInt("slot_" + R.id.modSlot2, 0);
        result[Mod.all[curr].type][Mod.all[curr].rarity] += 1;
        curr = prefs.getInt("slot_" + R.id.modSlot3, 0);
        result[Mod.all[curr].type][Mod.all[curr].rarity] += 1;
        curr = prefs.getInt("slot_" + R.id.modSlot4, 0);
        result[Mod.all[curr].type][Mod.all[curr].rarity] += 1;

        return result;
    }

    public void refreshSlots() {
        updateSlotIcon(R.id.modSlot1);
        updateSlotIcon(R.id.modSlot2);
        updateSlotIcon(R.id.modSlot3);
        updateSlotIcon(R.id.modSlot4);
    }

    /**
     * Shows the stored mod's image, that of Mod.all[0] when none is stored.
     */
    private void updateSlotIcon(int r_id) {
        ImageButton butt = (ImageButton) settingsView.findViewById(r_id);

        int curr = prefs.getInt("slot_" + r_id, 0);

        butt.setImageResource(Mod.all[curr].imageRes);
    }

    public void refreshUi() {
        int[][] equippedMods = readMods();
        float hMult = hackMultiplier(equippedMods);
        float cdMult = cooldownMultiplier(equippedMods);
        long lastBo = prefs.getLong("lastBoStart", 0);
        long lastCd = prefs.getLong("lastCdStart", 0);
        int hNumber = prefs.getInt("hackNumber", 0);

        long cdLeft = Math.round(cdDuration * cdMult) + lastCd / 1000 - System.currentTimeMillis() / 1000;
        long boLeft = (((boDuration * 1000 + lastBo) - System.currentTimeMillis()) / 1000);

        // With nothing running the timers show their full lengths instead of zero or a negative
        // number.
        if (lastCd == 0 || cdLeft <= 0) cdLeft = Math.round(cdDuration * cdMult);
        if (lastBo == 0 || boLeft <= 0) boLeft = boDuration;

        // Hacks left from the rounded allowance: hMult 1.0 with 1 hack used gives 4 − 1 = 3.
        int hCount = Math.round(maxHacks * hMult) - hNumber;

        // With the allowance used up, the full count shows again only when no burnout runs, which
        // the step above marks by setting boLeft to boDuration; inside a running burnout it shows
        // 0.
        if (hCount <= 0) {
            if (boLeft >= boDuration) hCount = Math.round(maxHacks * hMult);
            else hCount = 0;
        }

        ((TextView) timerView.findViewById(R.id.cdTimer)).setText(formatMinutes(cdLeft));
        ((TextView) timerView.findViewById(R.id.boTimer)).setText(formatHours(boLeft));

        ((TextView) timerView.findViewById(R.id.hCount)).setText(String.valueOf(hCount));

        // levels for top of circle
        int cdLVL = (int) (100 - cdLeft * 100 / (Math.round(cdDuration * cdMult))) * 100;

        // Levels run 0 to 10000, the Drawable level range, as the used share in whole percent
        // times 100: 7200 s of 14400 left gives (100 − 50) × 100 = 5000, and the cooldown level
        // above follows the same pattern.
        int boLVL = (int) (100 - boLeft * 100 / boDuration) * 100;
        // Float division here: 3 of 4 hacks left gives (100 − 75) × 100 = 2500.
        int hackLVL = (int) (100 - (hCount) * 100 / (maxHacks * hMult)) * 100;

        timerView.findViewById(R.id.layoutTimer).getBackground().setLevel(cdLVL);
        timerView.findViewById(R.id.layoutBo).getBackground().setLevel(boLVL);
        timerView.findViewById(R.id.layoutHacks).getBackground().setLevel(hackLVL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm_timer);

        setAmbientEnabled();

        // A preferences file private to this activity; it must be set before any holder is
        // created, since the holders read it at once.
        prefs = getPreferences(MODE_PRIVATE);

        recycler = (WearableRecyclerView) findViewById(R.id.recycler_pager_view);

        recycler.setLayoutManager(new LinearLayoutManager(this));

        recycler.setAdapter(new TimerAdapter());

        new PagerSnapHelper().attachToRecyclerView(recycler);

        typeface = Typeface.createFromAsset(getAssets(), "exo2regular.ttf");
    }

    @Override
    protected void onDestroy() {
        // the stored starts let the next onCreate resume both timers
        if (burnoutTimer != null) burnoutTimer.cancel();
        if (cooldownTimer != null) cooldownTimer.cancel();
        super.onDestroy();
    }
}
