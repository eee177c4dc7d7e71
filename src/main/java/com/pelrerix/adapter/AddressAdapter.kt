/*
 * Lists addresses in an Android list view, one row per address with an optional radio button, the
 * full address, a locality line and an overflow button. getView inflates a row once, caches its
 * child views in a ViewHolder kept in the row's tag, and on every bind writes the row position
 * into the overflow button. Tapping that button opens a popup menu, and choosing an item hands the
 * item id and the address at the stored position to AddressCallback. The radio button is shown and
 * rows are clickable only when isFromBookingFlow is true.
 */
package com.pelrerix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import com.pelrerix.R
import com.pelrerix.callback.AddressCallback
import com.pelrerix.component.KAImageButton
import com.pelrerix.model.AddressDetails

/**
 * values!! makes a null list throw here. The rows, their count and items are read from values,
 * which setArrayList can replace.
 */
class AddressAdapter(context:Context, values:ArrayList<AddressDetails>?, private val isFromBookingFlow :Boolean, val addressCallback: AddressCallback) : ArrayAdapter<AddressDetails>(context, R.layout.address_cell, values!!){

    /**
     * Source for getView, getCount and getItem; these overrides read this property, not the list
     * handed to the ArrayAdapter base.
     */
    var values:ArrayList<AddressDetails>? = values
    /**
     * Set to the overflow button last tapped in any row, so the menu item listener can read that
     * button's row index when an item is chosen.
     */
    var btnOverflow: KAImageButton? = null


    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    private class ViewHolder{
        internal var  btnSelection:RadioButton? = null
        internal var txtAddress: TextView? = null
        internal var btnOverflow: KAImageButton? = null
        internal var txtLocality: TextView? = null
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        val holder: ViewHolder

        if (convertView == null) {
            holder = ViewHolder()
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.address_cell, parent, false)
            holder.btnSelection = convertView!!.findViewById(R.id.address_btn_selection) as RadioButton?
            holder.txtAddress = convertView.findViewById(R.id.address_txt_address) as TextView?
            holder.btnOverflow = convertView.findViewById(R.id.address_btn_overflow) as KAImageButton?
            holder.txtLocality = convertView.findViewById(R.id.address_locality) as TextView?

            holder.btnOverflow!!.setOnClickListener(object : View.OnClickListener{
                // This listener is attached only when a row is first inflated and is never
                // replaced. It stays correct after recycling because it reads the row index the
                // button carries rather than a captured position.
                override fun onClick(v: View) {
                    when(v.id) {
                        R.id.address_btn_overflow->{
                            btnOverflow = v as KAImageButton
                            val popup = PopupMenu(context, v)
                            popup.menuInflater.inflate(R.menu.menu_edit_cell, popup.menu)
                            popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                                override fun onMenuItemClick(item: MenuItem):Boolean {

                                    // Looks up the address by the tapped button's stored index.
                                    // For example, a tap in the row last bound at position 3
                                    // passes values[3] with the chosen menu item id.
                                    addressCallback.onItemClick(item.itemId, values?.get(btnOverflow!!.getRowIndex())!!)
                                    return true
                                }
                            })

                            popup.setOnDismissListener { }
                            popup.show()
                        }
                    }
                }

            })



            convertView.tag = holder

        } else {
            holder = convertView.tag as ViewHolder
        }

        if(isFromBookingFlow) {
            holder.btnSelection?.visibility = View.VISIBLE
        }
        else
            holder.btnSelection?.visibility = View.GONE

        val selectionValue = values!!.get(position)
        // Rewritten on every bind because a recycled row shows a different position than the one
        // it was inflated for.
        holder.btnOverflow!!.setRowIndex(position)

        holder.txtAddress!!.text =  selectionValue.fullAddress
        holder.btnSelection!!.isChecked =  selectionValue.isSelected()

        if(null != holder.txtLocality)
        {
            // Shows the locality, falling back to the city when getLocality returns null.
            holder.txtLocality!!.text = if(selectionValue.getLocality() != null) selectionValue.getLocality() else selectionValue.getCity()
        }


        return convertView
    }

    override fun isEnabled(position: Int): Boolean {
        // Rows can be clicked only in the booking flow, the same case in which the radio button is
        // shown.
        return isFromBookingFlow
    }

    override fun getCount(): Int {
        return values!!.size
    }

    override fun getItem(position: Int): AddressDetails? {
        return values!![position]
    }

    /**
     * Replaces the list that the rows, the row count and the items are read from. Nothing is
     * refreshed here.
     */
    fun setArrayList(values:ArrayList<AddressDetails>){
        this.values = values
    }

}
