/*
 * Checks ModSelect as a picker. Its list has one row per Mod.all entry, and a row shows the mod's
 * name in the activity's typeface beside its image. A tap on row 4 ends the activity with
 * RESULT_OK and index 4 under MOD_SELECT_EXTRA, the same key FarmTimerTest hands back to
 * FarmTimer.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModSelectTest {

    @Test
    public void listsEveryModAndATapReturnsItsIndex() {
        ModSelect activity = Robolectric.buildActivity(ModSelect.class).setup().get();
        assertEquals(Mod.all.length, activity.recycler.getAdapter().getItemCount());

        // findViewHolderForAdapterPosition gives null for a row that is not laid out. setup() has
        // laid out the list far enough that row 4 is bound.
        View item = activity.recycler.findViewHolderForAdapterPosition(4).itemView;
        TextView name = item.findViewById(R.id.modName);
        // Entry 4 of Mod.all is the common multi-hack.
        assertEquals(activity.getString(R.string.mod_multi_hack_common), name.getText().toString());
        assertNotNull(activity.typeface);
        assertEquals(activity.typeface, name.getTypeface());
        assertEquals(R.drawable.mod_multi_hack_common,
                shadowOf(((ImageView) item.findViewById(R.id.modImg)).getDrawable()).getCreatedFromResId());

        item.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4, shadowOf(activity).getResultIntent().getIntExtra("MOD_SELECT_EXTRA", -1));
        // The picker closes itself once it has set the result.
        assertTrue(activity.isFinishing());
    }
}
