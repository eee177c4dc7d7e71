/*
 * Shows the details of one past booking, identified by the "booking_id" extra. The history-details
 * service is called, its first "message" element is turned into a HistoryDetailsData, and that
 * data fills an expandable list with an inflated header (id, date, status badge, alert banner,
 * invoice and check-in links) and footer (beneficiary count and price breakdown). historyData is
 * the state every render method reads, so setUpListView, decorateHeader, decorateTableFooter and
 * setupMenuOption run only after a successful load. The edit menu item toggles isEditMode; in edit
 * mode a beneficiary tap offers removal, which calls the cancel-beneficiary service and re-renders
 * from the data it returns.
 */
package com.pelrerix.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.pelrerix.R
import com.pelrerix.adapter.OrderDetailsAdapter
import com.pelrerix.callback.ItemClickCallback
import com.pelrerix.misc.Constant
import com.pelrerix.misc.KAProgressDialog
import com.pelrerix.misc.Utility
import com.pelrerix.model.BaseObject
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.BookingData
import com.pelrerix.model.HistoryDetailsData
import com.pelrerix.model.PackageData
import com.pelrerix.model.ReportDetails
import com.pelrerix.network.KAError
import com.pelrerix.network.NetworkListener
import com.pelrerix.network.Request
import com.pelrerix.network.RequestData
import com.pelrerix.network.WebRepo
import org.json.JSONException
import org.json.JSONObject

class OrderDetailsActivity : BaseActivity() {

    /**
     * Read from the launching intent's extras in onCreate; stays null when no extras were passed,
     * and getHistoryDetails then sends the text "null" because it builds the parameter by string
     * concatenation.
     */
    private var bookingId: String? = null
    /**
     * Null until the first successful load, then replaced by each successful details or
     * cancel-beneficiary response; nearly every method dereferences it with !!, so they throw if
     * run before a load has succeeded.
     */
    private var historyData: HistoryDetailsData? = null
    /**
     * Flipped by the edit menu item and handed to the adapter on creation and on every reload; it
     * decides whether tapping a beneficiary opens reports or the removal dialog.
     */
    private var isEditMode = false;

    /**
     * Looked up lazily on the first showErrorView call, so before any error setListVisibility has
     * no error view to toggle.
     */
    private var errorView: RelativeLayout? = null

    /**
     * Tag handed to showErrorView; the retry button only reloads details when the tag equals this
     * value, and both services in this class pass it.
     */
    private val REQUEST_TYPE_GET_DETAILS = 1

    /**
     * Created once, on the first setUpListView call; later loads reuse it through
     * setHistoryDetailsData.
     */
    private var adapter: OrderDetailsAdapter? = null
    /**
     * Also works as the first-render flag: null means the adapter, header and footer have not been
     * built yet.
     */
    private var listView: ExpandableListView? = null

    /**
     * Captured when the options menu is inflated; setupMenuOption skips its visibility change
     * while this is still null.
     */
    private var menuItem: MenuItem? = null

    /**
     * Both are inflated once, in addTableHeader and addTableFooter, and later refreshes
     * re-decorate these same view groups in place.
     */
    private var tableHeader: ViewGroup? = null
    private var tableFooter: ViewGroup? = null

