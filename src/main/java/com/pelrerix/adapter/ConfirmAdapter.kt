/*
 * Drives the booking confirmation list. It is a RecyclerView adapter that renders beneficiary,
 * address, date-and-time, precondition and payment cells from a list of CellData, and it writes
 * user choices back into those same objects. A cell's name holds the address text, the picked date
 * as yyyy-MM-dd or the payment code, while placeholder holds the picked time. parseDayTimeData
 * turns the BookingLogic rules and the current clock into the date and time picker bounds that
 * loadDate and loadTime pass to their dialogs. The is...Selected and isValidName checks read those
 * stored values back, set isValidData, and can scroll to and alert on a missing item.
 */
package com.pelrerix.adapter

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.pelrerix.R
import com.pelrerix.activity.BookingLogicCallback
import com.pelrerix.activity.ConfirmActivity
import com.pelrerix.callback.BookingCallback
import com.pelrerix.callback.KACallback
import com.pelrerix.database.Database
import com.pelrerix.dialog.DatePickerFragment
import com.pelrerix.dialog.ListDialogFragment
import com.pelrerix.misc.Utility
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.BookingLogic
import com.pelrerix.model.CartObject
import com.pelrerix.model.CellData
import com.pelrerix.model.LoginData
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * listItems may be null, and then the adapter reports zero rows, but most other members
 * dereference it with !!, so they need a list first. context must be an Activity, and a
 * ConfirmActivity for the time-tap and payment listeners, because those code paths cast it.
 */
