/*
 * A RecyclerView that swaps its adapter for null each time it leaves the window. Passing true
 * removes and recycles the existing item views, so the adapter must be set again after
 * reattaching.
 */
package com.elvaria.Back.Tattoos;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Release the adapter when the view is detached
        swapAdapter(null, true);

    }
}
