/*
 * Shows an order-success screen in a RecyclerView where the CellData list sets how many rows there
 * are and what kind each one is, but all row content comes from the single HistoryDetailsData.
 * getItemViewType maps each cellType to a local view type, and onCreateViewHolder inflates the
 * matching layout and holder. onBindViewHolder then picks the data by holder class: the whole
 * order for the header and collection rows, and the booking or beneficiary list for the two list
 * rows. The list rows rebuild their child views on every bind, using the adapter's own inflater.
 */
package com.pelrerix.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelrerix.R
import com.pelrerix.activity.SuccessActivity
import com.pelrerix.misc.Utility
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.BookingData
import com.pelrerix.model.CellData
import com.pelrerix.model.HistoryDetailsData

/**
 * Only cellType is read from each CellData entry. ctx supplies the string resources used for
 * formatting, and layoutInflaterItem inflates the rows nested inside the list cells.
 */
class OrderSuccessAdapterForNotification(ctx: Context, cellData: ArrayList<CellData>, orderModelData: HistoryDetailsData, layoutInflaterItem: LayoutInflater) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mContext = ctx
    private val cellDataArray = cellData
    private val orderModel = orderModelData
    private val layoutInflater = layoutInflaterItem

    /**
     * These are local view-type codes, returned by getItemViewType and switched on in
     * onCreateViewHolder, kept apart from the CellType ordinals they are mapped from.
     */
    companion object {
        private val TYPE_HEADER = 0
        private val TYPE_COLLECTION = 1
        private val TYPE_TEST = 2
        private val TYPE_BENEFICIARY = 3
    }

    override fun getItemCount(): Int {
        return cellDataArray.size
    }

    /**
     * The stored number is compared with CellType ordinals, so it must follow that enum's
     * declaration order; a cellType equal to CELL_TYPE_TEST_DETAILS.ordinal yields TYPE_TEST. Any
     * other number falls back to the header type.
     */
    override fun getItemViewType(position: Int): Int {
        val type = cellDataArray[position].cellType
        return when (type) {
            SuccessActivity.CellType.CELL_TYPE_HEADER.ordinal -> TYPE_HEADER
            SuccessActivity.CellType.CELL_TYPE_COLLECTION_DETAILS.ordinal -> TYPE_COLLECTION
            SuccessActivity.CellType.CELL_TYPE_TEST_DETAILS.ordinal -> TYPE_TEST
            SuccessActivity.CellType.CELL_TYPE_BENEFICIARY_DETAILS.ordinal -> TYPE_BENEFICIARY
            else -> TYPE_HEADER
        }
    }

    /**
     * Each holder declares the data type it binds, and onBindViewHolder smart-casts to the
     * concrete holder so every call passes the matching type.
     */
    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    inner class HeaderHolder(itemView: View) : BaseViewHolder<HistoryDetailsData>(itemView) {
        override fun bind(item: HistoryDetailsData) {
            // The transaction line is shown only when transactionID is non-null. The booking id is
            // formatted on every bind and read from orderModel, which is the same object as item
            // when onBindViewHolder calls this.
            if (item.transactionID != null) {
                itemView.findViewById<TextView>(R.id.success_txt_transaction_id).visibility = View.VISIBLE
                val str_transaction_id = String.format(mContext.resources.getString(R.string.transaction_id), item.transactionID)
                itemView.findViewById<TextView>(R.id.success_txt_transaction_id).setText(str_transaction_id, TextView.BufferType.SPANNABLE)
            } else
                itemView.findViewById<TextView>(R.id.success_txt_transaction_id).visibility = View.GONE
            val str_booking_id = String.format(mContext.resources.getString(R.string.booking_id), orderModel.bookingId)
            itemView.findViewById<TextView>(R.id.success_txt_booking_id).setText(str_booking_id, TextView.BufferType.SPANNABLE)
        }
    }

    inner class CollectionHolder(itemView: View) : BaseViewHolder<HistoryDetailsData>(itemView) {
        override fun bind(item: HistoryDetailsData) {
            val format = "yyyy-MM-dd HH:mm:ss"
            val dateFormat = "dd MMM, yyyy"
            // bookingTime must be non-null and in yyyy-MM-dd HH:mm:ss form, because the !! throws
            // on null. The same string is reformatted twice, once to a day-month-year label and
            // once to a 12-hour time, so an hour of 14 prints as 02 with PM.
            var sampleDateString = item.bookingTime
            sampleDateString = Utility.getChangeDateFormat(sampleDateString!!, format, dateFormat)
            itemView.findViewById<TextView>(R.id.success_txt_sample_date).text = sampleDateString

            var sampleTimeString = item.bookingTime
            val timeFormat = "hh:mm a"
            sampleTimeString = Utility.getChangeDateFormat(sampleTimeString!!, format, timeFormat)
            itemView.findViewById<TextView>(R.id.success_txt_sample_time).text = sampleTimeString

            itemView.findViewById<TextView>(R.id.success_txt_address).text = item.address
            itemView.findViewById<TextView>(R.id.success_txt_payment_mode).setText(item.paymentMode)

            val cost = String.format(mContext.resources.getString(R.string.price_bracket), item.amountToPay)
            itemView.findViewById<TextView>(R.id.testCostTV).setText(cost)

            // A precondition is shown only if it is non-empty and does not start with lowercase
            // "no". startsWith is case-sensitive, so "no fasting" is skipped while "No fasting" is
            // shown; in every other case visibility is left unchanged.
            if (orderModel.precondition != null && orderModel.precondition!!.isNotEmpty() && !orderModel.precondition!!.startsWith("no")) {
                itemView.findViewById<TextView>(R.id.success_txt_fasting).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.success_txt_fasting).setText(orderModel.precondition)
            }
        }
    }

    inner class TestHolder(itemView: View) : BaseViewHolder<ArrayList<BookingData>>(itemView) {
        @SuppressLint("InflateParams")
        override fun bind(item: ArrayList<BookingData>) {
            itemView.findViewById<TextView>(R.id.itemTypeTv).setText(mContext.resources.getString(R.string.test_details))
            // Rows of an earlier bind are removed, then each booking appends one inflated row to
            // parentLay. An empty list adds no rows and only sets the title.
            itemView.findViewById<LinearLayout>(R.id.parentLay).removeAllViews()
            for (i in item.indices) {
                // Inflating with a null parent is why InflateParams is suppressed, and it means
                // the layout_ attributes on the row's root are not applied when the row is added
                // to parentLay.
                val view = layoutInflater.inflate(R.layout.row_item_name_order_success, null) as RelativeLayout

                val objPkgData = item[i]
                // The lab name and registration block appears only for a non-empty icmrRegNo;
                // otherwise it is hidden and labName is not written.
                if (objPkgData.icmrRegNo != null && objPkgData.icmrRegNo!!.isNotEmpty()) {
                    view.findViewById<LinearLayout>(R.id.success_view_bottom).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.success_txt_labName).text = objPkgData.labName
                    view.findViewById<TextView>(R.id.success_txt_icmr_reg_no).text = objPkgData.icmrRegNo
                } else
                    view.findViewById<LinearLayout>(R.id.success_view_bottom).visibility = View.GONE
                view.findViewById<TextView>(R.id.nameTV).text = objPkgData.objectName
                itemView.findViewById<LinearLayout>(R.id.parentLay).addView(view)
            }
        }
    }

    inner class BeneficiaryHolder(itemView: View) : BaseViewHolder<ArrayList<BeneficiaryObject>>(itemView) {
        @SuppressLint("InflateParams")
        override fun bind(item: ArrayList<BeneficiaryObject>) {
            itemView.findViewById<TextView>(R.id.itemTypeTv).setText(mContext.resources.getString(R.string.beneficiaries_details))
            // This follows the same rebuild pattern as TestHolder, but each row sets only the
            // beneficiary name and leaves the lab block as the layout defines it.
            itemView.findViewById<LinearLayout>(R.id.parentLay).removeAllViews()
            for (i in item.indices) {
                val view = layoutInflater.inflate(R.layout.row_item_name_order_success, null) as RelativeLayout
                val beneficiary = item[i]
                view.findViewById<TextView>(R.id.nameTV).text = beneficiary.objectName
                itemView.findViewById<LinearLayout>(R.id.parentLay).addView(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Data is chosen by holder class, not by position, so every header or collection row shows
        // the same order. A null bookingDataArray or beneficiaries list skips bind, and an unknown
        // holder class throws IllegalArgumentException.
        when (holder) {
            is HeaderHolder -> {
                val item: HistoryDetailsData = orderModel
                holder.bind(item)
            }
            is CollectionHolder -> {
                val item: HistoryDetailsData = orderModel
                holder.bind(item)
            }
            is TestHolder -> {
                val item: ArrayList<BookingData>? = orderModel.bookingDataArray
                if (item != null)
                    holder.bind(item)
            }
            is BeneficiaryHolder -> {
                val item: ArrayList<BeneficiaryObject>? = orderModel.beneficiaries
                if (item != null)
                    holder.bind(item)
            }
            else -> throw IllegalArgumentException()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: BaseViewHolder<*>
        holder = when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.order_success_header, parent, false)
                HeaderHolder(view)
            }
            TYPE_COLLECTION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_order_success_collection_detial, parent, false)
                CollectionHolder(view)
            }
            TYPE_TEST -> {
                // Both list types share item_order_success and differ only in the holder that
                // fills it. attachToRoot is false because RecyclerView attaches the row itself.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_success, parent, false)
                TestHolder(view)
            }
            TYPE_BENEFICIARY -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_success, parent, false)
                BeneficiaryHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cart_test_layout, parent, false)
                TestHolder(view)
            }
        }
        return holder
    }
}
