/*
 * Shows a filterable list of cities, one name per row. The list passed in is both the adapter's
 * display list and the list that filter rewrites, so the caller's list is changed in place. init
 * copies its starting contents into values, which stays the full set to filter from. getCount,
 * getItem and getView all read the filtered list, and filter ends with notifyDataSetChanged so the
 * view redraws.
 */
package com.pelrerix.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.pelrerix.R
import com.pelrerix.model.CityObject
import java.util.Locale

class CitySelectionAdapter(context: Activity, private val filterValues:ArrayList<CityObject>) : ArrayAdapter<CityObject>(context, R.layout.single_text_cell, filterValues) {

    var context: Activity = context

    private val values:ArrayList<CityObject> = ArrayList()

    init {
        values.addAll(filterValues)
    }

   fun filter( charText:String) {
        var charText = charText
        // Matching is case-insensitive: both the query and each city name are lowercased with the
        // default locale, so "PU" becomes "pu" and matches a city named "Pune".
        charText = charText.toLowerCase(Locale.getDefault())
        filterValues.clear()
        if (charText.length == 0) {
            // An empty query restores every city from the snapshot taken at init.
            filterValues.addAll(values)
        } else {
            for (city in values) {
                if (city.cityName!!.toLowerCase(Locale.getDefault()).contains(charText) || city.cityName!!.toLowerCase(
                        Locale.getDefault()
                    ).contains(charText)
                ) {
                    filterValues.add(city)
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return filterValues.size
    }

    override fun getItem(position: Int): CityObject  {
        return filterValues[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions in the filtered list, so the same id can name a different city after
        // each filter.
        return position.toLong()
    }


    private class ViewHolder{
        internal var  txtCityName:TextView? = null
    }


    override fun getView(position: Int, itemView: View?, parent: ViewGroup): View {

        val holder: ViewHolder
        var convertView = itemView
        if (convertView == null) {
            holder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.single_text_cell, parent, false)
            holder.txtCityName = convertView!!.findViewById(R.id.single_text_textview) as TextView?
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        val selectionValue = filterValues[position]
        holder.txtCityName!!.text = selectionValue.cityName
        return convertView
    }


}