    private var progressDialog: Dialog? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.order_details)
        super.onCreate(savedInstanceState)

        // Shown and dismissed by progressbarVisibility around each service call.
        progressDialog = KAProgressDialog.progressDialog(this)

        val argument = intent.extras
        if (argument != null) {
            bookingId = argument.getString("booking_id")
        }

        // The only call that starts loading; nothing is rendered until its callback succeeds.
        getHistoryDetails()
    }

    /**
     * Toggling edit mode relabels the item between "done" and "edit" and reloads the adapter so
     * rows redraw in the new mode; reloadListView needs the list, adapter and historyData to
     * already exist.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_edit) {
            isEditMode = !isEditMode
            if (isEditMode) {
                menuItem!!.title = resources.getString(R.string.done)
            } else {
                menuItem!!.title = resources.getString(R.string.edit)
            }
            editListView()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        // Kept so setupMenuOption can later show or hide the edit item according to booking
        // status.
        menuItem = menu.findItem(R.id.menu_edit)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Passed to the adapter on creation. The tapped object is cast to BeneficiaryObject, so any
     * other BaseObject throws ClassCastException. Outside edit mode a reportCount above 1 opens
     * the ReportActivity list for that patient, while 1 or 0 opens ReportViewerActivity directly
     * with the beneficiary's reportId; in edit mode the tap only opens the removal dialog.
     */
    private val callback = object : ItemClickCallback {
        override fun onItemClick(view: View, selectedObject: BaseObject) {
            val beneficiary = selectedObject as BeneficiaryObject
            if (!isEditMode) {
                if (beneficiary.reportCount > 1) {
                    val intent = Intent(this@OrderDetailsActivity, ReportActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("booking_id", historyData!!.bookingId)
                    intent.putExtra("patient_id", beneficiary.objectId)
                    startActivity(intent)
                } else {
                    // Collects the smart-report flag, patient, lab and service ids that the viewer
                    // receives as the "reportObject" extra.
                    val reportDetails = ReportDetails()
                    reportDetails.smartAvail = beneficiary.isSmartReportAvailable
                    reportDetails.patientId = beneficiary.objectId
                    reportDetails.labId = historyData!!.pathlabId
                    reportDetails.serviceId = historyData!!.serviceId
                    val intent = Intent(this@OrderDetailsActivity, ReportViewerActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("report_id", beneficiary.reportId)
                    intent.putExtra("keyArea", "1")
                    intent.putExtra("reportObject", reportDetails)
                    startActivity(intent)
                }
                // Runs after either report branch, so both navigations use the same slide
                // animation.
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
            } else {
                showDeleteBeneficiaryDialog(beneficiary)
            }
        }
    }

    /**
     * Wraps plain text in a KAError with ERROR_COMMON, which makes setError show the server-error
     * image rather than the no-internet one.
     */
    internal fun getCommonError(message: String): KAError {
        val error = KAError()
        error.errorCode = KAError.ERROR_COMMON
        error.errorMsg = message
        return error
    }

    /**
     * The default text names the beneficiary. When historyData lists exactly one beneficiary, the
     * cancel-booking text formatted with serviceId is used instead. Either way, "yes" dismisses
     * the dialog and calls cancelBeneficiary with the same beneficiary.
     */
    private fun showDeleteBeneficiaryDialog(beneficiary: BeneficiaryObject) {

        var message = String.format(resources.getString(R.string.remove_beneficiary_message), beneficiary.objectName)

        val beneficiaries = historyData?.beneficiaries
        if (beneficiaries != null && beneficiaries.size == 1) {
            message = String.format(resources.getString(R.string.cancel_booking_message), historyData!!.serviceId)
        }

        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(resources.getString(R.string.test_package_addition_failed_msg_header))

        builder.setIcon(ContextCompat.getDrawable(this, R.mipmap.ic_launcher))
        builder.setPositiveButton(resources.getString(R.string.yes)) { dialog, _ ->
            dialog.dismiss()
            cancelBeneficiary(beneficiary)
        }
        builder.setNegativeButton(resources.getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }

        val dialog = builder.create()
        dialog.show()
    }

    private fun cancelBeneficiary(beneficiary: BeneficiaryObject) {

        val requestData = RequestData()
        // All three ids are force-unwrapped, so a null booking id, service id or beneficiary id
        // throws before any request is sent.
        requestData.setDeleteBeneficiaryFromBookingData(historyData!!.bookingId!!, historyData!!.serviceId!!, beneficiary.objectId!!)

        val params = HashMap<String, String>()
        // Only the "data" entry of the built request is sent, as a string, under the same key.
        params["data"] = requestData.data["data"].toString()

        progressbarVisibility(true)

        WebRepo.callService(object : NetworkListener.Responsebridge {

            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val json = JSONObject(response.toString())
                    val messageArr = json.optJSONArray("message")
                    // getBoolean throws JSONException when "error" is missing, which falls into
                    // the generic-error branch below.
                    val isResponseError = json.getBoolean("error")
                    if (isResponseError) {
                        // On an error response "message" is read as text, while on success it is
                        // read as an array of booking objects.
                        val message = json.optString("message")
                        showErrorView(getCommonError(message), REQUEST_TYPE_GET_DETAILS)
                        return
                    }

                    // This rebuild passes no notice object, unlike the details load;
                    // getJSONObject(0) throws JSONException on an empty array, which shows the
                    // generic error.
                    historyData = HistoryDetailsData(messageArr!!.getJSONObject(0))
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showErrorView(getCommonError(resources.getString(R.string.error_generic)), REQUEST_TYPE_GET_DETAILS)
                    return
                }
                try {
                    // The list already exists here, so setUpListView only reloads the adapter;
                    // header and footer are then re-decorated so id, status and totals match the
                    // new data.
                    setUpListView()

                    decorateHeader()
                    decorateTableFooter()

                    setupMenuOption()
                } catch (e: Exception) {
                    // refresh failures are ignored
                }

            }

            // A failed removal only hides the progress dialog; the list keeps showing the previous
            // data.
            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
            }
        }, Request.RequestType.REQUEST_TYPE_CANCEL_BENEFICIARY_FROM_HISTORY, params, Constant.RETRY_COUNT)
    }

    /**
     * The edit item is visible only while the booking is in progress or rescheduled; completed,
     * cancelled and every other status hide it.
     */
    private fun setupMenuOption() {
        if (menuItem != null) {
            val bookingStatus = historyData!!.bookingStatus
            menuItem!!.isVisible = bookingStatus == Constant.BookingStatus.INPROGRESS || bookingStatus == Constant.BookingStatus.RESCHEDULED
        }
    }

    /**
     * First call (listView null): finds the list, installs the child-click handler, creates the
     * adapter from the current historyData and mode, then adds header and footer. Any later call
     * only reloads the adapter with the newest data.
     */
    private fun setUpListView() {
        if (listView == null) {
            listView = findViewById(R.id.order_details_list_view)

            listView!!.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                val bookingData = adapter!!.getChild(groupPosition, childPosition) as BookingData
                if (bookingData.isPackage) {
                    // Copies the package fields into a PackageData passed as "package_data",
                    // alongside flags saying the screen was opened from history and not from the
                    // cart.
                    val packageData = PackageData()
                    packageData.objectId = bookingData.objectId
                    packageData.objectName = bookingData.objectName
                    packageData.price = bookingData.price
                    packageData.parameters = bookingData.parameters
                    packageData.packageParamCount = bookingData.packageParamCount

                    val intent = Intent(this@OrderDetailsActivity, PackageDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("test_id", bookingData.objectId)
                    intent.putExtra("lab_id", bookingData.labId)
                    intent.putExtra("is_from_cart", false)
                    intent.putExtra("is_from_history", true)
                    intent.putExtra("package_data", packageData)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
                // Returning false reports the click as unhandled to the list view.
                false
            }

            // The adapter gets historyData and isEditMode only at creation; later changes reach it
            // through reloadListView.
            adapter = OrderDetailsAdapter(this, historyData, isEditMode, callback)
            listView!!.setAdapter(adapter)

            addTableHeader()
            addTableFooter()
        } else {
            reloadListView()
        }
    }

    private fun editListView() {
        reloadListView()
    }

    /**
     * Pushes the current historyData and edit mode into the adapter before notifying it; all three
     * of listView, adapter and historyData must be non-null.
     */
    private fun reloadListView() {
        listView!!.invalidate()
        adapter!!.setHistoryDetailsData(historyData!!, isEditMode)
        adapter!!.notifyDataSetChanged()
    }

    private fun decorateHeader() {
        val txtBookingID = tableHeader!!.findViewById<TextView>(R.id.order_details_txt_booking_id)
        val txtBookingDate = tableHeader!!.findViewById<TextView>(R.id.order_details_txt_booking_date)
        val txtStatus = tableHeader!!.findViewById<TextView>(R.id.order_details_txt_status)

        // id
        var bookingIdText = resources.getString(R.string.booking_id)
        // The string resource has one placeholder, filled with a space plus serviceId; the booking
        // id shown is the service id, not bookingId.
        bookingIdText = String.format(bookingIdText, " " + historyData!!.serviceId)

        // The colored span runs from just after the first colon to the end. With a template
        // "ID:%s" and service id 42 the text is "ID: 42", the colon sits at index 2, and " 42"
        // (indexes 3 to 6) is colored. Without a colon, indexOf gives -1, so the whole text is
        // colored.
        var colon = bookingIdText.indexOf(":", 0, false)
        // Setting the text as SPANNABLE makes the getter return a Spannable, which the cast on the
        // next line relies on so the span can be added in place.
        txtBookingID.setText(bookingIdText, TextView.BufferType.SPANNABLE)
        var spannableStr: Spannable = txtBookingID.text as Spannable
        spannableStr.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.color_light_blue, null)), colon + 1, bookingIdText.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // date
        val bookingDate = Utility.dateFromString(historyData!!.bookingDate!!, "yyyy-MM-dd HH:mm:ss")
        var bookingStr = resources.getString(R.string.booking_date)
        bookingStr = String.format(bookingStr, " " + Utility.stringFromDate(bookingDate, "MMM d, yyyy"))

        colon = bookingStr.indexOf(":", 0, false)
        txtBookingDate.setText(bookingStr, TextView.BufferType.SPANNABLE)
        spannableStr = txtBookingDate.text as Spannable
        spannableStr.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(resources, R.color.color_gray, null)), colon + 1, bookingStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        var status = String.format(getBookingStatus())
        txtStatus.text = status

        txtStatus.setBackgroundResource(R.drawable.round_corner_add_report)
        // The cast needs round_corner_add_report to inflate as a GradientDrawable, so the badge
        // can be recolored per status without changing its shape.
        val bgShape = txtStatus.background as GradientDrawable
        // setPadding takes raw pixels, so the badge padding does not scale with screen density.
        txtStatus.setPadding(16, 8, 16, 8)
        val statusColor: Int

        // Cancelled gives red text on violet, completed gives light-black text on up_com_bg, and
        // every other status, rescheduled included, gives light-black text on light yellow.
        when (historyData!!.bookingStatus) {
            Constant.BookingStatus.CANCELED -> {
                bgShape.setColor(ContextCompat.getColor(this, R.color.color_light_violet))
                statusColor = ContextCompat.getColor(this, R.color.color_red)
            }

            Constant.BookingStatus.COMPLETED -> {
                bgShape.setColor(ContextCompat.getColor(this, R.color.up_com_bg))
                statusColor = ContextCompat.getColor(this, R.color.color_light_black)
            }

            else -> {
                bgShape.setColor(ContextCompat.getColor(this, R.color.color_yellow_light1))
                statusColor = ContextCompat.getColor(this, R.color.color_light_black)
            }
        }

        txtStatus.setTextColor(statusColor)

        // The alert banner is shown only when alertData exists and isActive compares equal to
        // true; otherwise it is hidden, so a refresh also hides a banner that has gone inactive.
        val reportDelayedView = tableHeader?.findViewById<RelativeLayout>(R.id.report_delayed_view)
        //Set dynamic data
        val alertData = historyData?.alertData
        if (alertData != null && alertData.isActive == true) {
            reportDelayedView?.visibility = View.VISIBLE

            val possiblyNullHeaderText = tableHeader?.findViewById<TextView>(R.id.cart_alert_text_header)
            possiblyNullHeaderText?.let {
                it.text = historyData?.alertData?.title
            }

            val possiblyNullDescText = tableHeader?.findViewById<TextView>(R.id.cart_alert_text_desc)
            possiblyNullDescText?.let {
                it.text = historyData?.alertData?.desc
            }

            val possiblyNullImage = tableHeader?.findViewById<ImageView>(R.id.cart_alert_image)
            possiblyNullImage?.let {
                // The image view is shown and loaded by Glide only when the alert has a URL; a
                // null URL hides the image and leaves title and description visible.
                val url = historyData?.alertData?.url
                url?.let {
                    possiblyNullImage.visibility = View.VISIBLE
                    Glide.with(this).load(historyData?.alertData?.url!!).into(possiblyNullImage)
                } ?: kotlin.run {
                    possiblyNullImage?.visibility = View.GONE
                }
            }
        } else {
            reportDelayedView?.visibility = View.GONE
        }
    }

    /**
     * Maps the status to a label: completed and cancelled get their own strings, and every other
     * status, rescheduled included, reads as in progress.
     */
    private fun getBookingStatus(): String {
        var status = resources.getString(R.string.in_progress)
        val bookingStatus = historyData!!.bookingStatus
        if (bookingStatus == Constant.BookingStatus.COMPLETED) {
            status = resources.getString(R.string.completed)
        } else if (bookingStatus == Constant.BookingStatus.CANCELED) {
            status = resources.getString(R.string.cancelled)
        }

        return status
    }

    private fun decorateTableFooter() {
        // Returns early until addTableFooter has inflated the footer; after that, each call sets
        // every row's visibility again, so a refresh cannot leave an outdated row showing.
        if (tableFooter == null) {
            return
        }

        val txtBeneficiary = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_benf)
        val txtBeneficiaryTotal = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_benf_total)

        val beneficiaries = historyData!!.beneficiaries
        // The count row and its total show only for a non-empty beneficiary list; the total comes
        // from getFinalPrice, not from the server's price field.
        if (beneficiaries != null && !beneficiaries.isEmpty()) {
            txtBeneficiary.visibility = View.VISIBLE
            txtBeneficiaryTotal.visibility = View.VISIBLE
            val size = beneficiaries.size
            var beneficiaryCountText = resources.getString(R.string.benificiary_total)
            beneficiaryCountText = String.format(beneficiaryCountText, size.toString())
            txtBeneficiary.text = beneficiaryCountText

            var beneficiaryTotal = resources.getString(R.string.price)
            beneficiaryTotal = String.format(beneficiaryTotal, getFinalPrice().toString())

            txtBeneficiaryTotal.text = beneficiaryTotal
        } else {
            txtBeneficiary.visibility = View.GONE
            txtBeneficiaryTotal.visibility = View.GONE
        }

        val hcLayout = tableFooter!!.findViewById<LinearLayout>(R.id.order_details_footer_hc_view)
        val hcTotal = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_hc_total)
        // The hard-copy row shows hardCopyCharges only when isHCAdded is set.
        if (historyData!!.isHCAdded) {
            hcLayout.visibility = View.VISIBLE
            var hardCopyCharges = resources.getString(R.string.price)
            hardCopyCharges = String.format(hardCopyCharges, historyData!!.hardCopyCharges.toString())
            hcTotal.text = hardCopyCharges
        } else {
            hcLayout.visibility = View.GONE
        }

        val referralLayout = tableFooter!!.findViewById<LinearLayout>(R.id.referral_details_footer_layout_view)
        val referralText = tableFooter!!.findViewById<TextView>(R.id.refer_details_footer_txt)
        val referralTotal = tableFooter!!.findViewById<TextView>(R.id.referra_details_footer_txt_discount)

        // The referral row needs isReferralAdded to equal "true" in any letter case and a referral
        // amount above zero; a null flag, any other text, or an amount of 0 hides it.
        if (historyData!!.isReferralAdded != null) {
            if (historyData!!.isReferralAdded.equals("true", true)) {
                if (historyData!!.referralAmount > 0) {
                    referralLayout.visibility = View.VISIBLE
                    referralText.text = resources.getString(R.string.referral_discount)
                    var referralAmount = resources.getString(R.string.price)
                    referralAmount = String.format(referralAmount, historyData!!.referralAmount.toString())
                    // Deduction rows prefix the formatted price with "- " to mark money taken off
                    // the total.
                    referralAmount = String.format("- %s", referralAmount)
                    referralTotal.text = referralAmount
                } else {
                    referralLayout.visibility = View.GONE
                }
            } else {
                referralLayout.visibility = View.GONE
            }
        } else {
            referralLayout.visibility = View.GONE
        }

        val couponLayout = tableFooter!!.findViewById<LinearLayout>(R.id.order_details_footer_coupon_view)
        val couponText = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_coupon)
        val couponTotal = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_coupon_total)
        val couponCode = historyData!!.couponCode
        // A non-empty coupon code with a positive coupon price shows the coupon label; the branch
        // below reuses the same row with the generic discount label when the code is null or
        // empty.
        if (couponCode != null && couponCode.isNotEmpty() && historyData!!.couponPrice > 0) {
            couponLayout.visibility = View.VISIBLE
            couponText.text = resources.getString(R.string.coupon_discount)
            var couponDiscount = resources.getString(R.string.price)
            couponDiscount = String.format(couponDiscount, historyData!!.couponPrice.toString())
            couponDiscount = String.format("- %s", couponDiscount)
            couponTotal.text = couponDiscount
        } else {
            // a coupon price without a coupon code is shown as a plain discount
            couponLayout.visibility = View.GONE
            if (historyData!!.couponPrice > 0) {
                couponLayout.visibility = View.VISIBLE
                couponText.text = resources.getString(R.string.discount)
                var couponDiscount = resources.getString(R.string.price)
                couponDiscount = String.format(couponDiscount, historyData!!.couponPrice.toString())
                couponDiscount = String.format("- %s", couponDiscount)
                couponTotal.text = couponDiscount
            }
        }

        val discountLayout = tableFooter!!.findViewById<LinearLayout>(R.id.order_details_footer_discount_view)
        val discountText = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_discount)
        val discountTotal = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_discount_total)
        // This row is driven by the separate discount field, so it can appear next to a coupon row
        // that also uses the discount label.
        if (historyData!!.discount > 0) {
            discountLayout.visibility = View.VISIBLE
            discountText.text = resources.getString(R.string.discount)
            var discount = resources.getString(R.string.price)
            discount = String.format(discount, historyData!!.discount.toString())
            discount = String.format("- %s", discount)
            discountTotal.text = discount
        } else {
            discountLayout.visibility = View.GONE
        }

        val totalLayout = tableFooter!!.findViewById<LinearLayout>(R.id.order_details_footer_total_view)
        val totalText = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_total)
        val totalAmount = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_total_amount)

        val cancelLayout = tableFooter!!.findViewById<LinearLayout>(R.id.order_details_footer_cancel_view)
        val cancelText = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_cancel)
        val cancelAmount = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_canceled_price)

        val finalText = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_final)
        val finalTotalAmount = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_final_amount)
        val finalSeparationLine = tableFooter!!.findViewById<View>(R.id.order_details_footer_final_amount_separator)
        // The original and cancelled rows appear only when less is owed than the booking price.
        // With price 1000 and amountToPay 600, the rows read 1000 and "- " plus 400; when
        // amountToPay equals or exceeds price, both rows and the separator are hidden.
        if (historyData!!.amountToPay < historyData!!.price) {
            totalLayout.visibility = View.VISIBLE
            totalText.text = resources.getString(R.string.original_amount)
            var grandTotalPrice = resources.getString(R.string.price)
            grandTotalPrice = String.format(grandTotalPrice, historyData!!.price.toString())
            totalAmount.text = grandTotalPrice

            cancelLayout.visibility = View.VISIBLE
            cancelText.text = resources.getString(R.string.canceled_amount)
            var canceledAmount = resources.getString(R.string.price)
            canceledAmount = String.format(canceledAmount, (historyData!!.price - historyData!!.amountToPay).toString())
            canceledAmount = String.format("- %s", canceledAmount)
            cancelAmount.text = canceledAmount
            finalSeparationLine.visibility = View.VISIBLE
        } else {
            totalLayout.visibility = View.GONE
            cancelLayout.visibility = View.GONE
            finalSeparationLine.visibility = View.GONE
        }

        var footerFinalText = resources.getString(R.string.final_amount_to_pay)
        // Only the label depends on isPaid; the amount shown is amountToPay in both cases.
        if (historyData!!.isPaid) {
            footerFinalText = resources.getString(R.string.final_paid_amount)
        }

        val finalPrice = resources.getString(R.string.price)

        finalText.text = footerFinalText
        finalTotalAmount.text = String.format(finalPrice, historyData!!.amountToPay.toString())

        val refundLayout = tableFooter!!.findViewById<LinearLayout>(R.id.order_details_footer_refund_view)
        // The refund message, formatted with refundAmount, shows only for amounts above zero.
        if (historyData!!.refundAmount > 0) {
            refundLayout.visibility = View.VISIBLE
            val txtRefund = tableFooter!!.findViewById<TextView>(R.id.order_details_footer_txt_refund)
            txtRefund.text = String.format(resources.getString(R.string.refund_message), historyData!!.refundAmount.toString())
        } else {
            refundLayout.visibility = View.GONE
        }
    }

    private fun addTableFooter() {
        // Inflating with the list as parent but without attaching gives the footer the list's
        // layout params; the list adds it itself below.
        tableFooter = layoutInflater.inflate(R.layout.order_details_table_footer, listView, false) as ViewGroup
        decorateTableFooter()
        // Passing false makes the footer non-selectable, so taps on it are not list item clicks.
        listView!!.addFooterView(tableFooter, null, false)
    }

    /**
     * The invoice button and check-in link are configured only here, on first render; later
     * refreshes call only decorateHeader, so these two keep their first state.
     */
    private fun addTableHeader() {
        tableHeader = layoutInflater.inflate(R.layout.order_details_header, listView, false) as ViewGroup

        val btnInvoice = tableHeader!!.findViewById<Button>(R.id.order_details_btn_invoice)
        val txtCheckin = tableHeader!!.findViewById<TextView>(R.id.order_details_txt_track_phlebo)

        // The invoice button shows only when an invoice exists and the booking is completed; it
        // opens the viewer with the booking id and invoice URL.
        if (historyData!!.hasInvoice) {
            if (historyData!!.bookingStatus == Constant.BookingStatus.COMPLETED) {
                btnInvoice.visibility = View.VISIBLE
                btnInvoice.setOnClickListener {
                    val intent = Intent(this@OrderDetailsActivity, InvoiceViewerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    intent.putExtra("booking_id", historyData!!.bookingId)
                    intent.putExtra("invoice_url", historyData!!.invoiceURL)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                }
            } else {
                btnInvoice.visibility = View.GONE
            }
        } else {
            btnInvoice.visibility = View.GONE
        }

        // The listener below is attached in both cases, but a GONE view receives no taps.
        if (historyData!!.checkinFlag) {
            txtCheckin.visibility = View.VISIBLE
        } else {
            txtCheckin.visibility = View.GONE
        }

        txtCheckin.setOnClickListener {
            val intent = Intent(this@OrderDetailsActivity, PhleboLocationActivity::class.java)
            // The tracking screen receives serviceId under the "booking_id" key.
            intent.putExtra("booking_id", historyData!!.serviceId)
            startActivity(intent)
        }

        // The header is decorated before being added as a non-selectable header view.
        decorateHeader()
        listView!!.addHeaderView(tableHeader, null, false)
    }

    // get details api
    private fun getHistoryDetails() {

        // Only the booking id is sent; string concatenation turns a null id into the text "null".
        val params = HashMap<String, String>()
        params["data"] = "" + bookingId
        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {

            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val json = JSONObject(response.toString())
                    val messageArr = json.optJSONArray("message")
                    // The notice object is optional: optJSONObject yields null when
                    // "notice_message" is absent, and that null is passed on to
                    // HistoryDetailsData.
                    val noticeArr = json.optJSONObject("notice_message")
                    val isResponseError = json.getBoolean("error")
                    if (isResponseError) {
                        val message = json.optString("message")
                        showErrorView(getCommonError(message), REQUEST_TYPE_GET_DETAILS)
                        return
                    }
                    // Only the first element of "message" is used; an empty array throws
                    // JSONException, which shows the generic error with a retry button.
                    historyData = HistoryDetailsData(messageArr!!.getJSONObject(0), noticeArr)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    showErrorView(getCommonError(resources.getString(R.string.error_generic)), REQUEST_TYPE_GET_DETAILS)
                    return
                }
                try {
                    // Parsing and rendering sit in separate try blocks, so a render exception is
                    // only printed and does not show the error view.
                    setUpListView()
                    // A reload after an error (retry) shows the list again.
                    setListVisibility(true)
                    setupMenuOption()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The KAError is passed through unchanged, so a no-network error shows the no-internet
            // image and a retry button.
            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                showErrorView(error, REQUEST_TYPE_GET_DETAILS)
            }
        }, Request.RequestType.REQUEST_TYPE_HISTORY_DETAILS, params, Constant.RETRY_COUNT)
    }

    /**
     * Sends the booking and service ids; on success it only sets bookingStatus to cancelled in
     * memory, without re-rendering the header, footer or menu. A server-side error shows its
     * message in a snackbar.
     */
    private fun cancelBooking() {
        val requestData = RequestData()
        requestData.setCancellingBookingData(bookingId!!, historyData!!.serviceId!!)

        val params = HashMap<String, String>()
        params["data"] = requestData.data["data"].toString()

        progressbarVisibility(true)
        WebRepo.callService(object : NetworkListener.Responsebridge {

            override fun onSuccess(response: JsonElement?, type: Request.RequestType?) {
                progressbarVisibility(false)
                try {
                    val json = JSONObject(response.toString())
                    val isResponseError = json.getBoolean("error")
                    if (isResponseError) {
                        val message = json.optString("message")
                        // The snackbar is attached to the view found by snackbar_layout, which
                        // must exist in this screen's layout.
                        Utility.showSnackBar(findViewById(R.id.snackbar_layout), message, Toast.LENGTH_SHORT, null, null)
                    } else {
                        // set booking status to cancelled
                        historyData!!.bookingStatus = Constant.BookingStatus.CANCELED
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onFail(message: String?, type: Request.RequestType?, error: KAError) {
                progressbarVisibility(false)
                Utility.showSnackBar(findViewById(R.id.snackbar_layout), resources.getString(R.string.error_generic), Toast.LENGTH_SHORT, null, null)
            }
        }, Request.RequestType.REQUEST_TYPE_CANCEAL_BOOKING, params, Constant.RETRY_COUNT)
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise,
     * so network callbacks can call this from any thread; a null dialog is skipped.
     */
    private fun progressbarVisibility(visibility: Boolean) {
        try {
            runOnUiThread {
                if (visibility) {
                    progressDialog?.show()
                } else {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sums the price of every booked item, then multiplies by the beneficiary count when there is
     * at least one. Items priced 300 and 200 with three beneficiaries give (300 + 200) × 3 = 1500.
     * A null item array throws at the !! and is caught, giving 0; a null or empty beneficiary list
     * leaves the sum unmultiplied.
     */
    private fun getFinalPrice(): Long {
        var price: Long = 0

        try {
            val bookingDataArray = historyData!!.bookingDataArray
            for (i in bookingDataArray!!.indices) {
                price += historyData!!.bookingDataArray!![i].price
            }

            val beneficiaries = historyData!!.beneficiaries
            if (beneficiaries != null && !beneficiaries.isEmpty()) {
                price *= beneficiaries.size.toLong()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return price
    }

    /**
     * The first call finds the error view and binds retry, capturing that call's errorType; later
     * calls reuse that listener. Every call then hides the list, shows the error view and fills in
     * the error.
     */
    private fun showErrorView(errorRes: KAError?, errorType: Int) {
        if (errorView == null) {
            errorView = findViewById(R.id.history_list_error)
            val btnRetry = findViewById<Button>(R.id.error_btn_retry)
            btnRetry.setOnClickListener {
                if (errorType == REQUEST_TYPE_GET_DETAILS) {
                    getHistoryDetails()
                }
            }
        }

        setListVisibility(false)
        setError(errorRes)
    }

    /**
     * The list and error view are always set opposite to each other; ?. skips whichever view has
     * not been assigned yet.
     */
    private fun setListVisibility(visible: Boolean) {
        if (!visible) {
            listView?.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
        } else {
            listView?.visibility = View.VISIBLE
            errorView?.visibility = View.GONE
        }
    }

    private fun setError(error: KAError?) {

        // A null error leaves the error view's current text and image unchanged.
        if (error == null) {
            return
        }

        val txtError = errorView!!.findViewById<TextView>(R.id.error_txt_cause)
        val errorImage = errorView!!.findViewById<ImageView>(R.id.error_image)
        val retry = findViewById<Button>(R.id.error_btn_retry)

        // Retry is made visible for every non-null error, whatever its code.
        retry.visibility = View.VISIBLE

        // error code "3" marks a missing internet connection
        if (error.errorCode.equals(KAError.ERROR_NO_NETWORK, ignoreCase = true)) {
            txtError.text = error.errorMsg
            errorImage.setImageResource(R.drawable.no_internet)
        } else {
            // A missing message becomes empty text, and every code other than no-network shows the
            // server-error image.
            txtError.text = error.errorMsg ?: ""
            errorImage.setImageResource(R.drawable.server_error)
        }
    }
}
