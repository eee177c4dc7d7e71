/*
 * Binds SearchModel.Message items to row_search_trend rows in a RecyclerView, showing each tag's
 * first letter, its full name, an optional Glide-loaded image and optional colours. Row clicks
 * pass the tag name to the OnItemClickListener given at construction. The list is held by
 * reference and read on every count and bind.
 */
package com.pelrerix.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pelrerix.R
import com.pelrerix.model.SearchModel

/**
 * The suppression covers the deprecated adapterPosition used in onBindViewHolder.
 */
@Suppress("DEPRECATION")
class SearchTagAdapter(
    mContext: Context,
    tagItems: List<SearchModel.Message>,
    listener: OnItemClickListener
) :
    RecyclerView.Adapter<SearchTagAdapter.ViewHolder>() {

    private val aTagItems: List<SearchModel.Message>
    private val aContext: Context
    private val listener : OnItemClickListener

    init {
        this.aTagItems = tagItems
        this.aContext = mContext
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return aTagItems.size
    }

    override fun onBindViewHolder(holder: SearchTagAdapter.ViewHolder, position: Int) {
        val searchItemModel = aTagItems[holder.adapterPosition]
        // A null tag_name leaves both text views empty.
        holder.tvTag.text = searchItemModel.tag_name?.substring(0, 1)
        holder.tvName.text = searchItemModel.tag_name
        // The image is loaded only when pkgimage is non-null; otherwise an image the reused holder
        // showed is cleared. R.mipmap.ic_launcher is passed to both options.
        searchItemModel.pkgimage?.let {
            Glide.with(aContext)
                .load(it)
                .apply(RequestOptions().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher))
                .into(holder.ivImage)
        } ?: Glide.with(aContext).clear(holder.ivImage)
        // Colours are applied only when non-empty. They must be strings that Color.parseColor
        // accepts, such as "#RRGGBB" or "#AARRGGBB".
        if (searchItemModel.tagname_bg_color != null && searchItemModel.tagname_bg_color.isNotEmpty())
            holder.parentCardView.setBackgroundColor(
                Color.parseColor(searchItemModel.tagname_bg_color)
            )
        if (searchItemModel.text_color != null && searchItemModel.text_color.isNotEmpty())
            holder.tvName.setTextColor(
                Color.parseColor(
                    aTagItems[holder.adapterPosition].text_color
                )
            )

        // The listener is replaced on every bind, so a recycled holder reports its current item.
        // Nothing is reported when tag_name is null.
        holder.parentCardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                searchItemModel.tag_name?.let { listener.onItemClick(it) }
            }
        })

    }

    /**
     * The row is inflated without attaching it to the parent, because RecyclerView attaches the
     * view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchTagAdapter.ViewHolder {
        val view: View =
            LayoutInflater.from(aContext).inflate(R.layout.row_search_trend, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTag: TextView = view.findViewById(R.id.tvTags)
        var tvName: TextView = view.findViewById(R.id.tvname)
        var ivImage: ImageView = view.findViewById(R.id.ivImage)
        var parentCardView: LinearLayout = view.findViewById(R.id.parentCardView)

    }

    /**
     * Receives the non-null tag_name of a tapped row.
     */
    interface OnItemClickListener {
        fun onItemClick(tagName: String)
    }
}
