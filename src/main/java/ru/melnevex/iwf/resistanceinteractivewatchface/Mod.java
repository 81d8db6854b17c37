/*
 * Holds the fixed table of mods that FarmTimer's four slots and ModSelect share. Each entry pairs
 * a type and rarity with a drawable and a string resource, and a slot's saved index picks its
 * entry from Mod.all.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

/**
 * A mod that a slot can hold. Type 1 mods shorten the cooldown, type 2 mods raise the hack budget,
 * each by rarity 1 to 3. Index 0 is the empty slot, type 0 and rarity 0, which counts for nothing.
 * ModSelect lists Mod.all in this order and slots store the index.
 */
public class Mod {
    /**
     * The order is part of the saved data, because slots keep the index. Inserting or reordering
     * entries changes what already-saved slots hold.
     */
    static Mod[] all = {
            new Mod(0, 0, R.drawable.mod_empty, R.string.mod_empty),
            new Mod(1, 1, R.drawable.mod_heat_sink_common, R.string.mod_heat_sink_common),
            new Mod(1, 2, R.drawable.mod_heat_sink_rare, R.string.mod_heat_sink_rare),
            new Mod(1, 3, R.drawable.mod_heat_sink_very_rare, R.string.mod_heat_sink_very_rare),
            new Mod(2, 1, R.drawable.mod_multi_hack_common, R.string.mod_multi_hack_common),
            new Mod(2, 2, R.drawable.mod_multi_hack_rare, R.string.mod_multi_hack_rare),
            new Mod(2, 3, R.drawable.mod_multi_hack_very_rare, R.string.mod_multi_hack_very_rare),
    };

    /**
     * 0 for the empty entry, 1 or 2 for the two kinds; 0 adds nothing to either multiplier.
     */
    int type;
    int rarity;
    /**
     * Resource ids into R.drawable and R.string, not the image or text themselves.
     */
    int imageRes;
    int nameRes;

    Mod(int type, int rarity, int imageRes, int nameRes) {
        this.type = type;
        this.rarity = rarity;
        this.imageRes = imageRes;
        this.nameRes = nameRes;
    }
}
