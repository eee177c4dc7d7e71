/*
 * Drives a dashboard RecyclerView. The cell types in listItems choose which rows appear, but the
 * content of every row comes from one DashBoardModel. getItemViewType maps each CellData to a view
 * type, onCreateViewHolder inflates the matching holder, and onBindViewHolder hands that holder
 * its own section of the model. Holders nest further adapters for trend charts, upcoming tests,
 * reports, improvement areas and popular tests or packages. Click handlers that start a booking
 * first write the chosen ids into the shared pkg_id list and path_id in BookTestFragment's
 * companion, and only then call OnItemClickListener with an action string, so the listener can
 * read them.
 */
package com.pelrerix.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.flexbox.FlexboxLayoutManager
import com.pelrerix.R
import com.pelrerix.activity.ReportActivity
import com.pelrerix.activity.ReportViewerActivity
import com.pelrerix.component.KAImageButton
import com.pelrerix.fragment.BookTestFragment
import com.pelrerix.fragment.BookTestFragment.Companion.path_id
import com.pelrerix.fragment.BookTestFragment.Companion.pkg_id
import com.pelrerix.misc.Constant.DASHBPOARD_BOOK_AGAIN
import com.pelrerix.misc.Utility.getAgeFromDateString
import com.pelrerix.misc.Utility.graphStringFromDate
import com.pelrerix.misc.Utility.isValidDate
import com.pelrerix.model.CellData
import com.pelrerix.model.DashBoardModel
import com.pelrerix.model.PopularTestPkgModel
import com.pelrerix.model.ReportDetails
import com.pelrerix.model.ReportModel
import com.pelrerix.model.TrendingReportModel
import com.pelrerix.model.UserGroup
import com.viewpagerindicator.CirclePageIndicator

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the row list, the model and the listener at construction. The row list sets count and
 * order, while dataItem alone supplies what each row shows, so two cells of the same type bind the
 * same data.
 */
