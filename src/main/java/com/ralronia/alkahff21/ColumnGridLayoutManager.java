package com.ralronia.alkahff21;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of the
 * {@link RecyclerView} it is attached to.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * the {@link RecyclerView} this layout manager is attached to, if any
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * the current span count of this {@link GridLayoutManager}
     */
    protected int columnCount;
    /**
     * the span count given at construction, the lowest that this manager sets
     */
    protected final int minimumColumnCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        minimumColumnCount = spanCount;
    }

    /**
     * Returns the span count, from {@code minimumColumnCount} up to
     * {@code minimumColumnCount + 8}, whose column width comes closest to the reference
     * column width, or {@code minimumColumnCount} if it can't be computed.
     *
     * @param minimumColumnCount the lowest number to return
     * @return the span count to use
     */
    protected final int computeSpanCount(int minimumColumnCount) {
        int columnCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            columnCount = minimumColumnCount;
        } else if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the layout is done.
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            columnCount = minimumColumnCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplaySettings.isGridEnabled(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // This is the target column width. Example: a reference width of 1200 with a
                // minimum of 2 gives 600. For a view 1800 wide, 2 columns give |900-600| = 300, 3
                // give 0 and 4 give 150, so the loop stops and picks 3. A minimumColumnCount of 0
                // would divide by zero.
                int targetColumnWidth = DisplaySettings.getReferenceWidth(context) / minimumColumnCount;
                int additionalColumnCount;
                // Counts from the minimum up to the minimum + 8 are tried.
                int spanCountsToTry = 9;
                int bestSpanCount = minimumColumnCount;
                int smallestDifference = Integer.MAX_VALUE;
                for (additionalColumnCount = 0; additionalColumnCount < spanCountsToTry;
                     ++additionalColumnCount) {
                    int proposedSpanCount = minimumColumnCount + additionalColumnCount;
                    int thisDifference = Math.abs(
                            recyclerViewWidth / proposedSpanCount - targetColumnWidth);
                    // The comparison is strict, so on a tie the smaller count is kept.
                    if (thisDifference < smallestDifference) {
                        bestSpanCount = proposedSpanCount;
                        smallestDifference = thisDifference;
                    } else if (thisDifference > smallestDifference) {
                        // the difference grows again, so the best count was found
                        break;
                    }
                }
                columnCount = bestSpanCount;
            } else {
                columnCount = minimumColumnCount;
            }
        }
        return columnCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps this manager from holding the view alive.
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The count given at construction is the minimum, so each attach computes the count anew.
        int spanCount = computeSpanCount(minimumColumnCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once detached, computeSpanCount falls back to the minimum.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        this.columnCount = count;
    }

    /**
     * Updates the column span count for its {@link ColumnGridLayoutManager} containing the
     * {@link RecyclerView} observed
     */
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // only needed once, so stop listening
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int columnCount = computeSpanCount(minimumColumnCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    columnCount);
        }
    }
}
