package kr.evdevel.starsea;

import android.content.Context;
import android.content.SharedPreferences;

/** The three garden items: bought once with points, then placed in any of three slots. */
final class Garden {
    static final String[] NAMES = {"별빛 등불", "달항아리", "유리 고래"};
    static final int[] PRICES = {300, 600, 900};

    private Garden() { }

    static boolean owned(SharedPreferences prefs, int item) { return prefs.getBoolean("garden_item_" + item, false); }

    /** Spends the price and marks the item owned; false, and nothing changes, when too few points. */
    static boolean buy(Context context, int item) {
        SharedPreferences p = StarGame.prefs(context); int points = p.getInt("points", 0);
        if (owned(p, item) || points < PRICES[item]) return false;
        p.edit().putInt("points", points - PRICES[item]).putBoolean("garden_item_" + item, true).apply();
        return true;
    }

    /** Puts the selected item in the slot, or empties it for selection -1. */
    static void place(Context context, int selection, int slot) {
        StarGame.prefs(context).edit().putInt("garden_slot_" + slot, selection).apply();
    }
}
