/*
 * Shows coupons in an expandable list, split into a group of valid coupons (couponStatus 1) and a
 * group of invalid ones, each under a string-resource header. The init block and setListValues
 * both call createListItems, which first swaps the selected coupon to the front of values and then
 * fills the header list and the header-to-children map that every getter reads. Child views mark
 * the coupon whose objectName matches selectedCouponId with a filled radio icon and yellow
 * background, and show the rupee amount in couponMessage in green. Group views expand themselves
 * whenever they are drawn, so the list is never shown collapsed.
 */
package com.pelrerix.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.pelrerix.R
import com.pelrerix.model.CouponData
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * values must be non-null when the adapter is built, because the init block dereferences it with
 * !! at once.
 */
class ValidCouponAdapter(
        private val context: Context,
        private var values: ArrayList<CouponData>?,
        private val selectedCouponId: String?
) : BaseExpandableListAdapter() {

    /**
     * Holds zero, one or two header titles, valid first when present; their positions are the
     * group positions.
     */
    private val listDataHeader: MutableList<String>
    /**
     * Keyed by the header titles in listDataHeader, so each group's children are found through its
     * title.
     */
    private val listDataChild: HashMap<String, List<CouponData>>

    override fun getChild(groupPosition: Int, childPositon: Int): Any? {

        // Turns the group position into its title, then takes the child at childPositon from that
        // title's list.
        return this.listDataChild[this.listDataHeader[groupPosition]]!!.get(childPositon)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {

        return 0
    }

    override fun getChildView(groupPosition: Int, position: Int, isLastChild: Boolean, view: View?, parent: ViewGroup): View {

        var convertView = view
        val viewHolder: ViewHolder

        // A null view means nothing can be recycled, so the cell is inflated and its views are
        // stored once in a ViewHolder tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.valid_coupon_cell, parent, false)
            viewHolder = ViewHolder()

            viewHolder.txtDesc = convertView!!.findViewById(R.id.valid_coupon_cell_txt_desc)
            viewHolder.txtCouponCode = convertView.findViewById(R.id.valid_coupon_txt_coupon_code)
            viewHolder.txtCouponType = convertView.findViewById(R.id.valid_coupon_txt_coupon_type)
            viewHolder.imgSelection = convertView.findViewById(R.id.valid_coupon_img_selection)
            viewHolder.viewBG = convertView.findViewById(R.id.valid_coupon_bg)

            convertView.setTag(viewHolder)

        } else {

            viewHolder = convertView.tag as ValidCouponAdapter.ViewHolder
        }

        configureCell(viewHolder, groupPosition, position)

        return convertView
    }

    /**
     * Any exception while binding, such as a null couponMessage, is only printed, and the cell
     * keeps whatever it showed before.
     */
    private fun configureCell(viewHolder: ViewHolder, groupPosition: Int, childPosition: Int) {
        try {

            val objModel = getChild(groupPosition, childPosition) as CouponData

            viewHolder.txtCouponCode!!.text = objModel.objectName

            viewHolder.txtCouponType!!.text = objModel.desc

            val spannable: Spannable
            val rupeeIndex: Int

            var message = objModel.couponMessage

            // A couponMessage without "₹" gives -1 here, and is then shown without the green span.
            rupeeIndex = message!!.indexOf("₹")

            spannable = SpannableString(objModel.couponMessage)
            // Example: for the message "Save ₹50 now" and a disocunt whose text is "50",
            // rupeeIndex is 5 and the green span covers 5 to 8, exactly "₹50".
            if (rupeeIndex >= 0) spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(context.resources, R.color.color_green, null)),
                    rupeeIndex, rupeeIndex + 1 + objModel.disocunt.toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            viewHolder.txtDesc!!.text = spannable

            // The match ignores case. Both branches set the icon and the background, so a recycled
            // cell never keeps the previous coupon's highlight.
            if (selectedCouponId != null && selectedCouponId.equals(objModel.objectName, ignoreCase = true)) {

                viewHolder.imgSelection!!.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.radio_on, null))
                viewHolder.viewBG!!.setBackgroundResource(R.drawable.lined_yellow_bg)
            } else {

                viewHolder.imgSelection!!.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.radio_off, null))
                viewHolder.viewBG!!.setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.color_white, null))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun getChildrenCount(groupPosition: Int): Int {

        return this.listDataChild[this.listDataHeader[groupPosition]]!!.size
    }

    override fun getGroup(groupPosition: Int): Any {

        return this.listDataHeader.get(groupPosition)
    }

    override fun getGroupCount(): Int {

        return this.listDataHeader.size
    }

    override fun getGroupId(groupPosition: Int): Long {

        return 0
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?, parent: ViewGroup): View {

        var convertView = view
        val viewHolder: GroupHolder
        (parent as ExpandableListView).expandGroup(groupPosition)

        if (convertView == null) {

            // The styling below runs only when a header is inflated. Recycled headers keep it, so
            // only the title is set on every bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.test_details_header, parent, false)
            viewHolder = GroupHolder()

            viewHolder.txtName = convertView!!.findViewById(R.id.test_details_header_txt_name)
            TextViewCompat.setTextAppearance(viewHolder.txtName!!, R.style.TextStyleGeneral)

            viewHolder.viewSeperator = convertView.findViewById(R.id.details_header_selerator)
            viewHolder.viewSeperator!!.visibility = View.GONE

            viewHolder.viewRoot = convertView.findViewById(R.id.details_header_root_view)
            viewHolder.viewRoot!!.setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.color_group_header, null))

            viewHolder.viewTop = convertView.findViewById(R.id.details_header_view_top)
            viewHolder.viewTop!!.setBackgroundColor(Color.TRANSPARENT)
            val params = viewHolder.viewTop!!.layoutParams as RelativeLayout.LayoutParams
            // setMargins takes pixels, so this right margin is 16 px whatever the screen density.
            params.setMargins(0, 0, 16, 0)
            viewHolder.viewTop!!.layoutParams = params

            viewHolder.imgIndicator = convertView.findViewById(R.id.test_details_indicator)
            viewHolder.imgIndicator!!.visibility = View.GONE

            convertView.tag = viewHolder

        } else {

            viewHolder = convertView.tag as GroupHolder
        }

        // The header text is the title string returned by getGroup.
        viewHolder.txtName!!.text = getGroup(groupPosition) as String

        return convertView
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Coupons in the invalid group can be selected too.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {

        return true
    }

    private class ViewHolder {

        var txtDesc: TextView? = null
        var txtCouponCode: TextView? = null
        var txtCouponType: TextView? = null
        var viewBG: LinearLayout? = null
        var imgSelection: ImageView? = null
    }

    private class GroupHolder {

        var txtName: TextView? = null
        var viewSeperator: View? = null
        var imgIndicator: ImageView? = null
        var viewRoot: RelativeLayout? = null
        var viewTop: RelativeLayout? = null
    }

    init {

        // These must be created before createListItems runs, since it clears and fills them.
        listDataHeader = ArrayList()
        listDataChild = HashMap()

        createListItems()
    }

    /**
     * Example: statuses [1, 0, 1] give group 0 with the two valid coupons and group 1 with the
     * invalid one. If all coupons share one status there is one group, and an empty list gives
     * none.
     */
    private fun createListItems() {

        listDataHeader.clear()
        this.listDataChild.clear()

        val validList = ArrayList<CouponData>()
        val invalidList = ArrayList<CouponData>()

        // The swap happens before the split, so the selected coupon comes first within its own
        // group.
        shortCouponData()

        for (i in values!!.indices) {

            // Only status 1 counts as valid. Any other value puts the coupon in the invalid group.
            if (values!![i].couponStatus == 1) {

                validList.add(values!![i])

            } else {

                invalidList.add(values!![i])
            }
        }

        if (!validList.isEmpty()) {

            listDataHeader.add(context.resources.getString(R.string.select_valid_coupons))
            listDataChild.put(listDataHeader[0], validList)

            if (!invalidList.isEmpty()) {

                listDataHeader.add(context.resources.getString(R.string.invalid_coupons))
                listDataChild.put(listDataHeader[1], invalidList)
            }

        } else if (!invalidList.isEmpty()) {

            listDataHeader.add(context.resources.getString(R.string.invalid_coupons))
            listDataChild.put(listDataHeader[0], invalidList)
        }
    }

    // Moves the selected coupon to the top of the list.
    private fun shortCouponData() {

        var index = -1

        // A null or empty selectedCouponId leaves the order unchanged. Otherwise the first coupon
        // whose objectName matches, ignoring case, is used.
        if (selectedCouponId != null && selectedCouponId.length > 0) {

            if (values!!.size != 0) {

                for (i in values!!.indices) {

                    if (values!![i].objectName.equals(selectedCouponId, ignoreCase = true)) {

                        index = i
                        break
                    }
                }
            }
        }

        if (index >= 0) {

            // This is a swap, not a shift. With index 3, the old first coupon moves to position 3.
            // The list the caller passed is changed in place.
            Collections.swap(values!!, index, 0)
        }
    }

    /**
     * Replaces the data and rebuilds both groups. It does not call notifyDataSetChanged itself.
     */
    fun setListValues(values: ArrayList<CouponData>) {

        this.values = values

        createListItems()
    }
}
