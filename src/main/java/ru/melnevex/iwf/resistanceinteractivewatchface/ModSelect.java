/*
 * Shows every entry of Mod.all as a row with its image and name in a vertical list, and ends by
 * handing the tapped row back to FarmTimer. The adapter maps list positions straight onto array
 * indexes, so the position read in the click listener is the Mod.all index put into the result
 * extra. The font is loaded in onCreate after the adapter is set and is read at bind time.
 */
package ru.melnevex.iwf.resistanceinteractivewatchface;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.WearableRecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists every mod. A tap returns that mod's index in Mod.all as an int extra with RESULT_OK.
 */
public class ModSelect extends WearableActivity {

    // interaction
    public WearableRecyclerView recycler;
    Typeface typeface;
    /**
     * Has to match the key FarmTimer reads in onActivityResult.
     */
    String modSelectExtra = "MOD_SELECT_EXTRA";

    public class ModAdapter extends RecyclerView.Adapter<ModAdapter.ModHolder> {
        /**
         * Holds the array passed in, Mod.all, without copying, so row i shows mods[i].
         */
        private Mod mods[];

        class ModHolder extends RecyclerView.ViewHolder {
            ImageView image;
            TextView name;

            ModHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.modImg);
                name = (TextView) itemView.findViewById(R.id.modName);
            }
        }

        ModAdapter(Mod[] mods) {
            this.mods = mods;
        }

        /**
         * Sets the row's image and name from the mod's resource ids, with the bundled font.
         */
        public void bindHolder(ModHolder holder, int i) {
            holder.image.setImageResource(mods[i].imageRes);
            holder.name.setText(getText(mods[i].nameRes));

            holder.name.setTypeface(typeface);
        }

        public ModHolder createHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            View itemView = inflater.inflate(R.layout.recycler_item, viewGroup, false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row's adapter position equals its index in mods.
                    int position = recycler.getChildAdapterPosition(v);
                    Mod mod = mods[position];

                    Intent intent = new Intent();
                    intent.putExtra(modSelectExtra, position);

                    // RESULT_OK is the only result code FarmTimer acts on.
                    setResult(RESULT_OK, intent);

                    // Closing returns to FarmTimer, which receives the result in onActivityResult.
                    finish();
                }
            });

            return new ModHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return mods.length;
        }

        @Override
        public ModHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(ModHolder vh, int i) {
            bindHolder(vh, i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mod_select);

        setAmbientEnabled();

        recycler = (WearableRecyclerView) findViewById(R.id.recycler_mod_view);

        recycler.setLayoutManager(new LinearLayoutManager(this));

        recycler.setAdapter(new ModAdapter(Mod.all));

        typeface = Typeface.createFromAsset(getAssets(), "exo2regular.ttf");

    }
}
