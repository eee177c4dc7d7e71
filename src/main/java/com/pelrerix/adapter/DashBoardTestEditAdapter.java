/*
 * Binds a list of trending-report entries to rows that show the test name and a checkbox image
 * reflecting the entry's favourite flag. Row views come from a single layout in
 * onCreateViewHolder, and ViewHolder caches their child views. onBindViewHolder fills those views
 * and installs a click listener that reports the clicked row's current position, as a decimal
 * string, to OnItemClickListener.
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
import com.pelrerix.model.TrendingReportModel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DashBoardTestEditAdapter extends RecyclerView.Adapter<DashBoardTestEditAdapter.ViewHolder> {


    private final List<TrendingReportModel.TrendingData> aTagItems;

    private final OnItemClickListener listener;

    private final Context aContext;

    /**
     * Receives the clicked adapter position as text; for example, the fourth row gives "3".
     */
    public interface OnItemClickListener {
        void onItemClick(String tagNames);
    }

    public DashBoardTestEditAdapter(Context mContext, List<TrendingReportModel.TrendingData> tagItems, OnItemClickListener listener) {
        super();
        // Each check throws if its argument is null, so construction fails at once instead of
        // later during binding.
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        Intrinsics.checkNotNullParameter(tagItems, "tagItems");
        Intrinsics.checkNotNullParameter(listener, "listener");

        this.aTagItems = tagItems;
        aContext = mContext;
        this.listener = listener;
    }


    public int getItemCount() {
        return this.aTagItems.size();
    }

    public void onBindViewHolder(DashBoardTestEditAdapter.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");

        // Uses getAdapterPosition instead of the position argument, and reads the same item for
        // both the name and the favourite flag.
        holder.getTvName().setText(this.aTagItems.get(holder.getAdapterPosition()).getTest_name());
        if (this.aTagItems.get(holder.getAdapterPosition()).is_favourite()) {
            holder.getIvCheck().setImageResource(R.drawable.check_box);
        } else {
            holder.getIvCheck().setImageResource(R.drawable.un_check_box);
        }
        holder.getParent().setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // The position is read when the click happens, so a row that has moved since
                // binding reports its new index, and a row no longer in the adapter reports
                // RecyclerView.NO_POSITION (-1).
                DashBoardTestEditAdapter.this.listener.onItemClick("" + holder.getAdapterPosition());
            }
        });
    }

    public DashBoardTestEditAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(aContext).inflate(R.layout.row_item_search_tag, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new DashBoardTestEditAdapter.ViewHolder(view);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;

        private ImageView ivCheck;

        public final ImageView getIvCheck() {
            return this.ivCheck;
        }

        public final void setIvCheck(ImageView ivCheck) {
            Intrinsics.checkNotNullParameter(ivCheck, "ivCheck");
            this.ivCheck = ivCheck;
        }

        private RelativeLayout parent;

        public final RelativeLayout getParent() {
            return this.parent;
        }

        public final void setParent(RelativeLayout parent) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            this.parent = parent;
        }

        public final TextView getTvName() {
            return this.tvName;
        }

        public final void setTvName(TextView tvName) {
            Intrinsics.checkNotNullParameter(tvName, "tvName");
            this.tvName = tvName;
        }

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.tvName = view.findViewById(R.id.testName);
            // Each looked-up view is checked straight away, so a layout missing testName,
            // imageCheck or parentLay fails when the holder is created.
            Intrinsics.checkNotNull(this.tvName);
            this.ivCheck = view.findViewById(R.id.imageCheck);
            Intrinsics.checkNotNull(this.ivCheck);
            this.parent = view.findViewById(R.id.parentLay);
            Intrinsics.checkNotNull(this.parent);
        }
    }
}
