/*
 * Builds the rows of a signup form in a RecyclerView and keeps their values in a shared SignupData
 * object. Rows come in three kinds: a two-button gender picker, plain text inputs (mobile number,
 * name, email, date of birth), and a referral code row with a checkbox. Text values are copied
 * into SignupData when a field loses focus, and the name and email fields are then checked. The
 * date of birth is set through a date picker instead of typing. Each validator finds its row
 * through CellData.childIndex, which onBindViewHolder sets, so a row must have been bound before
 * its validator can mark the row on screen or scroll to it.
 */
package com.pelrerix.adapter

import android.app.DatePickerDialog
import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.pelrerix.R
import com.pelrerix.activity.SignUpActivity
import com.pelrerix.callback.BookingCallback
import com.pelrerix.component.KAEditText
import com.pelrerix.component.KAImageButton
import com.pelrerix.dialog.DatePickerFragment
import com.pelrerix.misc.Utility
import com.pelrerix.model.CellData
import com.pelrerix.model.SignupData

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * To provide custom adapter for Signup Recycler view
 */
class SignupAdapter(private val context: Context,
                    private val recyclerView: RecyclerView,
                    private var listItems: List<CellData>?,
                    private val signupData: SignupData,
                    private val callback: BookingCallback): RecyclerView.Adapter<RecyclerView.ViewHolder>(),View.OnFocusChangeListener {

    /**
     * The text field that last gained focus, so date and gender actions can clear its focus first;
     * it is assigned only when a field gains focus, so once set it stays non-null.
     */
    var selectedEditText: KAEditText? = null
        private set

    /**
     * Posting defers the scroll until the RecyclerView has finished its current work, so a
     * validator can call this while it is still changing rows.
     */
    private fun moveTo(posToMove: Int) {
        recyclerView.post { recyclerView.scrollToPosition(posToMove) }
    }

    /**
     * Hides the keyboard, clears text focus, then shows a picker whose chosen date is stored in
     * SignupData as yyyy-MM-dd, validated, and reported to the callback with the row at index.
     */
    private fun openDatePicker(index: Int) {
        hideKeyboard()

        // Clearing focus here also triggers onFocusChange, which saves that field's value before
        // the dialog opens.
        if (selectedEditText != null)
            selectedEditText!!.clearFocus()

        val calendar = Calendar.getInstance()
        // With no stored date the picker opens 20 years before today; if today is 10 June 2024 it
        // opens on 10 June 2004.
        var year = calendar.get(Calendar.YEAR) - 20
        var month = calendar.get(Calendar.MONTH)
        var day = calendar.get(Calendar.DAY_OF_MONTH)

        // A stored dob that fails to parse leaves the 20-years-back default in place.
        if (signupData.dob != null) {
            val storedDate = Utility.dateFromString(signupData.dob!!, "yyyy-MM-dd")
            if (storedDate != null) {
                calendar.time = storedDate
                year = calendar.get(Calendar.YEAR)
                month = calendar.get(Calendar.MONTH)
                day = calendar.get(Calendar.DAY_OF_MONTH)
            }
        }

        // The lambda's year, month and dayOfMonth shadow the outer variables; month is zero-based
        // for both the dialog and GregorianCalendar, so picking 5 March 1990 gives month 2 and
        // stores "1990-03-05".
        val datePicker = DatePickerFragment(context, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val date = GregorianCalendar(year, month, dayOfMonth)
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            signupData.dob = dateFormat.format(date.time)
            performValidation(SignUpActivity.CellType.CELL_TYPE_DOB.ordinal)
            // index is the row that opened the picker, so the callback gets that DOB cell, not the
            // row under the dialog.
            callback.onItemClick(view,listItems!![index])
        }, year, month, day)

        // calendar still holds the stored dob if one was parsed, so the lower bound is 120 years
        // before that date; without one it is 120 years before today.
        val minDate = GregorianCalendar(
                    calendar.get(Calendar.YEAR) - 120, calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))
        val picker = datePicker.datePicker
        picker.minDate = minDate.timeInMillis
        // The upper bound is the present moment, so a future birth date cannot be picked.
        picker.maxDate = Date().time
        datePicker.show()
    }

    /**
     * Sends a cell type to its validator; types without a rule (mobile number, referral) count as
     * valid.
     */
    private fun performValidation(cellType: Int): Boolean {
        return if (cellType == SignUpActivity.CellType.CELL_TYPE_NAME.ordinal) {
            isValidName()
        } else if (cellType == SignUpActivity.CellType.CELL_TYPE_EMAIL_ID.ordinal) {
            isValidEmail()
        } else if (cellType == SignUpActivity.CellType.CELL_TYPE_DOB.ordinal) {
            isValidDOB()
        } else if (cellType == SignUpActivity.CellType.CELL_TYPE_GENDER.ordinal) {
            isGenderSelected()
        } else {
            true
        }
    }

    /**
     * listItems must be non-null before the RecyclerView asks for counts or rows; every use here
     * dereferences it with !!.
     */
    override fun getItemCount(): Int {
        return listItems!!.count()
    }

    /**
     * Gender rows map to 1, referral rows to 2, and every other cell type to 0; onCreateViewHolder
     * and onBindViewHolder use the same numbers.
     */
    override fun getItemViewType(position: Int): Int {
        val cellData = listItems!![position]
        return when {
            cellData.cellType == SignUpActivity.CellType.CELL_TYPE_GENDER.ordinal -> {
                1
            }
            cellData.cellType ==SignUpActivity.CellType.CELL_TYPE_REFER.ordinal -> {
                2
            }
            else -> {
                0
            }
        }
    }

    /**
     * Assumes the adapter was created with an AppCompatActivity as its context; any other Context
     * makes this cast throw.
     */
    fun hideKeyboard() {
        Utility.hideSoftKeyboard(context as AppCompatActivity)
    }

    /**
     * Checks only the first gender cell in the list; a null gender, or one made only of characters
     * at or below 0x20, fails, colours the label with the error colour and scrolls to the row.
     * Returns true if the list has no gender cell.
     */
    fun isGenderSelected(): Boolean {
        var canGo = true
        for (item in listItems!!) {
            if (item.cellType == SignUpActivity.CellType.CELL_TYPE_GENDER.ordinal) {
                // The holder is null when the row is off screen or not laid out, and then only the
                // isValidData flag changes.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(item.childIndex) as GenderHolder?
                if (signupData.gender == null || signupData.gender!!.trim { it <= 0x20.toChar() }.isEmpty()) {
                    // isValidData is kept on the model so onBindViewHolder can restore the error
                    // state when the row is rebound.
                    item.isValidData = false
                    viewHolder?.txtGender?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_error, null))
                    moveTo(item.childIndex)
                    canGo = false
                } else {
                    item.isValidData = true
                    viewHolder?.txtGender?.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                }
                // Stops after the first matching cell, so a duplicate gender cell is never
                // checked.
                break

            }
        }
        return canGo
    }

    /**
     * Same pattern as the gender check: a null or empty dob marks the first DOB cell invalid,
     * shows the error text and scrolls to it.
     */
    fun isValidDOB(): Boolean {
        var canGo = true
        for (item in listItems!!) {
            if (item.cellType == SignUpActivity.CellType.CELL_TYPE_DOB.ordinal) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(item.childIndex) as Holder?
                if (signupData.dob == null || signupData.dob!!.isEmpty()) {
                    item.isValidData = false
                    viewHolder?.layout?.isErrorEnabled = true
                    viewHolder?.layout?.error = context.resources.getString(R.string.error_dob)
                    moveTo(item.childIndex)
                    canGo = false
                } else {
                    item.isValidData = true
                    viewHolder?.layout?.isErrorEnabled = false
                }
                break

            }
        }
        return canGo
    }

    /**
     * Passes the stored email, which may be null or empty, to Utility.isValidEmail and reflects
     * the result on the first email cell.
     */
    fun isValidEmail(): Boolean {
        var canGo = true
        for (item in listItems!!) {
            if (item.cellType == SignUpActivity.CellType.CELL_TYPE_EMAIL_ID.ordinal) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(item.childIndex) as Holder?

                if (!Utility.isValidEmail(signupData.emailId)) {
                    item.isValidData = false
                    viewHolder?.layout?.isErrorEnabled = true
                    viewHolder?.layout?.error = context.resources.getString(R.string.error_email)
                    moveTo(item.childIndex)
                    canGo = false
                } else {
                    item.isValidData = true
                    viewHolder?.layout?.isErrorEnabled = false
                }
                break

            }
        }
        return canGo
    }

    /**
     * Uses Utility.isEmptyName on the stored name to decide whether the first name cell shows its
     * error.
     */
    fun isValidName(): Boolean {
        var canGo = true
        for (item in listItems!!) {
            if (item.cellType == SignUpActivity.CellType.CELL_TYPE_NAME.ordinal) {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(item.childIndex) as Holder?
                if (Utility.isEmptyName(signupData.name)) {
                    item.isValidData = false
                    viewHolder?.layout?.isErrorEnabled = true
                    viewHolder?.layout?.error = context.resources.getString(R.string.error_name)
                    moveTo(item.childIndex)
                    canGo = false
                } else {
                    item.isValidData = true
                    viewHolder?.layout?.isErrorEnabled = false
                }
                break

            }
        }
        return canGo
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = listItems!![position]
        // Records where the cell is bound, which the validators later use to find its holder and
        // scroll target.
        data.childIndex = position

        // Holders are reused across rows, so each branch resets the state it changes before
        // applying this row's data.
        when (holder.itemViewType) {
            1 -> {
                val newHolder = holder as GenderHolder
                newHolder.btnMale.rowIndex = position
                newHolder.btnFemale.rowIndex = position
                // The tags are set to 1 for male and 0 for female; no code here reads them.
                newHolder.btnMale.tag = 1
                newHolder.btnFemale.tag = 0
                // Visibility and gravity reset before the checks, so a reused holder does not keep
                // the GONE or END from an earlier row.
                newHolder.txtGenderDesc.visibility = View.VISIBLE
                newHolder.txtGenderDesc.gravity = Gravity.START

                // Gender matches "m" or "f" in either case; any other value clears both buttons
                // and hides the description.
                if (signupData.gender != null && signupData.gender.equals("m", ignoreCase = true)) {
                    newHolder.btnMale.isSelected = true
                    newHolder.txtGenderDesc.text = context.resources.getString(R.string.male)
                } else if (signupData.gender != null && signupData.gender.equals("f", ignoreCase = true)) {
                    newHolder.btnFemale.isSelected = true
                    newHolder.txtGenderDesc.text = context.resources.getString(R.string.female)
                    newHolder.txtGenderDesc.gravity = Gravity.END
                } else {
                    newHolder.btnMale.isSelected = false
                    newHolder.btnFemale.isSelected = false
                    newHolder.txtGenderDesc.visibility = View.GONE
                }
            }
            0 -> {
                val newHolder = holder as Holder
                // rowPosition lets onFocusChange map the field back to its CellData.
                newHolder.editText.rowPosition = position
                // Re-enabled on every bind because the mobile number branch disables it and the
                // holder may later show another field.
                newHolder.editText.isEnabled = true

                if (data.placeholder != null) {
                    newHolder.layout.hint = data.placeholder
                }

                when {
                    // The mobile number is shown but cannot be edited, and no branch of
                    // onFocusChange stores it.
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_MOBILE_NUMBER.ordinal -> {
                        if (signupData.mobNumber != null) {
                            newHolder.editText.setText(signupData.mobNumber)
                        }
                        newHolder.editText.isEnabled = false
                    }
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_NAME.ordinal -> {
                        if (signupData.name != null) {
                            newHolder.editText.setText(signupData.name)
                        }
                        // The name field combines the no-suggestions flag with the
                        // visible-password text variation.
                        newHolder.editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD

                        if (!data.isValidData) {
                            newHolder.layout.isErrorEnabled = true
                            newHolder.layout.error = context.resources.getString(R.string.error_name)
                        } else {
                            newHolder.layout.isErrorEnabled = false
                        }
                    }
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_EMAIL_ID.ordinal -> {
                        if (signupData.emailId != null) {
                            newHolder.editText.setText(signupData.emailId)
                        }
                        newHolder.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

                        if (!data.isValidData) {
                            newHolder.layout.isErrorEnabled = true
                            newHolder.layout.error = context.resources.getString(R.string.error_email)
                        } else {

                            newHolder.layout.isErrorEnabled = false
                        }
                    }
                    // A DOB row with no stored dob keeps whatever text and error the reused holder
                    // already had.
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_DOB.ordinal -> {
                        if (signupData.dob != null) {

                            // Stored as yyyy-MM-dd but shown as dd/MM/yyyy, so "1990-03-05"
                            // appears as "05/03/1990"; if either conversion returns null the text
                            // is left unchanged.
                            val date = Utility.dateFromString(signupData.dob!!, "yyyy-MM-dd")
                            if (date != null) {
                                val dateString = Utility.stringFromDate(date, "dd/MM/yyyy")
                                if (dateString != null) {
                                    newHolder.editText.setText(dateString)
                                }
                            }

                            // The error is cleared first and set again only if the last validation
                            // failed.
                            newHolder.layout.isErrorEnabled = false

                            if (!data.isValidData) {
                                newHolder.layout.error = context.resources.getString(R.string.error_dob)
                                newHolder.layout.isErrorEnabled = true
                            }
                        }
                    }
                }
            }
            // Only the stored referral code text is restored here; the checkbox state and the
            // field's visibility are not set on bind.
            2 -> {
                val newHolder = holder as ReferHolder
                newHolder.editText.rowPosition = position
                newHolder.editText.isEnabled = true

                when {
                     data.cellType == SignUpActivity.CellType.CELL_TYPE_REFER.ordinal -> {
                        if (signupData.referalCode != null) {
                            newHolder.editText.setText(signupData.referalCode)
                        }
                    }
                }
            }
        }

    }

    /**
     * Listeners are attached once per holder here, not on every bind, so they read row and
     * position data from the holder at click time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {
            1 -> {
                val row = LayoutInflater.from(parent.context).inflate(R.layout.gender_cell, parent, false)
                val holder = GenderHolder(row)

                // Clears the focused text field, which saves its value, then stores "M", restores
                // the label colour and toggles the two buttons.
                holder.btnMale.setOnClickListener { view ->
                    if (selectedEditText != null)
                        selectedEditText!!.clearFocus()

                    signupData.gender = "M"
                    holder.txtGender.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                    (view as KAImageButton).isSelected = true
                    holder.btnFemale.isSelected = false

                    // The male and female buttons carry the same rowIndex, so reading it from
                    // btnFemale gives this gender row.
                    callback.onItemClick(view,listItems!![holder.btnFemale.rowIndex])

                }

                holder.btnFemale.setOnClickListener { view ->
                    if (selectedEditText != null)
                        selectedEditText!!.clearFocus()

                    signupData.gender = "F"
                    holder.txtGender.setTextColor(ResourcesCompat.getColor(context.resources, R.color.color_gray, null))
                    (view as KAImageButton).isSelected = true
                    holder.btnMale.isSelected = false

                    // Reports the gender row to the callback after the choice is stored in
                    // SignupData.
                    callback.onItemClick(view,listItems!![holder.btnFemale.rowIndex])
                }

                return holder
            }

            0-> {
                val row = LayoutInflater.from(parent.context).inflate(R.layout.input_view, parent, false)
                val holder = Holder(row)
                // The adapter is the focus listener for every text field, so onFocusChange handles
                // all input rows.
                holder.editText.onFocusChangeListener = this
                return holder
            }

            else -> {
                // Any view type other than 0 and 1 gets the referral layout; getItemViewType
                // returns only 2 here.
                val row = LayoutInflater.from(parent.context).inflate(R.layout.referal_cell, parent, false)
                val holder = ReferHolder(row)
                holder.editText.onFocusChangeListener = this

                // Unchecking hides the field and clears hasReferalCode but keeps the code already
                // saved in SignupData.
                holder.referCheck.setOnCheckedChangeListener{button,isChecked ->
                    if (isChecked){
                        holder.editText.visibility = View.VISIBLE
                        signupData.hasReferalCode = true
                    }else{
                        holder.editText.visibility = View.GONE
                        signupData.hasReferalCode = false
                    }
                }
                return holder
            }
        }
    }

    /**
     * Called when the focus of a row's {@link KAEditText} changes;
     * stores the entered value when the focus is lost.
     */

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Every field given this listener is a KAEditText whose rowPosition was set on bind; a
        // field not yet bound reads whatever rowPosition it starts with.
        val editText = view as KAEditText
        // data is the CellData at the field's bound position.
        val data = listItems!![editText.rowPosition]

        when {
            // On gaining focus: moves the caret to the end, remembers the field, and for the DOB
            // cell gives focus up at once and opens the picker.
            hasFocus -> {
                val text = editText.text
                if (text != null) {
                    val textLength = text.length
                    editText.setSelection(textLength)
                }

                selectedEditText = editText

                //Clearing error while tapping
                val textInputLayout = recyclerView.getChildAt(editText.rowPosition) as? TextInputLayout

                // getChildAt indexes the views currently attached to the RecyclerView, so this
                // finds a view only when that position matches and the view is a TextInputLayout.
                if (textInputLayout != null)
                    textInputLayout.isErrorEnabled = false

                // The DOB field is never typed into; its focus only opens the date picker.
                if (data.cellType == SignUpActivity.CellType.CELL_TYPE_DOB.ordinal) {
                    editText.clearFocus()
                    openDatePicker(editText.rowPosition)
                }
            }
            // A loss of focus before any field has ever gained focus stores nothing.
            selectedEditText == null -> {
            }
            else -> {
                //On Focus out
                when {
                    // On losing focus, the name, email and referral values are trimmed of
                    // characters at or below 0x20 and saved; empty input saves "" rather than
                    // null.
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_NAME.ordinal -> {
                        val text = editText.text

                        if (text != null && text.toString().isNotEmpty()) {
                            signupData.name = text.toString().trim { it <= 0x20.toChar() }
                        } else {
                            signupData.name = ""
                        }
                    }
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_EMAIL_ID.ordinal -> {
                        val text = editText.text
                        if (text != null && text.toString().isNotEmpty()) {
                            signupData.emailId = text.toString().trim { it <= 0x20.toChar() }
                        } else {
                            signupData.emailId = ""
                        }
                    }
                    // The referral code is saved but not validated, so this branch returns before
                    // performValidation.
                    data.cellType == SignUpActivity.CellType.CELL_TYPE_REFER.ordinal -> {
                        val text = editText.text
                        if (text != null && text.toString().isNotEmpty()) {
                            signupData.referalCode = text.toString().trim { it <= 0x20.toChar() }
                        } else {
                            signupData.referalCode = ""
                        }
                        // Mobile number and DOB fields also return here, as their values are not
                        // taken from typed text.
                        return
                    }
                    else -> return
                }

                // Only name and email reach this point, so errors appear as soon as the user
                // leaves either field.
                performValidation(data.cellType)
            }
        }
    }

    /**
     * To Update Recycler view items
     */

    fun setListData(childList: List<CellData>) {
        // Replaces the backing list only; the RecyclerView is not refreshed by this call.
        listItems = childList
    }

    /**
     *  To implement custom view_holder extends {@link RecyclerView.ViewHolder}
     */

    private inner class Holder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The input field and its TextInputLayout wrapper, which carries the hint and error text.
         */
        var editText: KAEditText

        var layout: TextInputLayout

        init {
            editText = view.findViewById(R.id.general_txt_edit)
            layout = view.findViewById(R.id.general_txt_wrapper)
        }
    }

    /**
     * Holds the two gender buttons, the label coloured by validation, and the description that
     * shows the chosen gender.
     */
    private inner class GenderHolder constructor(view: View) : RecyclerView.ViewHolder(view) {

        var btnMale: KAImageButton
        var btnFemale: KAImageButton

        var txtGender: TextView

        var txtGenderDesc: TextView

        init {

            btnMale = view.findViewById(R.id.gender_btn_male)
            btnFemale = view.findViewById(R.id.gender_btn_female)

            txtGender = view.findViewById(R.id.gender_txt_gender)
            txtGenderDesc = view.findViewById(R.id.gender_txt_gender_desc)

        }
    }

    /**
     *  To implement custom view_holder extends {@link RecyclerView.ViewHolder}
     */

    private inner class ReferHolder constructor(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The referral code input and the checkbox that shows or hides it.
         */
        var editText: KAEditText
        var referCheck: CheckBox

        init {
            editText = view.findViewById(R.id.referal_code_edit)
            referCheck = view.findViewById(R.id.refer_Check)
        }
    }
}
