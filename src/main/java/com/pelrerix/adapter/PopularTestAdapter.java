/*
 * Shows a list of BaseObject items as rows with a name and a formatted price, and passes a tap on
 * a row to an ItemClickCallback. RecyclerView asks getItemCount for the row count, inflates
 * popular_test_row through onCreateViewHolder, then fills a holder for a position in
 * onBindViewHolder. Each holder installs its click listener once, when it is created, and reads
 * the item through getList at tap time, so a tap reports whatever the current list holds at that
 * position. setPopularTestList only swaps the list reference and does not notify the RecyclerView.
 */
package com.pelrerix.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrerix.R;
import com.pelrerix.callback.ItemClickCallback;
import com.pelrerix.model.BaseObject;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PopularTestAdapter extends RecyclerView.Adapter<PopularTestAdapter.MyViewHolder> {
    private final Context context;
    /**
     * Not final because setPopularTestList replaces it; a null list makes the checkNotNull calls
     * below throw a NullPointerException.
     */
    private List<? extends BaseObject> list;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    final ItemClickCallback callback;

    public PopularTestAdapter(List<? extends BaseObject> popularTestList,
                              Context context, ItemClickCallback callback) {
        this.context = context;
        this.callback = callback;
        list = popularTestList;
    }

    @Override
    public int getItemCount() {
        List<? extends BaseObject> list = this.list;
        Intrinsics.checkNotNull(list);
        return list.size();
    }

    /**
     * Returns the same list object cast to List<BaseObject>, not a copy; the holder's click
     * listener reads items through it.
     */
    public final List<BaseObject> getList() {
        return (List<BaseObject>) list;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        List<? extends BaseObject> list = this.list;
        Intrinsics.checkNotNull(list);
        BaseObject object = list.get(position);
        TextView nameView = holder.getName();
        nameView.setText(object.getObjectName());
        TextView priceView = holder.getPrice();
        // The price string resource is used as a format pattern.
        String priceFormat = context.getResources().getString(R.string.price);
        // The price is turned into a String by concatenation first, so the pattern must take its
        // one argument as a string; a price of 499 is substituted as "499".
        String priceText = String.format(priceFormat, "" + object.getPrice());
        priceView.setText(priceText);
    }

    @Override
    @SuppressLint("InflateParams")
    public PopularTestAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent and not attached; RecyclerView attaches the view
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.popular_test_row, null);
        return new PopularTestAdapter.MyViewHolder(view);
    }


    /**
     * Callers must notify the adapter themselves for the rows to redraw.
     */
    public final void setPopularTestList(List<? extends BaseObject> childList) {
        list=childList;
    }

    /**
     * Inner, not static, so the click listener can reach the adapter's callback and getList.
     */
    public final class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView price;
        private RelativeLayout parentView;

        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.popular_test_name);
            price = view.findViewById(R.id.popular_test_price);
            parentView = view.findViewById(R.id.popular_test_parent_view);
            // Registered once per holder, so the listener stays valid as the holder is rebound to
            // other positions.
            parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The layout position at tap time indexes the current list, so the item
                    // matches the row as it is drawn.
                    int position = getLayoutPosition();
                    ItemClickCallback itemCallback = callback;
                    if (itemCallback != null) {
                        List<BaseObject> items = getList();
                        Intrinsics.checkNotNull(items);
                        itemCallback.onItemClick(v, items.get(position));
                    }

                }
            });
        }

        public final TextView getName() {
            return this.name;
        }

        public final void setName(TextView name) {
            this.name = name;
        }

        public final TextView getPrice() {
            return this.price;
        }

        public final void setPrice(TextView price) {
            this.price = price;
        }
    }
}
