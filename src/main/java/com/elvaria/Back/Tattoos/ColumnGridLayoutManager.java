/*
 * Grid layout manager that, once attached, picks a span count whose column width is close to a
 * target width. The target comes from DisplayUtils' base width divided by the span count given at
 * construction. The RecyclerView is held weakly between attach and detach. If it has no width yet,
 * a one-shot global layout listener repeats the calculation after layout.
 */
package com.elvaria.Back.Tattoos;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep the view alive. Attach and detach replace it, and while
     * it holds null calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The count given at construction, which the target column width is based on. */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<>(null);
        this.baseSpanCount = spanCount;
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // A width of 0 means the view is not laid out yet. The listener recomputes later,
                // and the given count is used until then.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
                return spanCount;
            } else if (!DisplayUtils.useAdaptiveColumns(recyclerView.getContext())) {
                return spanCount;
            } else {
                int width = recyclerView.getWidth();
                // Example: base width 1000 and spanCount 2 give a target of 500. For a width of
                // 1600, candidate 2 gives 800 (diff 300) and 3 gives 533 (diff 33). Candidate 4
                // gives 400 (diff 100), which is larger than the previous diff, so the loop stops
                // and 3 is returned.
                int targetColumnWidth = DisplayUtils.getBaseWidth(recyclerView.getContext()) / spanCount;
                int previousDiff = Integer.MAX_VALUE;
                int bestDiff = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                // Pick the span count whose column width is closest to the target width
                for (int offset = 0; offset < 9; offset++) {
                    int candidate = spanCount + offset;
                    int diff = Math.abs((width / candidate) - targetColumnWidth);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        bestSpanCount = candidate;
                    } else if (diff > previousDiff) {
                        break;
                    }
                    previousDiff = diff;
                }
                return bestSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // calculateSpanCount starts from the count given at construction, so each attach gives the
        // same count for the same width.
        setSpanCount(calculateSpanCount(this.baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later calculations fall back to the given count.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older releases use
            // the deprecated name. Removing first makes the listener run once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.baseSpanCount));
        }
    }
}
