/*
 * Feeds an ExpandableListView with one group per beneficiary, and under every group the same list
 * of booked items. Each group header shows the name with age/gender in smaller grey text, the
 * appointment time reformatted, and a status button. The button's text, colours, background and
 * enabled state come from report availability, booking status and edit mode. Child rows show a
 * bulleted item name, with an inline info icon for packages, and a formatted price. Row views are
 * recycled through holder objects kept in view tags, and setHistoryDetailsData swaps the data and
 * mode in place.
 */
package com.pelrerix.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.pelrerix.R
import com.pelrerix.callback.ItemClickCallback
import com.pelrerix.component.KAButton
import com.pelrerix.misc.Constant
import com.pelrerix.misc.Utility
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.BookingData
import com.pelrerix.model.HistoryDetailsData

/**
 * historyDetailsData may be null, but only getGroupCount tolerates that: it reports zero groups,
 * so the list never asks for groups or children. Every other accessor force-unwraps the data and
 * its arrays.
 */
class OrderDetailsAdapter(
    private val context: Context,
    private var historyDetailsData: HistoryDetailsData?,
    private var isEditMode: Boolean,
    private val callback: ItemClickCallback
) : BaseExpandableListAdapter() {

    /**
     * Caches the child row's subviews once at inflation so recycled rows skip findViewById.
     */
    private class CellHolder {
        internal var txtName: TextView? = null
        internal var txtPrice: TextView? = null
        internal var viewBottom: View? = null
    }

    /**
     * Caches the header's subviews; btnReport.sectionIndex is rewritten on every bind so its click
     * listener knows the current group.
     */
    private class HeaderHolder {
        internal var txtName: TextView? = null
        internal var txtAptTime: TextView? = null
        internal var btnReport: KAButton? = null
        internal var viewSepTop: View? = null
        internal var viewSepBottom: View? = null
    }

    /**
     * groupPosition is ignored, so every beneficiary lists the full bookingDataArray.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return historyDetailsData!!.bookingDataArray!![childPosition]
    }

    /**
     * All ids are 0, which is consistent with hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val cellHolder: CellHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.order_details_cell, parent, false)
            cellHolder = CellHolder()
            cellHolder.txtName = view.findViewById(R.id.order_details_cell_txt_name)
            cellHolder.txtPrice = view.findViewById(R.id.order_details_cell_txt_price)
            cellHolder.viewBottom = view.findViewById(R.id.view_bottom_divider)
            // The holder is stored under the R.string.holder key and must be read back with that
            // same key. Header views instead use the unkeyed tag, so the two view types keep their
            // holders in different tag slots.
            view.setTag(R.string.holder, cellHolder)
        } else {
            cellHolder = view.getTag(R.string.holder) as CellHolder
        }
        val data = getChild(groupPosition, childPosition) as BookingData
        decorateCellData(
            cellHolder,
            data
        )
        // The last child closes its group with a separator-coloured divider and 16 px of bottom
        // padding. Other rows get a lightest-gray divider and zero padding. The else branch must
        // reset both, because a recycled view may still carry the last-row styling.
        if (childPosition == historyDetailsData!!.bookingDataArray!!.size - 1) {
            cellHolder.viewBottom!!.visibility = View.VISIBLE
            cellHolder.viewBottom!!.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_separator
                )
            )
            cellHolder.txtName!!.setPadding(0, 0, 0, 16)
            cellHolder.txtPrice!!.setPadding(0, 0, 0, 16)
        } else {
            cellHolder.viewBottom!!.visibility = View.VISIBLE
            cellHolder.viewBottom!!.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.color_lightest_gray
                )
            )
            cellHolder.txtName!!.setPadding(0, 0, 0, 0)
            cellHolder.txtPrice!!.setPadding(0, 0, 0, 0)
        }
        return view!!
    }

    /**
     * Sets a bulleted name and the price via the R.string.price format string. For packages it
     * rebuilds the name with REPLACE_STRING appended and covers that token with an ImageSpan.
     * Example: objectName "Lipid" gives " Lipid [GO]", where start = 7 and the icon spans 7..11.
     */
    private fun decorateCellData(cellHolder: CellHolder, data: BookingData) {
        var str = " " + data.objectName
        str = String.format("%s", str)
        var content: Spannable = SpannableString(str)
        content.setSpan(BulletSpan(), 0, content.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        cellHolder.txtName!!.text = content
        var priceStr = context.resources.getString(R.string.price)
        priceStr = String.format(priceStr, data.price.toString())
        cellHolder.txtPrice!!.text = priceStr
        if (data.isPackage) {
            str = " " + data.objectName + " " + REPLACE_STRING
            cellHolder.txtName!!.text = str
            var infoIcon = ContextCompat.getDrawable(context, R.drawable.ic_info_blue)
            // The icon is a square sized to the TextView's line height, so it matches the text
            // line.
            val imgHeight = cellHolder.txtName!!.lineHeight
            infoIcon?.setBounds(0, 0, imgHeight, imgHeight)
            content = SpannableStringBuilder(str)
            val what = if (infoIcon != null) ImageSpan(infoIcon, ImageSpan.ALIGN_BOTTOM) else null
            val start = str.indexOf(REPLACE_STRING)
            content.setSpan(what, start, start + REPLACE_STRING.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The bullet spans the whole string, icon included, so the package row keeps the same
            // bullet as plain rows.
            content.setSpan(BulletSpan(), 0, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            cellHolder.txtName!!.text = content
        }
    }

    /**
     * Every group reports the same count, the size of bookingDataArray.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return historyDetailsData!!.bookingDataArray!!.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return historyDetailsData!!.beneficiaries!![groupPosition]
    }

    /**
     * This is the only null-tolerant accessor; a null data object or beneficiary list yields no
     * groups.
     */
    override fun getGroupCount(): Int {
        return historyDetailsData?.beneficiaries?.size ?: 0
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    /**
     * Expanding the group on every bind keeps all groups open; a user collapse is undone at the
     * next redraw.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        (parent as ExpandableListView).expandGroup(groupPosition)
        val headerHolder: HeaderHolder
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.order_details_sec_header, parent, false)!!
            headerHolder = HeaderHolder()
            headerHolder.txtName = view.findViewById(R.id.order_details_txt_name)
            headerHolder.viewSepTop = view.findViewById(R.id.order_details_view_top_sep)
            headerHolder.viewSepBottom = view.findViewById(R.id.order_details_view_bottom_sep)
            // The bottom separator is hidden once at inflation and never shown again by this
            // adapter.
            headerHolder.viewSepBottom!!.visibility = View.GONE
            headerHolder.txtAptTime = view.findViewById(R.id.order_details_txt_apt_time)
            headerHolder.btnReport = view.findViewById(R.id.order_details_btn_report)
            // The listener is created only when a header is inflated. It reads sectionIndex from
            // the clicked button at click time, because a recycled header may now show a different
            // group.
            headerHolder.btnReport!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val reportBtn = view as KAButton
                    callback.onItemClick(view, getGroup(reportBtn.sectionIndex) as BeneficiaryObject)
                }
            })
            view.setTag(headerHolder)
        } else {
            headerHolder = view.tag as HeaderHolder
        }
        headerHolder.btnReport!!.sectionIndex = groupPosition
        val data = historyDetailsData!!.beneficiaries!![groupPosition]
        // Example: age 34 and gender "F" give ", 34/F". For the name "Name, 34/F", start = 4, so
        // the span covers ", 34/F" and shrinks it to 75% size.
        val genderAge = ", " + data.age + "/" + data.gender
        val resources = context.resources
        val name = String.format("%s%s", data.objectName, genderAge)
        val start = name.indexOf(genderAge)
        // BufferType.SPANNABLE makes the stored text a Spannable, which the casts below rely on to
        // add spans afterwards.
        headerHolder.txtName!!.setText(name, TextView.BufferType.SPANNABLE)
        headerHolder.txtName!!.setTextColor(ContextCompat.getColor(context, R.color.color_mid_gray))
        (headerHolder.txtName!!.text as Spannable).setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    resources,
                    R.color.color_mid_gray,
                    null
                )
            ), start, name.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        (headerHolder.txtName!!.text as Spannable).setSpan(
            RelativeSizeSpan(0.75f),
            start,
            name.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Reparses aptTime from a 24-hour "yyyy-MM-dd HH:mm:ss" string into "MMM d, yyyy hh:mm a",
        // so a time of 14:30:00 shows as 02:30 PM.
        val str = Utility.stringFromDate(
            Utility.dateFromString(
                data.aptTime!!,
                "yyyy-MM-dd HH:mm:ss"
            ), "MMM d, yyyy hh:mm a"
        )
        headerHolder.txtAptTime!!.setText(str, TextView.BufferType.SPANNABLE)
        // Branch order sets priority: an available report wins over any status, then cancelled,
        // then collected/lab states, then the edit-mode cancel action, then in-progress. Anything
        // else hides the button. Each shown branch sets VISIBLE, because a recycled header may
        // have been hidden by the fallback.
        if (data.isReportAvailable) {
            headerHolder.btnReport!!.text = context.resources.getString(R.string.report)
            headerHolder.btnReport!!.setEnabled(true)
            headerHolder.btnReport!!.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.round_corner_fill_button
                )
            )
            headerHolder.btnReport!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            headerHolder.btnReport!!.visibility = View.VISIBLE
            return view
        } else if (data.bookingStatus == Constant.BookingStatus.CANCELED) {
            headerHolder.btnReport!!.text = context.resources.getString(R.string.cancelled)
            headerHolder.btnReport!!.setTextColor(ContextCompat.getColor(context, R.color.color_red_light))
            headerHolder.btnReport!!.setEnabled(false)
            headerHolder.btnReport!!.visibility = View.VISIBLE
            headerHolder.btnReport!!.setBackgroundResource(R.drawable.round_corner_add_report)
            // The cast requires round_corner_add_report to be a shape drawable. Its fill is
            // recoloured for each status, on this button's own copy (mutate) of the shared shape.
            val shape = headerHolder.btnReport!!.background.mutate() as GradientDrawable
            headerHolder.btnReport!!.setPadding(16, 8, 16, 8)
            shape.setColor(context.resources.getColor(R.color.color_light_violet))
            headerHolder.btnReport!!.setTextColor(context.resources.getColor(R.color.color_red))
            return view
        } else if (data.bookingStatus == Constant.BookingStatus.SAMPLE_COLLECTED ||
            data.bookingStatus == Constant.BookingStatus.SUBMITTED_TO_LAB ||
            data.bookingStatus == Constant.BookingStatus.REPORT_RECEIVED
        ) {
            headerHolder.btnReport!!.text = context.resources.getString(R.string.sample_collected)
            headerHolder.btnReport!!.setTextColor(ContextCompat.getColor(context, R.color.color_green))
            // Clearing the background first and then setting the resource gives a fresh drawable
            // whose mutated copy is recoloured below.
            headerHolder.btnReport!!.setBackgroundDrawable(null)
            headerHolder.btnReport!!.setEnabled(false)
            headerHolder.btnReport!!.visibility = View.VISIBLE
            headerHolder.btnReport!!.setBackgroundResource(R.drawable.round_corner_add_report)
            val shape = headerHolder.btnReport!!.background.mutate() as GradientDrawable
            headerHolder.btnReport!!.setPadding(16, 8, 16, 8)
            shape.setColor(context.resources.getColor(R.color.up_com_bg))
            headerHolder.btnReport!!.setTextColor(context.resources.getColor(R.color.color_light_black))
            return view
        } else if (isEditMode && (data.bookingStatus == Constant.BookingStatus.RESCHEDULED ||
            data.bookingStatus == Constant.BookingStatus.INPROGRESS)
        ) {
            headerHolder.btnReport!!.text = context.resources.getString(R.string.cancel)
            headerHolder.btnReport!!.setEnabled(true)
            headerHolder.btnReport!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            headerHolder.btnReport!!.setBackgroundDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.round_corner_red_fill_button
                )
            )
            headerHolder.btnReport!!.visibility = View.VISIBLE
            return view
        } else if (!isEditMode && (data.bookingStatus == Constant.BookingStatus.RESCHEDULED ||
            data.bookingStatus == Constant.BookingStatus.INPROGRESS ||
            data.bookingStatus == Constant.BookingStatus.PARTIAL_COLLECTION)
        ) {
            headerHolder.btnReport!!.text = context.resources.getString(R.string.in_progress)
            headerHolder.btnReport!!.setTextColor(ContextCompat.getColor(context, R.color.color_brown_light))
            headerHolder.btnReport!!.setBackgroundDrawable(null)
            headerHolder.btnReport!!.setEnabled(false)
            headerHolder.btnReport!!.visibility = View.VISIBLE
            headerHolder.btnReport!!.setBackgroundResource(R.drawable.round_corner_add_report)
            val shape = headerHolder.btnReport!!.background.mutate() as GradientDrawable
            headerHolder.btnReport!!.setPadding(16, 8, 16, 8)
            shape.setColor(context.resources.getColor(R.color.color_yellow_light1))
            headerHolder.btnReport!!.setTextColor(context.resources.getColor(R.color.color_light_black))
            return view
        }
        // This fallback covers every status no branch above matched.
        headerHolder.btnReport!!.visibility = View.GONE
        return view
    }

    /**
     * Returning false means the list cannot track rows by id across data changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    companion object {

        // Placeholder in package names that gets replaced by an info icon
        private val REPLACE_STRING = "[GO]"
    }

    /**
     * Replaces the data and mode without notifying the list; rows refresh only when the adapter is
     * next notified or redrawn.
     */
    fun setHistoryDetailsData(historyDetailsData: HistoryDetailsData, isEditMode: Boolean) {
        this.historyDetailsData = historyDetailsData
        this.isEditMode = isEditMode
    }
}
