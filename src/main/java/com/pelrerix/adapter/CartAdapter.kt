/*
 * Shows a shopping cart as a RecyclerView with two kinds of rows: a block of tests and a block of
 * finance lines. Each outer row takes its type from a CellData entry, but all of its content comes
 * from one shared CartObject. The test block fills a nested list of TestData. The finance block
 * rebuilds cellDataList with hard copy, referral and coupon lines, then shows the subtotal and
 * grand total. User actions go to OnItemClickListener as string labels, and setListData swaps the
 * data without calling any notify method itself.
 */
package com.pelrerix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrerix.R;
import com.pelrerix.activity.PackageDetailsActivity;
import com.pelrerix.database.Database;
import com.pelrerix.fragment.CartFragment;
import com.pelrerix.model.CartObject;
import com.pelrerix.model.CellData;
import com.pelrerix.model.TestData;

import java.util.ArrayList;

import kotlinx.android.synthetic.main.cart_finance_layout.view.*
import kotlinx.android.synthetic.main.cart_test_layout.view.*
import kotlinx.android.synthetic.main.row_cart_test_item.view.*
import kotlinx.android.synthetic.main.row_finance_cart_item.view.*

class CartAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Filled again on every FinanceHolder bind, and handed by reference to the new
    // FinanceItemAdapter, so every finance adapter made by this class reads the same list.
    val cellDataList: ArrayList<CellData>

    // Used only for the row count and each row's view type; onBindViewHolder ignores the position
    // and binds from dataItemList.
    private var listItems: ArrayList<CellData>
    private var dataItemList: CartObject
    // Adapter-wide flag for adding the divider. Only the first TestHolder bind ever adds one,
    // because nothing in this class resets it.
    var count = 0

    internal val mContext: Context

    companion object {
        private const val TYPE_TEST = 0
        private const val TYPE_FINACE = 1
    }

    // cellDataList starts empty and is only filled when a finance row is bound.
    constructor(dataList: ArrayList<CellData>, dataItem: CartObject, context: Context,
                listener: OnItemClickListener) : super() {
        this.listItems = dataList
        this.dataItemList = dataItem
        this.mContext = context
        this.clickListener = listener
        this.cellDataList = ArrayList()
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    // Compares against the ordinals of CartFragment.CellType, not the nested CellType below. For
    // example, a cellType equal to CELL_TYPE_FINANCE.ordinal gives 1 (TYPE_FINACE), and any other
    // value, known or not, falls back to TYPE_TEST.
    override fun getItemViewType(position: Int): Int {
        val cellData: CellData = listItems[position]
        return when {
            cellData.cellType.equals(CartFragment.CellType.CELL_TYPE_TEST.ordinal) -> {
                TYPE_TEST
            }
            else -> if (cellData.cellType.equals(CartFragment.CellType.CELL_TYPE_FINANCE.ordinal)) {
                TYPE_FINACE
            } else {
                TYPE_TEST
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TestHolder -> {
                // When tests is null the holder is not bound, so a reused view keeps whatever it
                // showed before.
                dataItemList.tests?.let {
                    holder.bind(it)
                }
            }
            is FinanceHolder -> {
                holder.bind(dataItemList)
            }
            else -> {
                // Only reached if a holder other than the two created below is passed in.
                throw IllegalArgumentException()
            }
        }
    }

    // An unknown viewType inflates the test layout, the same fallback that getItemViewType uses.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TEST -> {
                val viewBasic = LayoutInflater.from(parent.context).inflate(R.layout.cart_test_layout, parent, false)
                TestHolder(viewBasic)
            }
            TYPE_FINACE -> {
                val viewSpin = LayoutInflater.from(parent.context).inflate(R.layout.cart_finance_layout, parent, false)
                FinanceHolder(viewSpin)
            }
            else -> {
                val viewSpin = LayoutInflater.from(parent.context).inflate(R.layout.cart_test_layout, parent, false)
                TestHolder(viewSpin)
            }
        }
    }


    abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    inner class TestHolder(itemView: View) : BaseViewHolder<List<TestData>>(itemView) {

        /**
         * Every bind creates a new layout manager and inner adapter for the whole tests list, so
         * each test row lists all tests.
         */
        override fun bind(item: List<TestData>) {
            val mLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            itemView.cartTestRecycle.layoutManager = mLayoutManager
            val mSearchAdapter = TestItemAdapter(item, mContext)
            itemView.cartTestRecycle.adapter = mSearchAdapter
            // addItemDecoration stacks a new divider on each call, so it is added only once.
            if (count == 0) {
                itemView.cartTestRecycle.addItemDecoration(androidx.recyclerview.widget.DividerItemDecoration(mContext, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL))
                count++
            }
        }

        inner class TestItemAdapter(val items: List<TestData>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {

            override fun getItemCount(): Int = items.size
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                // Reads the item through adapterPosition rather than the position parameter.
                val data: TestData = items[holder.adapterPosition]
                holder.tvTestName.text = data.objectName
                // With beneficiaries, a price of 500 and 2 beneficiaries plus self shows "500 * 3"
                // and a final cost of 1500. Without beneficiaries it shows "500 * 1" and 500.
                if (dataItemList.beneficiaries != null && dataItemList.beneficiaries!!.size > 0) {
                    holder.tvTestFinalCost.text = String.format(mContext.resources.getString(R.string.price),
                            (data.price * beneficiaryCount(dataItemList)))
                    holder.tvTestCost.text = String.format(mContext.resources.getString(R.string.price),
                            data.price.toString() + " * " + beneficiaryCount(dataItemList))
                } else {
                    holder.tvTestCost.text = String.format(mContext.resources.getString(R.string.price), data.price.toString() + " * 1")
                    holder.tvTestFinalCost.text = String.format(mContext.resources.getString(R.string.price), data.price)
                }

                // An objectId starting with "P" marks a package; objectId must be non-null here.
                // The "includes" line appears only when the package has at least one parameter.
                if (data.objectId!!.startsWith("P") && data.packageParamCount > 0) {
                    holder.cellTypeViewDesc.visibility = View.VISIBLE
                    holder.tvCountDesc.text =
                            String.format(context.resources.getString(R.string.includes), data.packageParamCount.toString())
                } else {
                    holder.cellTypeViewDesc.visibility = View.GONE
                }

                holder.tvRemove.setOnClickListener {
                    // The position is sent as a string, which the listener must tell apart from
                    // the fixed labels sent by the finance rows.
                    clickListener.onItemClick("" + holder.adapterPosition)
                }

                holder.parentLayTest.setOnClickListener {
                    // Only package rows open PackageDetailsActivity, with is_from_cart set to
                    // true. lab_id falls back to an empty string when Database.labId is null, and
                    // taps on other rows do nothing.
                    if (data.objectId!!.startsWith("P")) {
                        val goToPackageDetail = Intent(mContext, PackageDetailsActivity::class.java)
                        goToPackageDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        goToPackageDetail.putExtra("test_id", data.objectId)
                        goToPackageDetail.putExtra("lab_id", if (Database.labId != null) Database.labId else "")
                        goToPackageDetail.putExtra("is_from_cart", true)
                        mContext.startActivity(goToPackageDetail)
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_cart_test_item, parent, false))
            }
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTestName = view.tvTestName
            val tvTestCost = view.tvTestCost
            /**
             * The !! makes binding fail at once if the row layout has no tvTestFinalCost view.
             */
            val tvTestFinalCost = view.tvTestFinalCost!!
            val tvRemove = view.tvRemove
            val parentLayTest = view.parentLayTest
            val cellTypeViewDesc = view.cell_type_view_desc
            val tvCountDesc: TextView = view.cell_type_7_txt_desc
        }
    }

    inner class FinanceHolder(itemView: View) : BaseViewHolder<CartObject>(itemView) {

        override fun bind(item: CartObject) {
            // The list is cleared and rebuilt in a fixed order: hard copy, then referral, then
            // coupon. Each CellData holds the amount text, a "1"/"0" flag and a nested CellType
            // ordinal. labData must be non-null.
            cellDataList.clear()
            if (item.labData!!.allowHardCopy) {
                val data = CellData(item.labData!!.hardCopyCharges.toString(), if (item.isHCAdded) "1" else "0", CellType.HAR_COPY_LAYOUT.ordinal)
                cellDataList.add(data)
            }
            if (item.isReferApplicable) {
                val data = CellData("" + item.maxCoinsUsed, if (item.isReferralApplied) "1" else "0", CellType.REFRED_LAY.ordinal)
                cellDataList.add(data)
            }

            if (item.couponCode != null && item.couponCode!!.isNotEmpty()) {
                // Inside this branch the coupon condition is already true, so the flag is always
                // "1".
                val data = CellData(item.couponValue.toString(), if (item.couponCode != null && item.couponCode!!.isNotEmpty()) "1" else "", CellType.COUPON_LAYOUT.ordinal)
                cellDataList.add(data)
            }

            val mLayoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
            itemView.cartFinanceRecycle.layoutManager = mLayoutManager
            val mSearchAdapter = FinanceItemAdapter(item, cellDataList, mContext)
            itemView.cartFinanceRecycle.adapter = mSearchAdapter
            // The subtotal is the sum of test prices times the beneficiary count. For example,
            // tests of 300 and 200 give 500, and 1 beneficiary plus self makes it 1000. The grand
            // total is taken as is from cartTotal and is not computed here.
            val finalPrice = getFinalPrice(item)
            itemView.sub_amount.text =
                    if (item.beneficiaries != null && item.beneficiaries!!.size > 0)
                        String.format(mContext.resources.getString(R.string.price), (finalPrice * beneficiaryCount(item)))
                    else
                        String.format(mContext.resources.getString(R.string.price), finalPrice)
            itemView.grandTotal.text = String.format(mContext.resources.getString(R.string.price), item.cartTotal)
            // The coupon button reads as modify when a coupon code is present, and as apply
            // otherwise.
            itemView.modifyCoupon.text = if (item.couponCode != null && item.couponCode!!.isNotEmpty()) mContext.resources.getString(R.string.modify)
            else mContext.resources.getString(R.string.apply_coupon)
            itemView.applyCouponLay.setOnClickListener {
                clickListener.onItemClick("ApplyCoupon")
            }
        }

        inner class FinanceItemAdapter(val items: CartObject, val cellData: List<CellData>, val context: Context) : RecyclerView.Adapter<FinanceItemAdapter.ViewHolder>() {

            override fun getItemCount(): Int = cellData.size
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                val data: CellData = cellData[holder.adapterPosition]
                // The amount comes from the name field. Referral and coupon lines use the
                // price_minus format because they are deductions.
                if (data.cellType == CellType.HAR_COPY_LAYOUT.ordinal) {
                    holder.tvItemName.text = mContext.resources.getString(R.string.hard_copy_charges)
                    holder.tvItemCost.text = String.format(mContext.resources.getString(R.string.price), data.name)
                } else if (data.cellType == CellType.REFRED_LAY.ordinal) {
                    holder.tvItemName.text = mContext.resources.getString(R.string.referral_discount)
                    holder.tvItemCost.text = String.format(mContext.resources.getString(R.string.price_minus), data.name)
                } else if (data.cellType == CellType.COUPON_LAYOUT.ordinal) {
                    holder.tvItemCost.text = String.format(mContext.resources.getString(R.string.price_minus), data.name)
                    holder.tvItemName.text = if (data.placeholder.equals("1")) mContext.resources.getString(R.string.coupon_applied)
                    else mContext.resources.getString(R.string.coupon_not_applied)
                }
                // The checkbox icon follows the flag, so a "1" shows as checked for every line
                // type.
                holder.imItem.setImageResource(if (data.placeholder.equals("1")) R.drawable.check_box else R.drawable.un_check_box)

                holder.parentItem.setOnClickListener {
                    // Hard copy and referral taps always send their labels, and the listener
                    // decides whether to toggle. A coupon tap sends "RemoveCoupon" only when the
                    // coupon flag is "1".
                    if (data.cellType == CellType.HAR_COPY_LAYOUT.ordinal) {
                        clickListener.onItemClick("HardCopy")
                    } else if (data.cellType == CellType.REFRED_LAY.ordinal) {
                        clickListener.onItemClick("Referal")
                    } else if (data.cellType == CellType.COUPON_LAYOUT.ordinal) {
                        if (data.placeholder.equals("1")) {
                            clickListener.onItemClick("RemoveCoupon")
                        }
                    }
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_finance_cart_item, parent, false))
            }

            inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
                val imItem = view.imItem
                val tvItemName = view.tvItemName
                val tvItemCost = view.tvItemCost
                val parentItem = view.parentItem
            }
        }

    }


    // Only replaces the references. The caller must notify the adapter before rows redraw with the
    // new data.
    fun setListData(values: ArrayList<CellData>, dataItem: CartObject) {
        this.listItems = values
        this.dataItemList = dataItem
    }

    // Receives every label from both row kinds: a position string, "ApplyCoupon", "HardCopy",
    // "Referal" or "RemoveCoupon".
    internal val clickListener: OnItemClickListener


    // Being a fun interface, it can be passed as a lambda.
    fun interface OnItemClickListener {
        fun onItemClick(label: String)
    }

    // beneficiaries must be non-null, and callers check that it is non-empty first. The count adds
    // one when the buyer is included, so 2 beneficiaries with isSelfAdded give 3.
    private fun beneficiaryCount(cartObject: CartObject): Int {
        val count = cartObject.beneficiaries!!.size
        if (cartObject.isSelfAdded) {
            return count + 1
        }
        return count
    }

    // Sums the prices as Long and needs a non-null tests list. An empty list gives 0.
    private fun getFinalPrice(cartObject: CartObject): Long {
        var count: Long = 0
        for (i in 0 until cartObject.tests!!.size) {
            count += cartObject.tests!![i].price
        }
        return count
    }

    // The finance lines store these ordinals in CellData.cellType, so reordering the constants
    // changes which label and click action each stored line gets.
    enum class CellType {
        HAR_COPY_LAYOUT,
        REFRED_LAY,
        COUPON_LAYOUT
    }
}
