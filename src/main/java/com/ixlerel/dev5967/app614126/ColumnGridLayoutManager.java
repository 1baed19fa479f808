package com.ixlerel.dev5967.app614126;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, once attached and laid out, raises its span count so that the
 * width of each cell comes as close as possible to the screen width divided by the initial span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /* The attached recycler view, if any */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /* The last span count set, used as a basis to calculate the next span count */
    protected int spanCount;

    /**
     * GridLayoutManager's constructor calls setSpanCount(), so the field below is filled in during
     * super(). It has no initializer, so that value survives.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The base is the last count set, so on a large screen each attach can keep the count or
        // raise it, never lower it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes the span count to be used based on the supplied initial span count.
     *
     * @param initialSpanCount the initial span count
     *
     * @return the span count to be used
     */
    protected final int computeSpanCount(int initialSpanCount) {
        // if no recycler view has been specified, just use supplied span count
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        } else {
            // The width is 0 until the first layout, so the count is recomputed once from a global
            // layout listener.
            if (recyclerView.getWidth() == 0) {
                // wait until the view is laid out, then recalculate
                final ViewTreeObserver obs = recyclerView.getViewTreeObserver();
                obs.addOnGlobalLayoutListener(new RecalculateSpansListener(recyclerView));
                return initialSpanCount;
            }

            Context context = recyclerView.getContext();
            if (DeviceUtils.isLargeScreen(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                // target cell width: the screen width shared among the initial span count
                final int optimalViewWidthMinimal = DeviceUtils.getScreenWidth(context) / initialSpanCount;
                int minDeltaPixels = Integer.MAX_VALUE;
                int prevDeltaPixels = Integer.MAX_VALUE;
                int resultSpanCount = initialSpanCount;
                // try up to eight extra spans, stopping once the difference starts growing
                for (int i = 0; i < 9; i++) {
                    int candidateSpanCount = initialSpanCount + i;
                    int deltaPixels = Math.abs((recyclerViewWidth / candidateSpanCount) - optimalViewWidthMinimal);
                    if (deltaPixels < minDeltaPixels) {
                        resultSpanCount = candidateSpanCount;
                        minDeltaPixels = deltaPixels;
                    } else if (deltaPixels > prevDeltaPixels) {
                        break;
                    }
                    prevDeltaPixels = deltaPixels;
                }
                return resultSpanCount;
            }
            // Screens that are not large keep the given count.
            return initialSpanCount;
        }
    }

    /**
     * A {@link ViewTreeObserver.OnGlobalLayoutListener} that adjusts the span count based on the views width
     * when the view has finished rendering.
     */
    protected final class RecalculateSpansListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // reference to the recycler view rendered
        private RecyclerView recyclerView;

        public RecalculateSpansListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // remove listener
            // Removed first so it runs only once, since setSpanCount() below triggers another
            // layout. The older method name is needed below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // adjust span count
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Assumes the view still uses a GridLayoutManager.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
