/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so an adapter
 * that outlives the screen is no longer tied to this view.
 */
package com.ixlerel.dev5967.app614126;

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
        // Passing true also removes and recycles the current item views; once reattached, no items
        // show until an adapter is set again.
        swapAdapter(null, true);
    }
}
