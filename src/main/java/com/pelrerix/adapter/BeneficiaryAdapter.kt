/*
 * Shows a two-level list: the outer RecyclerView makes header or item rows from each CellData's
 * cellType, and each item row holds a nested vertical RecyclerView listing every
 * BeneficiaryObject. Header rows always bind from listItems[0], and item rows always bind the
 * whole dataItemList, so an outer position never selects data. Taps on the header's add view and
 * on a beneficiary's checkbox, row or edit button all reach one OnItemClickListener, which
 * receives the tapped View to tell them apart. setListData swaps both lists and redraws the whole
 * list, while the adapter-wide count limits how often a divider is added.
 */
package com.pelrerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrerix.R;
import com.pelrerix.component.KACheckBox;
import com.pelrerix.fragment.BeneficiaryFragment;
import com.pelrerix.misc.Utility;
import com.pelrerix.model.BeneficiaryObject;
import com.pelrerix.model.CellData;

import java.util.ArrayList;

import kotlinx.android.synthetic.main.add_item_view.view.*;
import kotlinx.android.synthetic.main.cart_test_layout.view.*;

/**
 * listItems drives the outer rows and the CellData passed to clicks; dataItemList feeds the nested
 * list; isFromDrawer hides the checkboxes.
 */
class BeneficiaryAdapter(private var listItems: ArrayList<CellData>, private var dataItemList: List<BeneficiaryObject>, private val mContext: Context, private val isFromDrawer: Boolean, private val clickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private var count: Int = 0

	override fun getItemCount(): Int {
		return listItems.size
	}

	override fun getItemViewType(position: Int): Int {
		val item: CellData = listItems[position]

		return when {
			// Only a cellType equal to the CELL_TYPE_ITEM ordinal gives TYPE_ITEM; any other
			// value, including unknown ones, falls through to a header row.
			item.cellType != BeneficiaryFragment.CellType.CELL_TYPE_HEADER.ordinal && item.cellType == BeneficiaryFragment.CellType.CELL_TYPE_ITEM.ordinal -> TYPE_ITEM
			else -> TYPE_HEADER
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		when (holder) {
			is HeaderHolder -> {
				// The first cell is bound whatever the position.
				listItems.get(0).let {
					holder.bind(it)
				}
			}
			is ItemHolder -> {
				// Every item row gets the full beneficiary list, not one entry.
				holder.bind(dataItemList)
			}
			else -> throw IllegalArgumentException()
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			TYPE_HEADER -> {
				val view = LayoutInflater.from(parent.context)
						.inflate(R.layout.add_item_view, parent, false)
				HeaderHolder(view)
			}
			TYPE_ITEM -> {
				val view = LayoutInflater.from(parent.context).inflate(R.layout.cart_test_layout, parent, false)
				ItemHolder(view)
			}
			else -> {
				val view = LayoutInflater.from(parent.context)
						.inflate(R.layout.add_item_view, parent, false)
				HeaderHolder(view)
			}
		}
	}

	abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
		abstract fun bind(item: T)
	}

	inner class HeaderHolder(itemView: View) : BaseViewHolder<CellData>(itemView) {
		override fun bind(item: CellData) {
			itemView.add_item_view_btn_add.text = mContext.resources.getString(R.string.beneficiary_list)
			itemView.tvAddBen.setOnClickListener {
				// Header taps send position 0 and no beneficiary, with the first cell as context.
				clickListener.onItemClick(0, null, listItems[0],itemView.tvAddBen)
			}
		}
	}

	inner class ItemHolder(itemView: View) : BaseViewHolder<Any>(itemView) {

		override fun bind(item: Any) {
			// The unchecked cast hands the generic bind over to the typed overload below.
			bind(item as List<BeneficiaryObject>)
		}

		fun bind(item: List<BeneficiaryObject>) {

			val layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
			itemView.cartTestRecycle.layoutManager = layoutManager
			// A fresh nested adapter is built on every bind, so rebinding shows the latest list.
			itemView.cartTestRecycle.adapter = ItemAdapter(item, mContext)

			// The divider is added only once, on the first bind
			if (getCount() == 0) {
				itemView.cartTestRecycle.addItemDecoration(DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL))
				// count lives on the outer adapter, so once one holder has added a divider, later
				// holders get none.
				setCount(getCount() + 1)
			}
		}

		inner class ItemAdapter(val items: List<BeneficiaryObject>, val context: Context) : RecyclerView.Adapter<ItemAdapter.ViewHolder>() {

			override fun getItemCount(): Int {
				return items.size
			}

			override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemAdapter.ViewHolder {
				return ViewHolder(LayoutInflater.from(context).inflate(R.layout.beneficiary_cell, parent, false))
			}

			override fun onBindViewHolder(holder: ItemAdapter.ViewHolder, position: Int) {
				// Checkboxes are hidden when the list is opened from the drawer.
				if (isFromDrawer)
					holder.checkBox.visibility = View.GONE
				else
					holder.checkBox.visibility = View.VISIBLE

                val benObject = items[holder.adapterPosition]
                holder.txtTitle.text = benObject.objectName
                var validGender = false
                var validDob = false
                var tvDescText = ""
                // Gender passes only for "m" or "f" in any case, so "F" passes but "male" fails.
                if ((benObject.gender != null && (benObject.gender.equals("m",true) || benObject.gender.equals("f",true)))) {
                    validGender = true
                } else {
                    holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_red))
                }

                if (benObject.dob != null) {
                    // The birth date must pass Utility.isValidDate with the yyyy-MM-dd pattern.
                    if (Utility.isValidDate(benObject.dob!!, "yyyy-MM-dd")) {
                        validDob = true
                    } else {
                        holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_red))
                    }
                } else {
                    holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_red))
                }
		
                // Messages go by precedence: both invalid first, then date, then gender.
                if(!validDob && !validGender){
                    tvDescText = context.resources.getString(R.string.valid_dob_and_gender)
                    holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_red))
                } else if(!validDob){
                    tvDescText = context.resources.getString(R.string.valid_dob)
                    holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_red))
                } else if(!validGender){
                    tvDescText = context.resources.getString(R.string.valid_gender)
                    holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_red))
                } else {
                    // For gender "M" and an age of 34 from Utility, the text reads "M, 34 Yrs".
                    var genderValue = benObject.gender + ", " +
                                        Utility.getAgeFromDateString(benObject.dob!!, "yyyy-MM-dd") +" Yrs"
                    // Gray must be set here because a reused holder may still hold red text from
                    // an earlier invalid entry.
                    holder.txtDesc.setTextColor(ContextCompat.getColor(mContext, R.color.color_gray))
                    tvDescText = genderValue
                }
                holder.txtDesc.setText(tvDescText)

                // Selection is shown through the background drawable, not through a checked state.
                if (benObject.isSelected)
                    holder.checkBox.setBackgroundResource(R.drawable.check_box)
                else
                    holder.checkBox.setBackgroundResource(R.drawable.un_check_box)

                holder.checkBox.setOnClickListener {
                    // Beneficiary clicks pass listItems[1], so listItems needs at least two cells.
                    clickListener.onItemClick(holder.adapterPosition, benObject, listItems[1],holder.checkBox)
                }
                holder.beneficiaryCellMainView.setOnClickListener {
                    // A tap on the row goes through the checkbox listener, so both report the
                    // checkbox as the view.
                    holder.checkBox.performClick()
                }

                holder.btnEdit.setOnClickListener{
                    clickListener.onItemClick(holder.adapterPosition, benObject, listItems[1],holder.btnEdit)
                }
            }

			inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
				internal var checkBox: KACheckBox
				internal var btnEdit: ImageView
				internal var txtTitle: TextView
				internal var txtDesc: TextView
				internal var parentLay: RelativeLayout
				internal var tvProfile: TextView
				internal var beneficiaryCellMainView:LinearLayout

				/**
				 * Views are looked up once when the holder is created and reused on every bind.
				 */
				init {
					checkBox = view.findViewById(R.id.beneficary_cell_checkbox)
					btnEdit = view.findViewById(R.id.beneficary_cell_btn_edit)
					txtTitle = view.findViewById(R.id.beneficary_cell_txt_title)
					txtDesc = view.findViewById(R.id.beneficary_cell_txt_desc)
                    parentLay = view.findViewById(R.id.parentLay)
                    tvProfile = view.findViewById(R.id.tvProfile)
                    beneficiaryCellMainView = view.findViewById(R.id.beneficary_cell_view_main)
				}
			}
		}
	}

	fun setCount(count: Int) {
		this.count = count
	}

	fun getCount(): Int {
		return this.count
	}

	/**
	 * count is not reset, so a divider added earlier is not added again after new data.
	 */
	fun setListData(values: ArrayList<CellData>, dataItem: List<BeneficiaryObject>) {
		listItems = values
		dataItemList = dataItem
		notifyDataSetChanged()
	}

	companion object {
		/**
		 * These values are the only ones getItemViewType returns.
		 */
		private val TYPE_HEADER = 0
		private val TYPE_ITEM = 1
	}

	interface OnItemClickListener {
		/**
		 * For beneficiaries, position is the nested list position; view is the tapped control.
		 */
		fun onItemClick(position: Int, item: BeneficiaryObject?, cellData: CellData?,view:View?)
	}
}