class ConfirmAdapter(private val context: Context, private var listItems: List<CellData>?, private val recyclerView: RecyclerView, option: ConfirmActivity.VisiblePaymentOption, private val cartObject: CartObject, private var bookingLogic: BookingLogic?, private val bookingLogicCallback: BookingLogicCallback, private val callback: BookingCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set to minHr each time the picker bounds are recomputed.
     */
    private var defHour = 0
    /**
     * Offset in days from today for the date the date picker opens on. parseDayTimeData sets it to
     * the whole days between the stored date and today, or to 0 or 1 in the next-day branches.
     */
    private var defaultDay = 0
    /**
     * Offset in days from today of the earliest selectable date. loadDate adds it to today's day
     * of month, so a value of 1 blocks today.
     */
    private var minDay = 0
    /**
     * Adapter position of the date-and-time cell, recorded when that cell is bound. It is -1 until
     * then, and the date and time callbacks do nothing while it is negative.
     */
    private var dateTimeIndex = -1
    /**
     * Decides which payment radio buttons show. init replaces it with the constructor option.
     */
    private var visiblePaymentOption = ConfirmActivity.VisiblePaymentOption.OPTION_BOTH

    // Time picker bounds...
    private var minHr = -1
    /**
     * These hour and minute bounds are handed to ListDialogFragment in loadTime. The starting
     * values stay until daysMinMaxSetup or parseDayTimeData overwrite them.
     */
    private var minMinute = -1
    private var maxHr = 25
    private var maxMinute = 25

    /**
     * Builds the text shown under the beneficiary title. When self is added, the logged-in user's
     * name comes first, then each beneficiary's objectName. A separator is added only once the
     * builder has text, so self plus two beneficiaries gives "self, first, second", and without
     * self the text starts at the first beneficiary with no leading comma. Requires
     * cartObject.beneficiaries to be non-null, and a LoginData stored under login_data when self
     * is added.
     */
    private fun beneficiaryDesc(): String {

        val stringBuilder = StringBuilder()

        // selfAdded...
        if (cartObject.isSelfAdded) {
            val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
            stringBuilder.append(loginData.name)
        }

        // all beneficiaries...
        for (i in 0 until cartObject.beneficiaries!!.size) {
            val beneficiaryObject = cartObject.beneficiaries!![i]
            if (stringBuilder.isNotEmpty()) {
                stringBuilder.append(", ")
            }
            stringBuilder.append(beneficiaryObject.objectName)
        }

        return stringBuilder.toString()
    }

    /**
     * Applies the general multi-day pickup bounds from bookingLogic. daysMinPickupTime and
     * daysMaxPickupTime are HH:mm strings split on the colon, so 08:30 gives hour 8 and minute 30.
     * A null string leaves that bound as it was. A non-numeric part throws NumberFormatException,
     * which parseDayTimeData catches. Does nothing at all when bookingLogic is null.
     */
    private fun daysMinMaxSetup() {

        bookingLogic?.let {

            var strArr: List<String>

            it.daysMinPickupTime?.let { daysMinPickupTime ->
                strArr = daysMinPickupTime.split(":")
                minHr = Integer.valueOf(strArr[0])
                minMinute = Integer.valueOf(strArr[1])
            }

            it.daysMaxPickupTime?.let { daysMaxPickupTime ->
                strArr = daysMaxPickupTime.split(":")
                maxHr = Integer.valueOf(strArr[0])
                maxMinute = Integer.valueOf(strArr[1])
            }

            // The earliest selectable day becomes pickupStartDay. defHour then follows whatever
            // minHr holds now, which is the parsed minimum or the previous one if
            // daysMinPickupTime was null.
            minDay = it.pickupStartDay
            defHour = minHr
        }

    }

    // Checking beneficiaries are having dobAndGender...
    private fun hasBeneficiaryDOBAndGender(): Boolean {

        // An empty or null list counts as valid. Otherwise each beneficiary needs a valid name, a
        // yyyy-MM-dd date of birth and a valid gender. A null field leaves its result null, which
        // fails the != true test, and the loop returns false at the first failure.
        val beneficiaries = cartObject.beneficiaries
        if (beneficiaries == null || beneficiaries.size <= 0) {
            return true
        }

        var validName: Boolean?
        var validDate: Boolean?
        var validGender: Boolean?
        for (i in 0 until beneficiaries.size) {
            val beneficiaryObject = beneficiaries[i]
            validName = beneficiaryObject.objectName?.let { Utility.isValidName(it) }
            validDate = beneficiaryObject.dob?.let { Utility.isValidDate(it, "yyyy-MM-dd") }
            validGender = beneficiaryObject.gender?.let { Utility.isValidGender(it) }

            if (validName != true) {
                return false
            } else if (validDate != true) {
                return false
            } else if (validGender != true) {
                return false
            }

        }

        return true
    }

    // Checking self has valid dobAndGender assigned...
    private fun hasSelfDobAndGender(): Boolean {

        // Combines a gender check (m or f, case ignored) with a yyyy-MM-dd date check on the
        // stored LoginData; a null field fails its own check. The result, together with
        // hasBeneficiaryDOBAndGender, picks the beneficiary cell's text and color.
        val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
        val validGender: Boolean = loginData.gender?.let { it.equals("m", true) || it.equals("f", true) } == true
        val validDate: Boolean = loginData.dob?.let { Utility.isValidDate(it, "yyyy-MM-dd") } == true
        return validDate || validGender
    }

    private fun moveTo(index: Int) {
        // Posting the scroll makes it run after any pending layout pass rather than in the middle
        // of the current validation call.
        recyclerView.post { recyclerView.scrollToPosition(index) }
    }

    /**
     * Reports zero rows while listItems is null, so RecyclerView never reaches the binding methods
     * that dereference it.
     */
    override fun getItemCount(): Int {
        return if (listItems != null) {
            listItems!!.size
        } else 0
    }

    /**
     * Maps the cell's cellType ordinal to one of four view types. Name, address and any other cell
     * type fall through to VIEW_TYPE_DEFAULT and share the title-and-description layout.
     */
    override fun getItemViewType(position: Int): Int {
        when (listItems!![position].cellType) {
            ConfirmActivity.CellType.CELL_TYPE_DATE.ordinal -> return VIEW_TYPE_DATE
            ConfirmActivity.CellType.CELL_TYPE_PRE_CONDITION.ordinal -> return VIEW_TYPE_PRECONDITION
            ConfirmActivity.CellType.CELL_TYPE_PAYMENT.ordinal -> return VIEW_TYPE_PAYMENT
        }
        return VIEW_TYPE_DEFAULT
    }

    /**
     * Checks the first address cell, where a name that is non-blank after trimming counts as
     * selected. When it is blank, the cell is marked invalid and the list scrolls to it whether or
     * not shouldAlert is set; only the snackbar depends on shouldAlert. Returns true when the list
     * has no address cell.
     */
    fun isAddressSelected(shouldAlert: Boolean): Boolean {

        val cellData = listItems!!.firstOrNull { it.cellType == ConfirmActivity.CellType.CELL_TYPE_ADDRESS.ordinal }
        cellData?.let {
            var selected = false
            if (it.name != null && !it.name!!.trim { it <= ' ' }.isEmpty()) {
                selected = true
                it.isValidData = true
            } else {
                moveTo(it.childIndex)
                it.isValidData = false
                if (shouldAlert) {
                    val view = (context as Activity).findViewById<View>(R.id.snackbar_layout)
                    val msg = context.resources.getString(R.string.error_address)
                    Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                }
            }
            return selected
        }

        return true
    }

    /**
     * A complete choice needs both the date in name and the time in placeholder to be non-blank.
     * On failure the cell is flagged and scrolled to, and the date snackbar is shown only when the
     * date itself is blank. Returns true when no date cell exists.
     */
    fun isDateAndTimeSelected(shouldAlert: Boolean): Boolean {

        val cellData = listItems!!.firstOrNull { it.cellType == ConfirmActivity.CellType.CELL_TYPE_DATE.ordinal }
        cellData?.let {

            var dateTimeSelected = false
            if (it.name != null && !it.name!!.trim { it <= ' ' }.isEmpty()) {
                if (it.placeholder != null && !it.placeholder!!.trim { it <= ' ' }.isEmpty()) {
                    dateTimeSelected = true
                }
            }

            if (dateTimeSelected) {
                it.isValidData = true
            } else {
                it.isValidData = false
                moveTo(it.childIndex)
                if (it.name != null && !it.name!!.trim { it <= ' ' }.isEmpty()) {
                    // Date is selected, time is missing...
                } else if (shouldAlert) {
                    val view = (context as Activity).findViewById<View>(R.id.snackbar_layout)
                    val msg = context.resources.getString(R.string.error_date)
                    Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                } else if (shouldAlert) {
                    val view = (context as Activity).findViewById<View>(R.id.snackbar_layout)
                    val msg = context.resources.getString(R.string.error_time)
                    Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                }
            }

            return dateTimeSelected
        }

        return true
    }

    /**
     * The payment cell's name holds 1 for the COD button, 0 for the online button and -1 for no
     * choice. Any value other than -1 (case ignored) counts as selected. Unlike the address and
     * date checks, this one scrolls to the cell only when shouldAlert is set.
     */
    fun isPaymentModeSelected(shouldAlert: Boolean): Boolean {

        val cellData = listItems!!.firstOrNull { it.cellType == ConfirmActivity.CellType.CELL_TYPE_PAYMENT.ordinal }
        cellData?.let {
            var selected = false
            if (!it.name.equals("-1", true)) {
                selected = true
                it.isValidData = true
            } else {
                it.isValidData = false
                if (shouldAlert) {
                    val view = (context as Activity).findViewById<View>(R.id.snackbar_layout)
                    val msg = context.resources.getString(R.string.error_payment_mode)
                    Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                    moveTo(it.childIndex)
                }
            }
            return selected
        }

        return true
    }

    /**
     * When self is added, the stored LoginData must have a valid name, a yyyy-MM-dd date of birth
     * and a valid gender. After that, every beneficiary must pass the same three checks. A null
     * field leaves its result null, which counts as invalid. The first failure shows an optional
     * snackbar and returns false. cartObject.beneficiaries must be non-null.
     */
    fun isValidName(shouldAlert: Boolean = false): Boolean {

        var validName: Boolean?
        var validDate: Boolean?
        var validGender: Boolean?

        if (cartObject.isSelfAdded) {

            val loginData = Database.getInstance().getCustomObject("login_data") as LoginData
            validName = loginData.name?.let { Utility.isValidName(it) }
            validDate = loginData.dob?.let { Utility.isValidDate(it, "yyyy-MM-dd") }
            validGender = loginData.gender?.let { Utility.isValidGender(it) }

            if (validName != true || validDate != true || validGender != true) {
                if (shouldAlert) {
                    val view = (context as Activity).findViewById<View>(R.id.snackbar_layout)
                    val msg = context.resources.getString(R.string.valid_dob_and_gender)
                    Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                }
                return false
            }
        }

        // Checking Beneficiaries info...
        for (beneficiaryObject: BeneficiaryObject in cartObject.beneficiaries!!) {
            validName = beneficiaryObject.objectName?.let { Utility.isValidName(it) }
            validDate = beneficiaryObject.dob?.let { Utility.isValidDate(it, "yyyy-MM-dd") }
            validGender = beneficiaryObject.gender?.let { Utility.isValidGender(it) }

            if (validName != true || validDate != true || validGender != true) {
                if (shouldAlert) {
                    val view = (context as Activity).findViewById<View>(R.id.snackbar_layout)
                    val msg = context.resources.getString(R.string.valid_dob_and_gender)
                    Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                }
                return false
            }
        }

        return true
    }

    /**
     * Opens the date picker on today plus defaultDay. The lowest allowed date is today plus
     * minDay, and the highest is today plus maxPickupSelectionDays minus one, so 7 allowed days
     * make today plus 6 the last date. Without bookingLogic the highest date is today.
     * GregorianCalendar is lenient, so a day of month past the month's end rolls into the next
     * month for both limits.
     */
    fun loadDate() {

        val calendar = Calendar.getInstance()
        // Stores the chosen date as yyyy-MM-dd in the date cell's name and clears the time in
        // placeholder, so a new date needs a new time. It then hands the cell to the booking
        // callback, and does nothing while dateTimeIndex is negative.
        val onDateSetListener = DatePickerDialog.OnDateSetListener { datePicker, year, month, dayOfMonth ->
            if (dateTimeIndex >= 0) {

                val fmt = "yyyy-MM-dd"
                val date = GregorianCalendar(year, month, dayOfMonth).time
                // Locale.US keeps the digits and pattern independent of the device locale,
                // matching the yyyy-MM-dd parsing used by the bind step and parseDayTimeData.
                val formatter = SimpleDateFormat(fmt, Locale.US)
                val dateStr = formatter.format(date)

                val cellData = listItems!![dateTimeIndex]
                cellData.name = dateStr
                cellData.placeholder = ""
                callback.onItemClick(datePicker, cellData)
            }
        }

        // Display Date Picker...
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerFragment(context, onDateSetListener, year, month, day + defaultDay)
        dialog.datePicker.minDate = GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) + minDay).timeInMillis

        val calendar2 = Calendar.getInstance()
        if (bookingLogic != null) {
            dialog.datePicker.maxDate = GregorianCalendar(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH) + bookingLogic!!.maxPickupSelectionDays - 1).timeInMillis
        } else {
            dialog.datePicker.maxDate = GregorianCalendar(calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH) + 0).timeInMillis
        }
        dialog.show()
    }

    /**
     * Opens the time list with the current hour and minute bounds, the slot gap and the time
     * already stored. The chosen string is written to the date cell's placeholder and sent to the
     * booking callback. Does nothing without bookingLogic. It reads listItems at dateTimeIndex
     * before the dialog opens, so the date cell must already have been bound.
     */
    fun loadTime() {

        if (bookingLogic != null) {
            val dialogFragment = ListDialogFragment(context, minHr, minMinute, maxHr, maxMinute, bookingLogic!!.timeSlotGap,
                    listItems!![dateTimeIndex].placeholder, false, object : KACallback {
                override fun onItemClick(v: View?, data: Any?) {
                    if (dateTimeIndex >= 0) {
                        val cell = listItems!![dateTimeIndex]
                        // The bind step parses placeholder with HH:mm:ss. A string in any other
                        // format makes that parse fail and leaves the shown time unchanged.
                        cell.placeholder = data as String
                        callback.onItemClick(v, cell)
                    }
                }
            })

            dialogFragment.show()
        }

    }

    /**
     * Records each cell's position in childIndex, which the validators pass to moveTo when a check
     * fails, then fills the holder by view type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = listItems!![position]
        data.childIndex = position

        when (viewHolder.itemViewType) {
            VIEW_TYPE_DEFAULT -> {
                val tmpHolder = viewHolder as Cell9Holder

                // Only the name cell shows the beneficiary text, and every other default-type cell
                // is treated as the address cell. The description shows the names in gray only
                // when both the self and the beneficiary checks pass; otherwise it shows the error
                // message in the error color.
                if (data.cellType == ConfirmActivity.CellType.CELL_TYPE_NAME.ordinal) {

                    tmpHolder.txtTitle.text = context.resources.getString(R.string.beneficiary_info)
                    if (hasSelfDobAndGender() && hasBeneficiaryDOBAndGender()) {
                        tmpHolder.txtDesc.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                        tmpHolder.txtDesc.text = beneficiaryDesc()
                    } else {
                        tmpHolder.txtDesc.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_error, null))
                        tmpHolder.txtDesc.text = context.resources.getString(R.string.valid_dob_and_gender)
                    }

                } else {

                    tmpHolder.txtTitle.text = context.resources.getString(R.string.address)
                    // name must be non-null here. An empty string shows the missing-address
                    // message in the error color.
                    if (data.name!!.isNotEmpty()) {
                        tmpHolder.txtDesc.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                        tmpHolder.txtDesc.text = data.name
                    } else {
                        tmpHolder.txtDesc.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_error, null))
                        tmpHolder.txtDesc.text = context.resources.getString(R.string.error_sample_collection_address)
                    }
                }

                // bind sets the row click each time, so the click reports the CellData currently
                // shown in this recycled holder.
                tmpHolder.bind(data)
            }

            VIEW_TYPE_DATE -> {
                val tmpHolder = viewHolder as DatAndTimeHolder
                // Remembering the position here is what lets loadDate, loadTime, parseDayTimeData
                // and the time-tap listener find the date cell later.
                dateTimeIndex = position

                // The stored yyyy-MM-dd date is shown as MMM d, yyyy in green. If parsing fails,
                // the exception is printed and the text and color stay as they were.
                if (data.name!!.isNotEmpty()) {
                    try {
                        var fmt = "yyyy-MM-dd"
                        var formatter = SimpleDateFormat(fmt, Locale.US)
                        val date = formatter.parse(data.name!!)

                        fmt = "MMM d, yyyy"
                        formatter = SimpleDateFormat(fmt, Locale.US)
                        tmpHolder.txtDate.text = formatter.format(date!!)
                        tmpHolder.txtDate.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_green, null))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                } else {
                    tmpHolder.txtDate.text = context.resources.getString(R.string.date_dialog_title)
                    tmpHolder.txtDate.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_error, null))
                }

                if (data.placeholder!!.isNotEmpty()) {
                    try {
                        // Times are stored as HH:mm:ss and shown in 12-hour form, so 14:05:00
                        // appears as 02:05 PM.
                        var fmt = "HH:mm:ss"
                        var formatter = SimpleDateFormat(fmt, Locale.US)
                        val date = formatter.parse(data.placeholder!!)

                        fmt = "hh:mm a"
                        formatter = SimpleDateFormat(fmt, Locale.US)
                        tmpHolder.txtTime.text = formatter.format(date!!)

                        tmpHolder.txtTime.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_green, null))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                } else {
                    tmpHolder.txtTime.text = context.resources.getString(R.string.time_dialog_title)
                    tmpHolder.txtTime.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_error, null))
                }
            }

            VIEW_TYPE_PRECONDITION -> {
                val tmpHolder = viewHolder as PreconditionHolder
                tmpHolder.txtDesc.text = data.name
            }

            VIEW_TYPE_PAYMENT -> {
                val tmpHolder = viewHolder as PaymentHolder
                // The tag must hold the position before any button is checked below. The group's
                // change listener reads it to find the cell, and checking a button can fire that
                // listener.
                tmpHolder.btnRadioGroup.tag = position

                // With only one option visible, the cell's value is forced to that option: 1 for
                // COD, 0 for online. With both visible the stored value is kept, and OPTION_NONE
                // changes nothing.
                when (visiblePaymentOption) {
                    ConfirmActivity.VisiblePaymentOption.OPTION_COD -> {
                        tmpHolder.txtHeader.text = context.resources.getString(R.string.payment_option)
                        tmpHolder.btnRadCOD.visibility = View.VISIBLE
                        tmpHolder.btnRadOnline.visibility = View.GONE
                        data.name = "1"
                    }
                    ConfirmActivity.VisiblePaymentOption.OPTION_NET_BANKING -> {
                        tmpHolder.txtHeader.text = context.resources.getString(R.string.payment_option)
                        tmpHolder.btnRadCOD.visibility = View.GONE
                        tmpHolder.btnRadOnline.visibility = View.VISIBLE
                        data.name = "0"
                    }
                    ConfirmActivity.VisiblePaymentOption.OPTION_BOTH -> {
                        tmpHolder.txtHeader.text = context.resources.getString(R.string.payment_text_header)
                        tmpHolder.btnRadCOD.visibility = View.VISIBLE
                        tmpHolder.btnRadOnline.visibility = View.VISIBLE
                    }
                    ConfirmActivity.VisiblePaymentOption.OPTION_NONE -> {}
                }

                // Checks the button that matches the stored value; -1 leaves both buttons as they
                // were.
                if (data.name.equals("1", true)) {
                    tmpHolder.btnRadCOD.isChecked = true
                } else if (data.name.equals("0", true)) {
                    tmpHolder.btnRadOnline.isChecked = true
                }

            }
        }
    }

    /**
     * Listeners are attached once per holder and read dateTimeIndex or the group tag only when
     * triggered, so they stay correct after the holder is recycled to another position.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DATE -> {
                val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.date_time, viewGroup, false)
                val holder = DatAndTimeHolder(itemView)

                // Date and time taps are forwarded to bookingLogicCallback as 1 and 2. The time
                // tap first requires a date: when the date cell's name is null or empty it shows a
                // snackbar and returns. While dateTimeIndex is negative the check is skipped and 2
                // is still sent.
                holder.layoutParentDate.setOnClickListener { bookingLogicCallback.onItemClick(1) }
                holder.layoutParentTime.setOnClickListener {
                    if (dateTimeIndex >= 0) {
                        if (listItems!![dateTimeIndex].name.isNullOrEmpty()) {
                            val view = (context as ConfirmActivity).findViewById<View>(R.id.snackbar_layout)
                            val msg = context.resources.getString(R.string.select_date_first)
                            Utility.showSnackBar(view, msg, Snackbar.LENGTH_LONG, null, null)
                            return@setOnClickListener
                        }
                    }
                    bookingLogicCallback.onItemClick(2)
                }

                holder
            }

            VIEW_TYPE_PRECONDITION -> {
                val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.pre_condition, viewGroup, false)
                PreconditionHolder(itemView)
            }

            VIEW_TYPE_PAYMENT -> {
                val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.payment_cell, viewGroup, false)
                val holder = PaymentHolder(itemView)

                // Writes the chosen option back as 1 or 0 and asks the activity to update the
                // proceed button text to match.
                holder.btnRadioGroup.setOnCheckedChangeListener { group, checkedId ->
                    val cell = listItems!![group.tag as Int]

                    when (checkedId) {
                        R.id.payment_btn_rad_cod -> {
                            cell.name = "1"
                            (context as ConfirmActivity).changeProceedBtnText(1)
                        }
                        R.id.payment_btn_rad_online -> {
                            cell.name = "0"
                            (context as ConfirmActivity).changeProceedBtnText(0)
                        }
                    }
                }

                holder
            }

            else -> {
                val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_type_9, viewGroup, false)
                Cell9Holder(itemView)
            }

        }
    }

    /**
     * Holder for the title-and-description rows used by the name and address cells.
     */
    private inner class Cell9Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val txtTitle: TextView = itemView.findViewById(R.id.cell_type_9_txt_title) as TextView
        val txtDesc: TextView = itemView.findViewById(R.id.cell_type_9_txt_desc) as TextView

        fun bind(data: CellData) {

            itemView.setOnClickListener { callback.onItemClick(it, data) }
        }

    }

    /**
     * Holder for the date-and-time row. The two parent layouts are the tap targets wired in
     * onCreateViewHolder.
     */
    private inner class DatAndTimeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val txtDate: TextView = itemView.findViewById(R.id.date_time_date) as TextView
        val txtTime: TextView = itemView.findViewById(R.id.date_time_time) as TextView
        val layoutParentDate: LinearLayout = itemView.findViewById(R.id.date_time_date_parent) as LinearLayout
        val layoutParentTime: LinearLayout = itemView.findViewById(R.id.date_time_time_parent) as LinearLayout
    }

    private inner class PreconditionHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val txtDesc: TextView = itemView.findViewById(R.id.precondition_txt_desc)
    }

    /**
     * Holder for the payment row. The two radio button ids are the ones matched in the group
     * listener.
     */
    private inner class PaymentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val btnRadOnline: RadioButton = itemView.findViewById(R.id.payment_btn_rad_online)
        val btnRadCOD: RadioButton = itemView.findViewById(R.id.payment_btn_rad_cod)
        val btnRadioGroup: RadioGroup = itemView.findViewById(R.id.payment_radio_group)
        val txtHeader: TextView = itemView.findViewById(R.id.payment_txt_header)
    }

    /**
     * View type ids returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so they must stay distinct.
     */
    companion object {

        private val VIEW_TYPE_DEFAULT = 0
        private val VIEW_TYPE_DATE = 1
        private val VIEW_TYPE_PRECONDITION = 2
        private val VIEW_TYPE_PAYMENT = 3
    }

    /**
     * This block comes after every property initializer, and Kotlin runs initializers and init
     * blocks in text order. That way parseDayTimeData overwrites the default bounds instead of
     * being overwritten by them.
     */
    init {
        visiblePaymentOption = option
        parseDayTimeData(bookingLogic)
    }

    /**
     * Recomputes the date and time picker bounds from bookingLogic and the current time of day in
     * minutes. Some branches set every bound themselves and return, while others fall back to
     * daysMinMaxSetup. A null argument is stored and leaves every bound untouched. Any exception
     * inside, such as a non-numeric time part, is caught and printed, leaving the fields as they
     * were assigned up to that point.
     */
    fun parseDayTimeData(bookingLogic: BookingLogic?) {

        this.bookingLogic = bookingLogic
        if (bookingLogic == null) {
            return
        }

        try {

            val myCal = Calendar.getInstance()
            // Minutes since midnight: 14:30 gives 14 * 60 + 30 = 870. Every window limit below is
            // converted to the same unit.
            val curTimeInt = myCal.get(Calendar.HOUR_OF_DAY) * 60 + myCal.get(Calendar.MINUTE)

            var daysToGo = 0 // days difference from selected date and today

            // Reads the date cell through dateTimeIndex, so this depends on that cell having been
            // bound.
            var cellData = listItems!![dateTimeIndex]
            if (!cellData.name.isNullOrEmpty()) {
                val strSelectedDate = cellData.name
                val selectedDate = strSelectedDate?.let { Utility.dateFromString(it, "yyyy-MM-dd") }
                // Today is formatted and parsed back with the same pattern, so both dates sit at
                // midnight and the difference is whole days. A stored date two days ahead gives
                // daysToGo 2, which also becomes the picker's opening offset.
                val strToday = selectedDate?.let { Utility.stringFromDate(Date(), "yyyy-MM-dd") }
                val today = strToday?.let { Utility.dateFromString(it, "yyyy-MM-dd") }

                if (selectedDate != null && today != null) {
                    val diff = selectedDate.time - today.time
                    daysToGo = TimeUnit.MILLISECONDS.toDays(diff).toInt()
                    defaultDay = daysToGo
                }

            }

            // dayMaxTiming...
            var dayMaxInt = 0
            // Each HH:mm limit becomes minutes since midnight, so 18:00 gives 1080. A null value,
            // or one without a colon, leaves the limit at 0.
            bookingLogic.dayMaxTimeToNextDayPickup?.let {
                val strTime = it.split(":")
                if (strTime.size > 1) {
                    val hour = strTime[0].toInt()
                    val minute = strTime[1].toInt()

                    dayMaxInt = hour * 60 + minute
                }
            }

            // sameDay timing...
            var dayMinInt = 0
            bookingLogic.sameDayMinPickupTime?.let {
                val strTime = it.split(":")
                if (strTime.size > 1) {
                    val hour = strTime[0].toInt()
                    val minute = strTime[1].toInt()

                    dayMinInt = hour * 60 + minute
                }
            }

            // sameDay12Int takes sameDayMaxPickupTime and sameDay24Int takes
            // sameDayMaxBookingTime, both in minutes.
            var sameDay12Int = 0
            bookingLogic.sameDayMaxPickupTime?.let {
                val strTime = it.split(":")
                if (strTime.size > 1) {
                    val hour = strTime[0].toInt()
                    val minute = strTime[1].toInt()

                    sameDay12Int = hour * 60 + minute
                }
            }

            var sameDay24Int = 0
            bookingLogic.sameDayMaxBookingTime?.let {
                val strTime = it.split(":")
                if (strTime.size > 1) {
                    val hour = strTime[0].toInt()
                    val minute = strTime[1].toInt()

                    sameDay24Int = hour * 60 + minute
                }
            }

            // first minute after the same-day booking window...
            sameDay24Int = sameDay24Int + 1
            // First branch: the booking cutoff has passed, but the time is not yet past
            // dayMaxTimeToNextDayPickup. A 12:00 cutoff makes sameDay24Int 721, so at 870 this
            // branch runs when that limit is 870 or later.
            if (sameDay24Int <= curTimeInt && dayMaxInt >= curTimeInt) {

                // Before daymax...
                if (bookingLogic.pickupStartDay <= 1 && daysToGo <= 1) {

                    // When pickup may start within a day and the stored date is at most one day
                    // out, the next-day times apply. minDay 1 blocks today, and the method
                    // returns.
                    bookingLogic.nextDayMinPickupTime?.let {
                        val strTime = it.split(":")
                        minHr = Integer.valueOf(strTime[0])
                        minMinute = Integer.valueOf(strTime[1])
                    }

                    bookingLogic.nextDayMaxPickupTime?.let {
                        val strTime = it.split(":")
                        maxHr = Integer.valueOf(strTime[0])
                        maxMinute = Integer.valueOf(strTime[1])
                    }

                    minDay = 1
                    defHour = minHr
                    defaultDay = 0
                    return
                    // if more than 1 day needed...
                } else {
                    // Otherwise the general bounds apply. Today is blocked with minDay 1 only when
                    // pickup can start the same day and the stored date is more than a day away.
                    daysMinMaxSetup()
                    if (bookingLogic.pickupStartDay != 0 || daysToGo <= 1) {
                        return
                    } else {
                        minDay = 1
                    }
                }

                // after/eq daymax and before 1440(12 am) time...
            } else if (sameDay24Int <= curTimeInt && 1440 >= curTimeInt) {

                // Second branch (past the cutoff and past dayMaxTimeToNextDayPickup, up to 1440
                // minutes): the conditional next-day times apply, with the picker opening on and
                // starting at tomorrow. If nextDayConditionalMinPickupTime is null, nothing is set
                // and the method falls through to its end.
                if (bookingLogic.pickupStartDay <= 1 && daysToGo <= 1) {

                    bookingLogic.nextDayConditionalMinPickupTime?.let {
                        val strTime = it.split(":")
                        minHr = Integer.valueOf(strTime[0])
                        minMinute = Integer.valueOf(strTime[1])

                        bookingLogic.nextDayConditionalMaxPickupTime?.let {
                            val strTime1 = it.split(":")
                            maxHr = Integer.valueOf(strTime1[0])
                            maxMinute = Integer.valueOf(strTime1[1])
                        }

                        minDay = 1
                        defHour = minHr
                        defaultDay = 1
                        return
                    }

                    // if more than 1 day needed...
                } else {
                    // Same fallback as the first branch: general bounds, with today blocked only
                    // for a same-day start and a stored date more than a day away.
                    daysMinMaxSetup()
                    if (bookingLogic.pickupStartDay != 0 || daysToGo <= 1) {
                        return
                    } else {
                        minDay = 1
                    }
                }

                // before the same-day minimum pickup time...
            } else if (dayMinInt > curTimeInt + bookingLogic.timeGap && bookingLogic.pickupStartDay == 0 && daysToGo == 0) {

                // Third branch, same day only: the same-day minimum is still more than timeGap
                // minutes away, so it becomes the lower bound. 600 minutes gives 10:00 by division
                // and remainder by 60.
                minHr = dayMinInt / 60
                minMinute = dayMinInt % 60
                bookingLogic.sameDayMaxPickupTime?.let {
                    val strTime = it.split(":")
                    maxHr = Integer.valueOf(strTime[0])
                    maxMinute = Integer.valueOf(strTime[1])
                }
                minDay = 0
                defHour = minHr
                defaultDay = 0

                // within the same-day booking window...
            } else if (dayMinInt <= curTimeInt + bookingLogic.timeGap && curTimeInt < sameDay24Int && bookingLogic.pickupStartDay == 0 && daysToGo == 0) {

                // Fourth branch: now plus timeGap has reached the same-day minimum, but the cutoff
                // has not passed. If that moment is still no later than the latest same-day pickup
                // time, it becomes the minimum, so 870 plus a 60-minute gap gives 930, that is
                // 15:30. Otherwise the general bounds apply with today blocked.
                if (curTimeInt + bookingLogic.timeGap <= sameDay12Int) {
                    minHr = (curTimeInt + bookingLogic.timeGap) / 60
                    minMinute = (curTimeInt + bookingLogic.timeGap) % 60

                    bookingLogic.sameDayMaxPickupTime?.let {
                        val strTime = it.split(":")
                        maxHr = Integer.valueOf(strTime[0])
                        maxMinute = Integer.valueOf(strTime[1])
                    }

                    minDay = 0
                    defHour = minHr
                    defaultDay = 0
                } else {
                    daysMinMaxSetup()
                    minDay = 1
                }

            } else {
                // Every remaining case uses the general bounds from daysMinMaxSetup alone.
                daysMinMaxSetup()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so rows refresh only after a
     * notify call. dateTimeIndex keeps its old value until the date cell is bound again.
     */
    fun setListItems(listData: List<CellData>) {
        this.listItems = listData
    }

}
