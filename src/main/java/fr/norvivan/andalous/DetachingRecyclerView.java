/*
 * RecyclerView that clears its adapter each time it is detached from a window; the three
 * constructors only pass their arguments to RecyclerView.
 */
package fr.norvivan.andalous;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base detach runs first, then swapAdapter with true as its second argument also
        // removes and recycles the child views still shown.
        super.onDetachedFromWindow();

        // drop the adapter so it no longer holds on to this view
        swapAdapter(null, true);
    }

}