class BookTestFragmentAdapter(dataList: ArrayList<CellData>, dataItem: DashBoardModel, context: Context, listener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only its size and each element's cellType are read here.
     */
    private var listItems: ArrayList<CellData>
    /**
     * Every holder reads its section from message; a null section leaves that row unbound.
     */
    private var dataItemList: DashBoardModel
    /**
     * Used for inflation in nested adapters, Glide loads, colour and string lookups and starting
     * activities.
     */
    private val mContext: Context
    /**
     * Receives every action string this adapter emits; see OnItemClickListener.
     */
    private val clickListener: OnItemClickListener

    init {
        listItems = dataList
        dataItemList = dataItem
        mContext = context
        clickListener = listener
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and consumed by onCreateViewHolder. TYPE_TEST
         * is also the fallback for any unmatched cell type.
         */
        private const val TYPE_TEST = 0
        private const val TYPE_UP = 1
        private const val TYPE_REPORT = 2
        private const val TYPE_KEY = 3
        private const val TYPE_PROFILE = 4
        private const val TYPE_POPULAR_TEST = 5
        private const val TYPE_POPULAR_PKG = 6
    }

    /**
     * Builds one bar per trend value, at x equal to its index and with height equal to its point,
     * each coloured by that value's color string. Color.parseColor throws IllegalArgumentException
     * for a string it cannot parse, which aborts the chart setup.
     */
    private fun generateBarData(list: List<TrendingReportModel.Value>): BarData {
        val barEntries = getBarEntries(ArrayList(), list)
        val barDataSet = BarDataSet(barEntries, "Bar")
        val intlist: MutableList<Int> = ArrayList()
        for (value in list) {
            intlist.add(Color.parseColor(value.color))
        }
        barDataSet.setColors(*intlist.toIntArray())
        barDataSet.valueTextColor = Color.rgb(60, 220, 78)
        barDataSet.valueTextSize = 10f
        barDataSet.axisDependency = YAxis.AxisDependency.LEFT
        // Bar labels stay hidden; the line dataset draws the numbers instead.
        barDataSet.setDrawValues(false)
        val barData = BarData(barDataSet)
        var barWidth: Float
        val count = list.size
        // Width is in x-axis units, where neighbouring bars sit 1 apart, so fewer values get
        // thinner bars: 1 value gives 0.02, 2 give 0.05, 3 give 0.1, and 4 or more give 0.12.
        barWidth = when (count) {
            1 -> {
                0.02f
            }
            2 -> {
                0.05f
            }
            3 -> {
                0.1f
            }
            else -> {
                0.12f
            }
        }
        barData.barWidth = barWidth
        return  barData
    }

    /**
     * Builds a line over the same x positions and points as generateBarData, so each circle sits
     * on top of its bar. The per-value colours are reused for segments and circles.
     */
    private fun generateLineData(list: List<TrendingReportModel.Value>): LineData {
        val lineData = LineData()
        val entries = getLineEntriesData(ArrayList(), list)
        val set = LineDataSet(entries, "Line")
        val intlist: MutableList<Int> = ArrayList()
        for (value in list) {
            intlist.add(Color.parseColor(value.color))
        }
        set.setColors(*intlist.toIntArray())
        set.lineWidth = 4.5f
        set.setCircleColors(*intlist.toIntArray())
        set.circleRadius = 5.5f
        set.setDrawCircleHole(true)
        set.setFillColor(Color.rgb(240, 238, 70))
        set.mode = LineDataSet.Mode.LINEAR
        set.setDrawValues(true)
        set.valueTextSize = 10f
        set.valueTextColor = ContextCompat.getColor(mContext, R.color.color_gray)
        set.axisDependency = YAxis.AxisDependency.LEFT
        lineData.addDataSet(set)
        // Formats line labels with one decimal and thousands grouping, e.g. 1234.56 shows as
        // 1,234.6 and 7 as 7.0.
        lineData.setValueFormatter(
                object : ValueFormatter() {
                    var decimalFormat: DecimalFormat = DecimalFormat("###,###,##0.0")

                    override fun getFormattedValue(value: Float, axis: AxisBase): String {
                        return decimalFormat.format(value).toString()
                    }
                }
        )
        return lineData
    }

    /**
     * Appends one entry per value, with x as the list index, to the passed list and returns that
     * same list; callers pass a fresh ArrayList.
     */
    private fun getBarEntries(list: ArrayList<BarEntry>, mData: List<TrendingReportModel.Value>): ArrayList<BarEntry> {
        for (i in mData.indices) {
            list.add(BarEntry(i.toFloat(), mData[i].point.toFloat()))
        }
        return list
    }

    /**
     * Same index-to-point mapping as getBarEntries, producing line Entry objects instead.
     */
    private fun getLineEntriesData(list: ArrayList<Entry>, mData: List<TrendingReportModel.Value>): ArrayList<Entry> {
        for (i in mData.indices) {
            list.add(Entry(i.toFloat(), mData[i].point.toFloat()))
        }
        return list
    }

    /**
     * Configures the CombinedChart inside one trend page view and fills it with bar and line data
     * for mValues. Each findViewById call looks up the same chart, so settings accumulate on one
     * instance. Both y axes are hidden with a floor of 0, the x axis shows date labels at whole
     * steps, and touch and drag are disabled.
     */
    private fun setData(parent: View, mValues: List<TrendingReportModel.Value>) {

        val legend = parent.findViewById<CombinedChart>(R.id.combineChart).legend
        legend.setWordWrapEnabled(true)
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.orientation = Legend.LegendOrientation.HORIZONTAL

        val rightAxis = parent.findViewById<CombinedChart>(R.id.combineChart).axisRight
        rightAxis.setDrawGridLines(false)
        rightAxis.isEnabled = false
        rightAxis.axisMinimum = 0f

        val values = ArrayList<Float>()
        for (value in mValues) {
            values.add(value.point.toFloat() + 2)
        }

        val leftAxis= parent.findViewById<CombinedChart>(R.id.combineChart).axisLeft
        leftAxis.setDrawGridLines(false)
        leftAxis.isEnabled = false
        leftAxis.axisMinimum = 0f

        val xAxis = parent.findViewById<CombinedChart>(R.id.combineChart).xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        // This minimum is overwritten below once the data range is known.
        xAxis.axisMinimum = 0f
        xAxis.granularity = 1f
        // Labels the tick at x = i with the date of mValues[i].
        xAxis.valueFormatter = CategoryBarChartXAxisFormatter(mValues)

        // Holds one bar set and one line set; both are built from the same list, so their x ranges
        // match.
        val data = CombinedData()
        data.setData(generateBarData(mValues))
        data.setData(generateLineData(mValues))

        parent.findViewById<CombinedChart>(R.id.combineChart).axisLeft.setDrawLabels(false)
        parent.findViewById<CombinedChart>(R.id.combineChart).axisRight.setDrawLabels(false)
        parent.findViewById<CombinedChart>(R.id.combineChart).xAxis.setDrawLabels(true)
        parent.findViewById<CombinedChart>(R.id.combineChart).setDrawBarShadow(false)
        parent.findViewById<CombinedChart>(R.id.combineChart).setDrawValueAboveBar(true)
        parent.findViewById<CombinedChart>(R.id.combineChart).description.isEnabled = false
        parent.findViewById<CombinedChart>(R.id.combineChart).setPinchZoom(false)
        parent.findViewById<CombinedChart>(R.id.combineChart).setDrawGridBackground(false)
        parent.findViewById<CombinedChart>(R.id.combineChart).setDrawBorders(false)
        // Pads the x range by a quarter step on each side so the first and last bars keep some
        // room. With 4 values, xMin is 0 and xMax is 3, giving an axis from -0.25 to 3.25.
        xAxis.axisMaximum = data.xMax + 0.25f
        xAxis.axisMinimum = data.xMin - 0.25f

        // Offsets are in pixels: 10 on the left and right, 70 on top and 60 at the bottom.
        parent.findViewById<CombinedChart>(R.id.combineChart).setViewPortOffsets(10f, 70f, 10f, 60f)
        parent.findViewById<CombinedChart>(R.id.combineChart).legend.isEnabled = false
        // Assigning data makes the chart compute its axis ranges, which the left-axis maximum
        // below reads.
        parent.findViewById<CombinedChart>(R.id.combineChart).data = data
        parent.findViewById<CombinedChart>(R.id.combineChart).setTouchEnabled(false)
        parent.findViewById<CombinedChart>(R.id.combineChart).isDragEnabled = false

        // Raises the top of the hidden left axis above the computed maximum for headroom: by 7
        // when that maximum is over 50, otherwise by 1. For example, 80 becomes 87 and 12 becomes
        // 13.
        leftAxis.axisMaximum = (if (leftAxis.axisMaximum > 50) leftAxis.axisMaximum + 7f else leftAxis.axisMaximum + 1f)
        // Bars and line grow upward over one second; invalidate then redraws with the new data.
        parent.findViewById<CombinedChart>(R.id.combineChart).animateY(1000)
        parent.findViewById<CombinedChart>(R.id.combineChart).invalidate()
    }

    /**
     * Shows key as the header and appends each array element's name to tvItem as a bullet, the
     * first as "• " and later ones on new lines; names A and B give "• A\n• B". It appends to
     * tvItem's existing text rather than replacing it. An element that is not an object makes
     * optJSONObject return null and the optString call throw, which its caller catches.
     */
    fun displayLabName(jsonArray: JSONArray, tvHeader: TextView, tvItem: TextView, key: String) {
        tvHeader.text = key
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.optJSONObject(i)
            tvItem.text = (tvItem.text.toString() + (if (i == 0) "• " else "\n• ") + jsonObject.optString("name"))
        }
    }

    /**
     * One row per CellData, whether or not the matching model section is present.
     */
    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Compares the cell type with CellType ordinals, so reordering that enum changes which row
     * each stored value selects. Any value matching none of the six branches becomes TYPE_TEST,
     * the trend chart row.
     */
    override fun getItemViewType(position: Int): Int {
        val celltype = listItems[position].cellType
        return when {
            celltype == BookTestFragment.CellType.CELL_TYPE_UP_TEST.ordinal -> {
                TYPE_UP
            }
            celltype == BookTestFragment.CellType.CELL_TYPE_LATEST_REPORT.ordinal -> {
                TYPE_REPORT
            }
            celltype == BookTestFragment.CellType.CELL_TYPE_IMPROVEMENT_AREA.ordinal -> {
                TYPE_KEY
            }
            celltype == BookTestFragment.CellType.CELL_TYPE_PROFILE.ordinal -> {
                TYPE_PROFILE
            }
            celltype == BookTestFragment.CellType.CELL_TYPE_POPULAR_TEST.ordinal -> {
                TYPE_POPULAR_TEST
            }
            celltype == BookTestFragment.CellType.CELL_TYPE_POPULAR_PKG.ordinal -> {
                TYPE_POPULAR_PKG
            }
            else -> {
                TYPE_TEST
            }
        }
    }

    /**
     * Each holder type reads a fixed section of dataItemList.message and ignores position. When
     * that section, or a nested message or list, is null, the holder is not bound and its views
     * keep whatever they last showed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DashboardHolder) {
            val item = dataItemList.message.trendingReportModel
            if (item != null) {
                holder.bind(item)
            }
        } else if (holder is UPComingHolder) {
            val item = dataItemList.message.upcoming_test
            if (item != null) {
                holder.bind(item)
            }
        } else if (holder is ReportHolder) {
            // The report row binds reportModel.message, the list of report messages, not the model
            // itself.
            val item = dataItemList.message.reportModel
            if (item != null) {
                val message = item.message
                message?.let {
                    holder.bind(message)
                }
            }
        } else if (holder is KeyAreaHolder) {
            val item = dataItemList.message.key_improvement_area
            if (item != null) {
                holder.bind(item)
            }
        } else if (holder is ProfileHolder) {
            val item = dataItemList.message.userModel
            if (item != null) {
                holder.bind(item)
            }
        } else if (holder is PopularPkgHolder) {
            // Both popular rows share popularTestPkgModel.message: this one binds its packages
            // list, the next its tests list.
            val item = dataItemList.message.popularTestPkgModel
            if (item != null) {
                val message = item.message
                if (message != null) {
                    val packages = message.packages
                    packages?.let {
                        holder.bind(it)
                    }
                }
            }
        } else if (holder is PopularTestHolder) {
            val item = dataItemList.message.popularTestPkgModel
            if (item != null) {
                val message = item.message
                if (message != null) {
                    val tests = message.tests
                    tests?.let {
                        holder.bind(it)
                    }
                }
            }
        } else {
            // Reached only for a holder type that onCreateViewHolder never makes; all seven types
            // it returns match a branch above.
            throw IllegalArgumentException()
        }
    }

    /**
     * Inflates the layout for each view type without attaching it to parent, as RecyclerView
     * requires. Unknown types get the trend chart row, as TYPE_TEST does.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_POPULAR_PKG -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_row_popular_pkg, parent, false)
                PopularPkgHolder(view)
            }
            TYPE_POPULAR_TEST -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_row_popular_test, parent, false)
                PopularTestHolder(view)
            }
            TYPE_PROFILE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_profile_row, parent, false)
                ProfileHolder(view)
            }
            TYPE_KEY -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_key_area, parent, false)
                KeyAreaHolder(view)
            }
            TYPE_REPORT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dash_report_row, parent, false)
                ReportHolder(view)
            }
            TYPE_UP -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.upcoming_test_row, parent, false)
                UPComingHolder(view)
            }
            TYPE_TEST -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section, parent, false)
                DashboardHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dashboard_section, parent, false)
                DashboardHolder(view)
            }
        }
    }

    /**
     * Turns an x-axis value into the date label of the trend value at that index via
     * graphStringFromDate. toInt truncates, so 2.0 maps to index 2, and indexes outside the list
     * give an empty label.
     */
    inner class CategoryBarChartXAxisFormatter(private var mValues: List<TrendingReportModel.Value>) : ValueFormatter() {
        override fun getFormattedValue(value: Float): String {
            val index = value.toInt()
            return if (index >= 0 && index < mValues.size) graphStringFromDate(mValues[index].date) else ""
        }

        /**
         * Same lookup, for the overload that also receives the axis.
         */
        override fun getFormattedValue(value: Float, axis: AxisBase?): String {
            val index = value.toInt()
            return if (index >= 0 && index < mValues.size) graphStringFromDate(mValues[index].date) else ""
        }

    }

    //////////////////////////          VIEW HOLDER   ///////////////////////////////////////////
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every dashboard holder implements this; holders typed on Any cast the argument to their
         * concrete list type.
         */
        abstract fun bind(item: T)
    }

    /**
     * Shows trend pages in a ViewPager, one per trending_data entry, with a dot indicator under
     * them.
     */
    inner class DashboardHolder(itemView: View) : BaseViewHolder<TrendingReportModel>(itemView) {
        override fun bind(item: TrendingReportModel) {
            // The adapter is set before the indicator is attached because the indicator reads the
            // pager's adapter.
            val viewpager: ViewPager = itemView.findViewById(R.id.trend_pager)
            viewpager.adapter = TrendAdapter(item.message.trending_data)

            val indicator: CirclePageIndicator = itemView.findViewById(R.id.tips_pageview_indicator)
            indicator.setViewPager(itemView.findViewById(R.id.trend_pager))

            // Reports the "DashBoardTestEdit" action to the listener; this handler sets no shared
            // ids.
            itemView.findViewById<TextView>(R.id.tvAddUser).setOnClickListener {
                clickListener.onItemClick("DashBoardTestEdit")
            }

        }
    }

    /**
     * Pager adapter whose page key is the inflated view itself. That is why isViewFromObject
     * compares the view with the key and destroyItem casts the key back to a View.
     */
    inner class TrendAdapter(private val trendItem: List<TrendingReportModel.TrendingData>) : PagerAdapter() {
        override fun getCount(): Int {
            return trendItem.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        /**
         * Inflates a page, fills the test name and period text, draws its chart through setData,
         * and adds the page to the container before returning it.
         */
        @SuppressLint("SetTextI18n")
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(mContext)
            val view: View = inflater.inflate(R.layout.trend_item_row, container, false)

            view.findViewById<TextView>(R.id.headerTextView).text = trendItem[position].test_name
            view.findViewById<TextView>(R.id.subheaderTextView).text = String.format(trendItem[position].in_last_year)
            setData(view, trendItem[position].values)
            // PagerAdapter leaves adding the page to the container to instantiateItem, so it
            // happens here.
            container.addView(view, 0)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    /**
     * Lists upcoming tests grouped by the keys of item.jsonObject, each key shown as "Last done on
     * <key>" with its tests below, and offers to book them again.
     */
    inner class UPComingHolder(itemView: View) : BaseViewHolder<DashBoardModel.UpcomingTest>(itemView) {
        override fun bind(item: DashBoardModel.UpcomingTest) {
            val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).adapter = UpGridAdapter(item, mContext)

            // On tap, walks every key and rebuilds pkg_id from that key's array, clearing it for
            // each key. After the loop, pkg_id holds the pathlab_pkg_id values of the last key
            // only, and path_id holds the pathlab_id of that array's last element; then
            // DASHBPOARD_BOOK_AGAIN is sent.
            itemView.findViewById<TextView>(R.id.tvAddTest).setOnClickListener {
                try {
                    for (j in 0 until item.jsonObject.names().length()) {
                        val jsonArray = (item.jsonObject[item.jsonObject.names().optString(j)]) as JSONArray
                        pkg_id.clear()
                        for (i in 0 until jsonArray.length()) {
                            pkg_id.add(jsonArray.optJSONObject(i).optString("pathlab_pkg_id"))
                            path_id = jsonArray.optJSONObject(i).optString("pathlab_id")
                        }
                    }
                    clickListener.onItemClick(DASHBPOARD_BOOK_AGAIN)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            itemView.findViewById<RecyclerView>(R.id.gridRecycle).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).adapter = UpGridAdapter(item, mContext)

        }

        /**
         * Inner list with one row per key of the upcoming-tests object.
         */
        inner class UpGridAdapter(val items: DashBoardModel.UpcomingTest, val context: Context) : RecyclerView.Adapter<ViewHolder>() {

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(context).inflate(R.layout.upcomingitem, parent, false))
            }

            override fun getItemCount(): Int {
                // length() counts keys, matching the names() entries looked up in
                // onBindViewHolder.
                return items.jsonObject.length()
            }

            /**
             * Finds the key whose index in names() equals the row position, shows it as the
             * header, and fills a flexbox list with that key's test names. Rows therefore follow
             * names() order, and any exception leaves the row as it was.
             */
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                try {
                    for (j in 0 until items.jsonObject.names().length()) {
                        if(j == holder.adapterPosition){
                            val flexboxLayoutManager =FlexboxLayoutManager(mContext)
                            holder.tvHeader.text = "Last done on ${items.jsonObject.names().optString(j)}"
                            holder.tvItemRecyclerView.layoutManager =flexboxLayoutManager
                            val jsonArray = (items.jsonObject[items.jsonObject.names().optString(j)]) as JSONArray
                            holder.tvItemRecyclerView.adapter = UpItemGridAdapter(jsonArray , mContext)
                            pkg_id.clear()
                            for (i in 0 until jsonArray.length()) {
                                pkg_id.add(jsonArray.optJSONObject(i).optString("pathlab_pkg_id"))
                                path_id = jsonArray.optJSONObject(i).optString("pathlab_id")
                            }
                            holder.tvItemRecyclerView.adapter = UpItemGridAdapter(jsonArray , mContext)
                        }
                    }
                } catch (e: Exception) {
                }

            }

        }

        /**
         * Row views for UpGridAdapter: the key header and the nested flexbox list.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvHeader: TextView = view.findViewById(R.id.upTextheader)
            val tvItemRecyclerView: RecyclerView = view.findViewById(R.id.upItemRecycle)
        }
    }

    /**
     * Shows each element's name from one key's test array as an item in the flexbox list.
     */
    inner class UpItemGridAdapter(val items: JSONArray, val context: Context) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.upcomigheader, parent, false))
        }

        override fun getItemCount(): Int {
            return items.length()
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // An element that is not a JSON object makes optJSONObject return null and this line
            // throw.
            holder.tvItem.text = items.optJSONObject(holder.adapterPosition).optString("name")

        }

    }

    /**
     * Single-text row used by UpItemGridAdapter. The other adapters resolve ViewHolder to the
     * class nested in their own holder, so the same name refers to a different class in each.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvItem: TextView = view.findViewById(R.id.upItemText)
    }


    /**
     * Typed on Any so the bind call in onBindViewHolder accepts the report list. The override
     * casts to List<ReportModel.Message> without checking element types.
     */
    inner class ReportHolder(itemView: View) : BaseViewHolder<Any>(itemView) {
        override fun bind(item: Any) {
            bind(item as List<ReportModel.Message>)
        }

        /**
         * Fills a vertical list of recent reports and opens ReportActivity from the view-all
         * button.
         */
        fun bind(item: List<ReportModel.Message>) {
            val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).adapter = ReportItemAdapter(item, mContext)

            itemView.findViewById<TextView>(R.id.viewAllReportBtn).setOnClickListener {
                mContext.startActivity(Intent(mContext, ReportActivity::class.java))
            }
        }

        /**
         * One row per report message, with the name, a photo or initials, and a button that opens
         * that report.
         */
        inner class ReportItemAdapter(val items: List<ReportModel.Message>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(context).inflate(R.layout.dash_report_row_item, parent, false))
            }

            override fun getItemCount(): Int {
                return items.size
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val data = items[holder.adapterPosition]

                holder.tvName.text = data.patient_name
                // Words of the trimmed name split on whitespace, used for initials when there is
                // no photo.
                val parts: List<String> = data.patient_name.trim().split("\\s+".toRegex())

                // A non-empty profile_pic URL is loaded with Glide, with profile_icon shown while
                // loading and on error. The initials view is made invisible, so it still keeps its
                // space.
                if (data.profile_pic != null && data.profile_pic!!.isNotEmpty()) {
                    Glide.with(mContext)
                            .load(data.profile_pic)
                            .apply(RequestOptions().placeholder(R.drawable.profile_icon)
                                    .error(R.drawable.profile_icon))
                            .into(holder.userImage)
                    holder.userImage.visibility = View.VISIBLE
                    holder.tvProfile.visibility = View.INVISIBLE
                } else {
                    try{
                        holder.userImage.visibility = View.INVISIBLE
                        holder.tvProfile.visibility = View.VISIBLE

                        // Initials are the first letters of the first two words: "Alpha Beta
                        // Gamma" gives "AB" and "Alpha" gives "A". A blank name splits to one
                        // empty word whose substring throws; the catch absorbs it and leaves the
                        // previous text.
                        holder.tvProfile.text = String.format(if (parts.size > 1) {
                           (parts[0].substring(0, 1) + parts[1].substring(0, 1))
                        } else {
                            parts[0].substring(0, 1)
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Builds the report details the viewer reads and starts ReportViewerActivity with
                // FLAG_ACTIVITY_CLEAR_TOP. If a viewer is already in the task, the activities
                // above it are closed instead of another viewer being stacked.
                holder.tvClick.setOnClickListener {
                    val sendReportData = ReportDetails()
                    sendReportData.setSmartAvail(data.is_smart_report_available.toString())
                    sendReportData.setPatientId(data.patient_id)
                    sendReportData.setLabId(data.pathlab_id)
                    sendReportData.setServiceId(data.path_service_id)
                    val reportViewerIntent = Intent(mContext, ReportViewerActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra("report_id", data.report_id)
                        putExtra("keyArea", "1")
                        putExtra("reportObject", sendReportData)
                    }
                    mContext.startActivity(reportViewerIntent)
                }

                var genValid = false
                if (data.patient_gender != null && (data.patient_gender.equals("m", ignoreCase = true) || data.patient_gender.equals("f", ignoreCase = true))) {
                    genValid = true
                }

                var isAgeValid = true
                if (data.patient_age == null || data.patient_age.isEmpty()) {
                    isAgeValid = false
                }

                if ((isAgeValid || genValid) && (isAgeValid && genValid)) {
                    val text = data.patient_gender + ", " + data.patient_age + " Yrs"
                    holder.tvUserGender.text = String.format(text)
                }
                holder.tvUserGender.visibility = View.GONE

            }

        }

        /**
         * Views of one report row; the binder keeps exactly one of userImage and tvProfile
         * visible.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.name)
            val tvUserGender: TextView = view.findViewById(R.id.tvUserGender)
            val tvClick: TextView = view.findViewById(R.id.view_Report)
            val userImage: CircleImageView = view.findViewById(R.id.userImage)
            val tvProfile: TextView = view.findViewById(R.id.tvProfileReport)
        }
    }


    /**
     * Shows improvement areas as cards, one per key of item.jsonObject, each listing its lab names
     * as red bullets. The addTest button sends "ShowReport".
     */
    inner class KeyAreaHolder(itemView: View) : BaseViewHolder<DashBoardModel.KeyImprovementArea>(itemView) {
        override fun bind(item: DashBoardModel.KeyImprovementArea) {
            val flexboxLayoutManager = FlexboxLayoutManager(mContext)
            // FlexboxLayoutManager wraps the cards onto as many lines as needed.
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).layoutManager = flexboxLayoutManager
            itemView.findViewById<RecyclerView>(R.id.gridRecycle).adapter = KeyGridAdapter(item.jsonObject, mContext)

            itemView.findViewById<TextView>(R.id.addTest).setOnClickListener {
                clickListener.onItemClick("ShowReport")
            }
        }

        /**
         * Adapter over a JSONObject whose keys become headers and whose values are arrays of
         * objects carrying a name.
         */
        inner class KeyGridAdapter(val items: JSONObject, val context: Context) : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(context).inflate(R.layout.key_area_item, parent, false))
            }

            override fun getItemCount(): Int {
                return items.length()
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.tvItem.tag = position
                try {
                    // As in UpGridAdapter, a row binds the key whose index in names() equals its
                    // position.
                    for (j in 0 until items.names().length()) {
                        if (j == holder.adapterPosition) {
                            try {
                                // The inner catch lets the colouring below run even when the value
                                // is not an array or an element is not an object.
                                val jsonArray = items[items.names().optString(j)] as JSONArray
                                displayLabName(jsonArray, holder.tvHeader, holder.tvItem, items.names().getString(j))
                            } catch (e: Exception) {
                            }
                            // Color every bullet character red
                            val spannableString = SpannableString(holder.tvItem.text.toString())
                            // Each bullet found gets a one-character span. With the text "• A\n•
                            // B", spans go at 0 and 4, and the search ends when indexOf returns
                            // -1.
                            var index = holder.tvItem.text.toString().indexOf("•", 0, false)
                            while (index >= 0) {
                                spannableString.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(mContext.resources, R.color.color_red, null)), index, index + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                                index = holder.tvItem.text.toString().indexOf("•", index + 1, false)
                            }
                            holder.tvItem.text = spannableString
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Header and bullet-list views of one improvement-area card.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvHeader: TextView = view.findViewById(R.id.tvheader)
            val tvItem: TextView = view.findViewById(R.id.tvItem)
        }
    }


    /**
     * Shows the user's name, gender and age, a photo or initials, and an edit button.
     */
    inner class ProfileHolder(itemView: View) : BaseViewHolder<UserGroup.Message>(itemView) {
        @SuppressLint("SetTextI18n")
        override fun bind(item: UserGroup.Message) {
            itemView.findViewById<TextView>(R.id.textUsername).text = item.name
            var genValid = false
            if (item.gender != null && (item.gender.equals("m", ignoreCase = true) || item.gender.equals("f", ignoreCase = true))) {
                genValid = true
            }

            var isDobValid = false
            // dob must pass isValidDate with the yyyy-MM-dd pattern, e.g. 1990-05-01, before an
            // age is derived from it.
            if (item.dob!=null && isValidDate(item.dob!!, "yyyy-MM-dd")) {
                isDobValid = true
            }

            // The condition holds only when both gender and dob checks pass. Then the line shows
            // the gender as stored plus the age from getAgeFromDateString, as in "m, <age> Yrs";
            // otherwise the line is hidden.
            if ((isDobValid || genValid) && (isDobValid && genValid)) {
                val text = item.gender + ", " + getAgeFromDateString(item.dob, "yyyy-MM-dd") + " Yrs"
                itemView.findViewById<TextView>(R.id.textUserGender).text = String.format(text)
                itemView.findViewById<TextView>(R.id.textUserGender).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.textUserGender).visibility = View.GONE
            }

            try {
                // Initials follow the same rule as report rows: the first letters of the first two
                // words. A blank name throws inside the try after the initials view is made
                // visible, leaving its text as it was.
                val user: List<String> = item.name.trim().split("\\s+".toRegex())
                if (item.profile_pic != null && item.profile_pic!!.isNotEmpty()) {
                    Glide.with(mContext)
                        .load(item.profile_pic)
                        .apply(RequestOptions().placeholder(R.drawable.profile_icon)
                            .error(R.drawable.profile_icon))
                        .into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                    itemView.findViewById<CircleImageView>(R.id.profileImage).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvProfile).visibility = View.INVISIBLE
                } else {
                    itemView.findViewById<CircleImageView>(R.id.profileImage).visibility = View.INVISIBLE
                    itemView.findViewById<TextView>(R.id.tvProfile).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvProfile).text = String.format(if (user.size > 1) {
                        ((user[0]).substring(0, 1) + (user[1]).substring(0, 1))
                    } else {
                        ((user[0]).substring(0, 1))
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Sends "ChangeProfile". Each bind replaces the previous click handler, since a view
            // holds only one.
            itemView.findViewById<KAImageButton>(R.id.profileEdit).setOnClickListener {
                clickListener.onItemClick("ChangeProfile")
            }
        }

    }

    /**
     * Horizontal strip of popular tests; bind(Any) casts to List<PopularTestPkgModel.Test>.
     */
    inner class PopularTestHolder(itemView: View) : BaseViewHolder<Any>(itemView) {
        override fun bind(item: Any) {
            bind(item as List<PopularTestPkgModel.Test>)
        }


        fun bind(item: List<PopularTestPkgModel.Test>) {
            val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.popularTestRecycle).layoutManager = layoutManager
            itemView.findViewById<RecyclerView>(R.id.popularTestRecycle).adapter = PopularTestItemAdapter(item, mContext)
        }

        /**
         * For each test, shows the name, image, a short tag and price, and selects the test for
         * booking on tap.
         */
        inner class PopularTestItemAdapter(val items: List<PopularTestPkgModel.Test>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_item_popular_test, parent, false))
            }

            override fun getItemCount(): Int {
                return items.size
            }

            @SuppressLint("UseCompatLoadingForDrawables")
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val keys = items[holder.adapterPosition]
                holder.tvName.text = keys.test_name
                // Hyphens become spaces before splitting, so "25-OH Vitamin" yields the words 25,
                // OH and Vitamin.
                val spacedName = keys.test_name.replace("-", " ")
                val txtName: List<String> = spacedName.split("\\s+".toRegex())
                if (keys.pkgimage != null) {
                    Glide.with(mContext).load(keys.pkgimage)
                        .apply(RequestOptions().placeholder(R.mipmap.ic_launcher)
                            .error(R.mipmap.ic_launcher))
                        .into(holder.ivImage)
                }
                // The tag prefers a number from the first two characters of the first word.
                // "25-OH" gives "25", and "07x" gives "7" because toInt drops the leading zero.
                // "Lipid Profile" fails to parse and falls back to the initials "LP", and "CBC"
                // falls back to "C". A first word of one character leaves the tag text unset for
                // this bind.
                if (txtName[0].length > 1) {
                    try {
                        holder.tvTags.text =
                            String.format("" + txtName[0].substring(0, 2).toInt())
                    } catch (e: Exception) {
                        holder.tvTags.text = String.format(if (txtName.size > 1) {
                            ((txtName[0]).substring(0, 1) + (txtName[1]).substring(0, 1))
                        } else {
                            ((txtName[0]).substring(0, 1))
                        })
                    }
                }
                // Color.parseColor throws IllegalArgumentException on an unparseable string, and
                // nothing in this method catches it; the same holds for text_color.
                if (keys.color != null) {
                    holder.tvTags.setBackgroundColor(Color.parseColor(keys.color))
                }

                if (keys.text_color != null) {
                    holder.tvTags.setTextColor(Color.parseColor(keys.text_color))
                }

                // R.string.price is used as a format pattern, with test_cost as its argument.
                holder.rowItemPrice.text = String.format(mContext.resources.getString(R.string.price), keys.test_cost)
                // Replaces the shared selection with this single test id and its lab before
                // notifying. It then passes the tapped layout through onItemClickView.
                holder.parentLay.setOnClickListener {
                    pkg_id.clear()
                    pkg_id.add(keys.pathtest_id)
                    path_id = keys.pathlab_id
                    clickListener.onItemClick("PopularTest")

                    clickListener.onItemClickView(holder.parentLay)
                    val location = IntArray(2)
                    holder.rowItemBg.getLocationInWindow(location)
                }
            }
        }

        /**
         * Views of one popular-test card.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvTestName)
            val ivImage: ImageView = view.findViewById(R.id.ivImage)
            val tvTags: TextView = view.findViewById(R.id.tvTags)
            val parentLay: LinearLayout = view.findViewById(R.id.parentLay)
            val rowItemPrice: TextView = view.findViewById(R.id.row_item_price)
            val rowItemBg: CardView = view.findViewById(R.id.rowItemBg)
        }
    }

    /**
     * Shows popular packages in a ViewPager, casting bind(Any) to
     * List<PopularTestPkgModel.Package>.
     */
    inner class PopularPkgHolder(itemView: View) : BaseViewHolder<Any>(itemView) {
        override fun bind(item: Any) {
            bind(item as List<PopularTestPkgModel.Package>)
        }

        fun bind(item: List<PopularTestPkgModel.Package>) {

            itemView.findViewById<ViewPager>(R.id.popularViewpager).adapter = PopularViewpagerAdapter(item)
            // A 20 px page gap, 25 px of padding on each side and clipToPadding off let
            // neighbouring pages show at the edges.
            itemView.findViewById<ViewPager>(R.id.popularViewpager).pageMargin = 20
            itemView.findViewById<ViewPager>(R.id.popularViewpager).clipToPadding = false
            itemView.findViewById<ViewPager>(R.id.popularViewpager).setPadding(25, 0, 25, 0)
        }

        /**
         * Page adapter keyed by the inflated view, as in TrendAdapter.
         */
        inner class PopularViewpagerAdapter(private val trendItem: List<PopularTestPkgModel.Package>) : PagerAdapter() {
            override fun getCount(): Int {
                return trendItem.size
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            @SuppressLint("SetTextI18n")
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val inflater = LayoutInflater.from(mContext)
                val view: View = inflater.inflate(R.layout.row_item_popular_pkg, container, false)

                val data = trendItem[position]

                view.findViewById<TextView>(R.id.tvPkgAmount).text = String.format(mContext.resources.getString(R.string.price), data.package_mrp)
                // The MRP is struck through by adding the paint flag while keeping the existing
                // flags, and shown beside the actual cost.
                view.findViewById<TextView>(R.id.tvPkgAmount).paintFlags = view.findViewById<TextView>(R.id.tvPkgAmount).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                view.findViewById<TextView>(R.id.tvPkgCost).text = String.format(mContext.resources.getString(R.string.price), data.package_cost)

                view.findViewById<TextView>(R.id.tvpkgName).text = data.test_name
                view.findViewById<TextView>(R.id.tvtestCount).text = String.format(data.param_count.toString() + " parameters")


                // Page counter such as "1/5" for the first of five packages.
                val number = (position + 1).toString() + "/" + trendItem.size
                view.findViewById<TextView>(R.id.popular_package_txt_number).text = number


                Glide.with(mContext).load(data.pkgimage).into(view.findViewById<ImageView>(R.id.pkgImage))

                // Both taps replace the shared selection with this package and its lab. The button
                // sends "PopularPkg"; the rest of the card sends "PopularPkgDetail".
                view.findViewById<TextView>(R.id.addTest).setOnClickListener {
                    pkg_id.clear()
                    pkg_id.add(data.package_id)
                    path_id = data.pathlab_id
                    clickListener.onItemClick("PopularPkg")
                }

                view.findViewById<RelativeLayout>(R.id.parentView).setOnClickListener {
                    pkg_id.clear()
                    pkg_id.add(data.package_id)
                    path_id = data.pathlab_id
                    clickListener.onItemClick("PopularPkgDetail")
                }

                // As in TrendAdapter, the page is added here and returned as its own key.
                container.addView(view, 0)
                return view
            }


            /**
             * Removes the view created for this page when the pager drops it.
             */
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
    }


    /**
     * Callback to the hosting screen. onItemClick carries one of DashBoardTestEdit,
     * DASHBPOARD_BOOK_AGAIN, ShowReport, ChangeProfile, PopularTest, PopularPkg or
     * PopularPkgDetail. The actions from upcoming, popular-test and popular-package taps arrive
     * after pkg_id and path_id are set.
     */
    interface OnItemClickListener {
        fun onItemClick(action: String)
        /**
         * Called only by the popular-test card, right after onItemClick, with its parent layout.
         */
        fun onItemClickView(view: View)
    }

}
