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

@Suppress("DEPRECATION")
class SearchTagAdapter(
    mContext: Context,
    tagItems: List<SearchModel.Message>,
    listener: OnItemClickListener
) :
    RecyclerView.Adapter<SearchTagAdapter.ViewHolder>() {

    private val aTagItems: List<SearchModel.Message>
    private val aContext: Context
    private val listener1 : OnItemClickListener

    init {
        this.aTagItems = tagItems
        this.aContext = mContext
        this.listener1 = listener
    }

    override fun getItemCount(): Int {
        return aTagItems.size
    }

    /**
     * The item is read by the holder's adapterPosition rather than the position argument.
     */
    override fun onBindViewHolder(p0: SearchTagAdapter.ViewHolder, position: Int) {
        val searchItemModel = aTagItems[p0.adapterPosition]
        // The first character of tag_name serves as the tag initial. A non-null tag_name must be
        // non-empty or substring throws.
        p0.tvTag.text = searchItemModel.tag_name?.substring(0, 1)
        p0.tvName.text = searchItemModel.tag_name
        // The image is loaded only when pkgimage is non-null; otherwise an image the reused holder
        // showed is cleared. R.mipmap.ic_launcher is passed to both options.
        searchItemModel.pkgimage?.let {
            Glide.with(aContext)
                .load(it)
                .apply(RequestOptions().placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher))
                .into(p0.ivImage)
        } ?: Glide.with(aContext).clear(p0.ivImage)
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000" for red. It throws
        // IllegalArgumentException for anything else.
        if (searchItemModel.tagname_bg_color != null && searchItemModel.tagname_bg_color.isNotEmpty())
            p0.parentCardView.setBackgroundColor(
                Color.parseColor(searchItemModel.tagname_bg_color)
            )
        if (searchItemModel.text_color != null && searchItemModel.text_color.isNotEmpty())
            p0.tvName.setTextColor(
                Color.parseColor(
                    aTagItems[p0.adapterPosition].text_color
                )
            )

        // Clicks report the tag name. A row with a null tag_name produces no callback.
        p0.parentCardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                searchItemModel.tag_name?.let { listener1.onItemClick(it) }
            }
        })

    }

    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): SearchTagAdapter.ViewHolder {
        val view: View =
            LayoutInflater.from(aContext).inflate(R.layout.row_search_trend, p0, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTag: TextView = view.findViewById(R.id.tvTags)
        var tvName: TextView = view.findViewById(R.id.tvname)
        var ivImage: ImageView = view.findViewById(R.id.ivImage)
        var parentCardView: LinearLayout = view.findViewById(R.id.parentCardView)

    }

    interface OnItemClickListener {
        fun onItemClick(tagName: String)
    }
}
