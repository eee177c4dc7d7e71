/*
 * Backs an ExpandableListView, with a package's parameters as the groups and each parameter's
 * sub-parameters as the children. Every accessor reads packageData.parameters through !!, so both
 * must be non-null before the list asks for counts or views. setPackageData only swaps the
 * reference and does not call notifyDataSetChanged itself. Group and child views are recycled
 * through holder objects kept in each view's tag.
 */
package com.pelrerix.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.pelrerix.R
import com.pelrerix.model.PackageData
import com.pelrerix.model.PackageParam
import com.pelrerix.model.PackageSubParam

class PackageDetailsAdapter(private val context: Activity, private var packageData: PackageData?): BaseExpandableListAdapter() {

    /**
     * Returns null when the parameter has no sub-parameter list, and getChildrenCount matches that
     * by reporting 0 for the same group.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        val param = packageData!!.parameters!![groupPosition]
        var ch: Any? = null
        if (param.subParams != null){
            ch = param.subParams!![childPosition]
        }
        return ch
    }

    /**
     * Every child and group id is 0, and hasStableIds returns false, so these ids are not declared
     * stable.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: CellHolder
        // The view lookups and the white background run only when a row is inflated. A recycled
        // row takes its holder from the tag and keeps the background it already has.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.package_sub_param_cell, parent, false)
            holder = CellHolder()
            holder.txtName = view.findViewById(R.id.package_sub_param_txt_name) as TextView
            holder.viewBG = view.findViewById(R.id.package_sub_param_BG) as LinearLayout
            holder.viewBG!!.setBackgroundColor(ResourcesCompat.getColor(context.resources, R.color.color_white, null))
            view.tag = holder
        } else
            holder = view.tag as CellHolder
        // The cast and child!! throw if getChild returns null, which happens only when the group's
        // sub-parameter list is null.
        val child: PackageSubParam? = getChild(groupPosition, childPosition) as PackageSubParam?
        holder.txtName!!.text = child!!.objectName
        return view!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return if (packageData!!.parameters!![groupPosition].subParams!= null) packageData!!.parameters!![groupPosition].subParams!!.size else 0
    }

    override fun getGroup(groupPosition: Int): Any {
        return packageData!!.parameters!![groupPosition]
    }

    override fun getGroupCount(): Int {
        return packageData!!.parameters!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: HeaderHolder
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.test_details_header, parent, false)
            holder = HeaderHolder()
            holder.txtName = view.findViewById(R.id.test_details_header_txt_name) as TextView
            holder.txtParam = view.findViewById(R.id.test_details_header_txt_sub_param) as TextView
            holder.imgIndicator = view.findViewById(R.id.test_details_indicator) as ImageView
            view.tag = holder
        } else
            holder = view.tag as HeaderHolder
        val param = getGroup(groupPosition) as PackageParam
        holder.txtName!!.text = param.objectName
        // With 3 sub-parameters, "3" is formatted into includes_sub. An empty or null list hides
        // the label.
        if (param.subParams != null) {
            if (param.subParams!!.size == 0)
                holder.txtParam!!.visibility = View.GONE
            else {
                holder.txtParam!!.text = String.format(context.resources.getString(R.string.includes_sub), param.subParams!!.size.toString())
                holder.txtParam!!.visibility = View.VISIBLE
            }
        } else
            holder.txtParam!!.visibility = View.GONE
        // The indicator depends only on the list being non-null, so an empty list shows the
        // indicator while the count label above is hidden.
        if (param.subParams != null)
            holder.imgIndicator!!.visibility = View.VISIBLE
        else
            holder.imgIndicator!!.visibility = View.GONE
        return view!!
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    fun setPackageData(newPkgData: PackageData) {
        this.packageData = newPkgData
    }

    /**
     * Caches the child row's views so that getChildView skips findViewById when it reuses a row.
     */
    private class CellHolder {
        var txtName: TextView? = null
        var viewBG: LinearLayout? = null
    }

    /**
     * This is the group-row counterpart of CellHolder, holding the name, the sub-count label and
     * the expand indicator.
     */
    private class HeaderHolder {
        var txtName: TextView? = null
        var txtParam: TextView? = null
        var imgIndicator: ImageView? = null
    }
}
