package com.calrovel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid manager that, on large screens, raises the span count so column width stays near what the
 * default span count gives across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerRef= new WeakReference<>(null);

    protected int spanCount;

    /**
     * Waits for the attached view's first layout; removed again when the view is detached.
     */
    private RecyclerLayoutListener layoutListener;

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultSpanCount when no view is attached, the width is not known yet, or the screen
     * is not large. The search never goes below defaultSpanCount.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        int computedSpanCount= defaultSpanCount;

        RecyclerView recyclerView= recyclerRef.get();
        if (recyclerView == null) { return defaultSpanCount; }

        // The default is returned for now, and the listener recomputes once layout gives the view
        // a width.
        if (recyclerView.getWidth() == 0) {
            // Width not known yet: recompute once the view has been laid out
            layoutListener= new RecyclerLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        else {
            Context context= recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                final int colWidth= ScreenUtils.getScreenWidth(context) / defaultSpanCount;
                int prevWPErrorCol = Integer.MAX_VALUE;
                int minimalWPError= Integer.MAX_VALUE;
                final int lastSpanCol = defaultSpanCount + 9;
                final int recyclerWidth= recyclerView.getWidth();

                // Pick the span count whose column width is closest to the wanted one
                for (int spanCol= defaultSpanCount; spanCol < lastSpanCol; spanCol++) {
                    final int colWidthError= Math.abs(recyclerWidth / spanCol - colWidth);
                    if (colWidthError < minimalWPError) {
                        minimalWPError= colWidthError;
                        computedSpanCount = spanCol;
                    }
                    else if (colWidthError > prevWPErrorCol) {
                        break;
                    }
                    prevWPErrorCol= colWidthError;
                }
            }
        }

        return computedSpanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerRef= new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerRef= new WeakReference<>(null);
        if (layoutListener != null) {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener= null;
        }
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Stored as the default that every recompute starts its search from; a recompute sets the
        // count it finds through super.setSpanCount, which leaves this default as it is.
        this.spanCount= spanCount;
    }

    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public RecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView= recyclerView;
        }

        @Override
        @TargetApi(16)
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once; below API 16 only the
            // deprecated name exists.
            if (Build.VERSION.SDK_INT < 16) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
