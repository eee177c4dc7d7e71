/*
 * Lists search results as rows, each showing a test name, a formatted cost and a check box image
 * that follows the item's selection flag. The adapter keeps the caller's list and changes the
 * items in place. A tap on a row flips that item's flag and reports the row position to the
 * listener as a string. It then redraws every row so that each check box image matches its flag
 * again. The position is read from the holder when the tap happens, not fixed when the row is
 * bound.
 */
package com.pelrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrerix.R;
import com.pelrerix.model.SearchKeyWordModel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SearchTagPkgAdapter extends RecyclerView.Adapter<SearchTagPkgAdapter.ViewHolder> {

    /**
     * Shared with the caller, so selection changes made by taps are visible in the caller's items.
     */
    private final List<SearchKeyWordModel.Message> tagItems;
    private final Context mContext;
    /**
     * Must be non-null, because the click handler calls it directly.
     */
    private final SearchTagPkgAdapter.OnItemClickListener listener;

    public SearchTagPkgAdapter(Context mContext, List<SearchKeyWordModel.Message> tagItems, SearchTagPkgAdapter.OnItemClickListener listener) {
        this.tagItems = tagItems;
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return tagItems.size();
    }

    @Override
    public void onBindViewHolder(SearchTagPkgAdapter.ViewHolder holder, int position) {
        // Uses the holder's adapter position instead of the position argument; while a row is
        // being bound the two normally agree.
        SearchKeyWordModel.Message searchDataItem = tagItems.get(holder.getAdapterPosition());
        // Made visible on every bind, so a recycled row always shows the cost whatever the
        // layout's starting state.
        holder.getTvCost().setVisibility(View.VISIBLE);
        TextView costView = holder.getTvCost();
        String priceFormat = mContext.getResources().getString(R.string.price);
        // The cost goes straight into the price pattern, so the pattern's placeholder must match
        // the type that getTest_cost returns.
        String costText = String.format(priceFormat, searchDataItem.getTest_cost());
        costView.setText(costText);
        holder.getTvName().setText(searchDataItem.getTest_name());
        // Both branches set an image, so a recycled row never keeps the previous item's check box.
        if (searchDataItem.is_Selectd()) {
            holder.getIvCheck().setImageResource(R.drawable.check_box);
        } else {
            holder.getIvCheck().setImageResource(R.drawable.un_check_box);
        }

        // Toggle the selection, report the row position and redraw the list
        holder.getParent().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Flips the flag on the model object itself, which the next bind reads to pick the
                // image.
                searchDataItem.set_Selectd(!searchDataItem.is_Selectd());
                // The position is sent as a decimal string, so row 3 is reported as "3".
                listener.onItemClick("" + holder.getAdapterPosition());
                // Rebinds all visible rows, which refreshes their images and installs new click
                // listeners.
                notifyDataSetChanged();
            }
        });
    }


    @Override
    public SearchTagPkgAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attach set to false applies the row's layout params without
        // adding the view, since RecyclerView adds it.
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_item_search_tag, parent, false);
        return new SearchTagPkgAdapter.ViewHolder(view);
    }


    /**
     * Inner class, so the adapter can reach the views through the getters during a bind.
     */
    public final  class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCost;
        private TextView tvName;
        private ImageView ivCheck;
        private RelativeLayout parent;

        public ViewHolder(View view) {
            super(view);
            tvCost = view.findViewById(R.id.testCost);
            // Each lookup fails right away with a NullPointerException if the row layout lacks
            // that id.
            Intrinsics.checkNotNull(tvCost);
            tvName = view.findViewById(R.id.testName);
            Intrinsics.checkNotNull(tvName);
            ivCheck = view.findViewById(R.id.imageCheck);
            Intrinsics.checkNotNull(ivCheck);
            parent = view.findViewById(R.id.parentLay);
            Intrinsics.checkNotNull(parent);

        }

        public final void setIvCheck(ImageView ivCheck) {
            this.ivCheck = ivCheck;
        }

        public final void setParent(RelativeLayout parent) {
            this.parent = parent;
        }


        public final void setTvCost(TextView tvCost) {
            this.tvCost = tvCost;
        }

        public final void setTvName(TextView tvName) {
            this.tvName = tvName;
        }

        public final ImageView getIvCheck() {
            return ivCheck;
        }

        public final RelativeLayout getParent() {
            return parent;
        }


        public final TextView getTvCost() {
            return tvCost;
        }

        public final TextView getTvName() {
            return tvName;
        }
    }

    /**
     * Receives the tapped row's position as a string, never the item itself.
     */
    public interface OnItemClickListener {
        void onItemClick(String item);
    }
}
