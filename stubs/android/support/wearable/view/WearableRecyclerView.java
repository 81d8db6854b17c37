// Stand-in for the wearable support library's WearableRecyclerView, which no registry here
// serves: a plain RecyclerView that layouts inflate.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Lacks the library's curved layout and circular scrolling; only the inflation constructor exists.
 */
public class WearableRecyclerView extends RecyclerView {

    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
