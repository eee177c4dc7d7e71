/*
 * A LinearLayoutManager whose layout pass catches an IndexOutOfBoundsException from the superclass
 * and logs it instead of letting it propagate.
 */
package com.pelrerix.misc;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public final class CustomLinearLayoutManager extends LinearLayoutManager {
    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        // This check runs only after super has already received the context.
        Objects.requireNonNull(context, "context");
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Objects.requireNonNull(state, "state");
        // When the exception is caught, the layout pass ends early with just a log line, so the
        // children may be only partly laid out.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("TAG", "meet a IOOBE in RecyclerView");
        }
    }
}
