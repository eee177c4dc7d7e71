/*
 * Binds a list of profile cells to a RecyclerView: text-input rows for mobile number, name, date
 * of birth and email, plus one two-button gender row. All edits go into a shared SignupData. Focus
 * loss, the date picker and the gender buttons write into it, and each write is followed by a
 * validation that sets the cell's isValidData flag and, when the row is on screen, its error
 * display. onBindViewHolder records each cell's adapter position in childIndex, which the
 * validators and the date picker later use to find the row's holder and scroll to it. signupData
 * must be non-null before any bind or event, because every access to it is force-unwrapped.
 */
package com.pelrerix.adapter

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.pelrerix.R
import com.pelrerix.callback.BookingCallback
import com.pelrerix.component.KAEditText
import com.pelrerix.component.KAImageButton
import com.pelrerix.database.Database
import com.pelrerix.dialog.DatePickerFragment
import com.pelrerix.fragment.ProfileFragment
import com.pelrerix.misc.Utility
import com.pelrerix.model.CellData
import com.pelrerix.model.SignupData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ProfileAdapter(
    private val context: Context,
    private val recyclerView: RecyclerView,
    val list: List<CellData>,
    private var signupData: SignupData?,
    private val callback: BookingCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnFocusChangeListener {

    /**
     * Holds the last input to gain focus. Date-picker and gender actions clear its focus first,
     * which fires onFocusChange with hasFocus false, so pending name or email text is saved and
     * validated before the new value is written.
     */
    var selectedEditText: KAEditText? = null
        private set

    /**
     * Opens the date-of-birth picker for the cell at childIndex, starting on the stored dob if it
     * parses and otherwise on today's date twenty years back.
     */
    private fun openDatePicker(childIndex: Int) {
        hideKeyboard()

        if (selectedEditText != null) {
            selectedEditText!!.clearFocus()
        }

        val calendarInstance = Calendar.getInstance()

        var year = calendarInstance[Calendar.YEAR] - 20
        var month = calendarInstance[Calendar.MONTH]
        var day = calendarInstance[Calendar.DAY_OF_MONTH]

        // When the dob parses, calendarInstance is moved to it, so the later min-date calculation
        // also works from this date instead of today.
        if (signupData!!.dob != null) {
            val dob: Date? = Utility.dateFromString(signupData!!.dob!!, "yyyy-MM-dd")
            if (dob != null) {
                calendarInstance.time = dob
                year = calendarInstance[Calendar.YEAR]
                month = calendarInstance[Calendar.MONTH]
                day = calendarInstance[Calendar.DAY_OF_MONTH]
            }
        }

        // The picked date is stored as yyyy-MM-dd, re-validated, and reported to the callback
        // together with the cell that opened the picker.
        val datePickerFragment = DatePickerFragment(context, { view, year, month, dayOfMonth ->
            val cal = GregorianCalendar(year, month, dayOfMonth)
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            signupData!!.dob = sdf.format(cal.time)
            performValidations(NewBeneficiaryAdapter.CellType.CELL_TYPE_DOB.ordinal)

            callback.onItemClick(view, list[childIndex])
        }, year, month, day)

        // calendarInstance holds the parsed dob when one exists, otherwise today; the earliest
        // selectable date is 120 years before that day.
        val begYear = calendarInstance[Calendar.YEAR] - 120
        val tday = calendarInstance[Calendar.DAY_OF_MONTH]
        val monthB = calendarInstance[Calendar.MONTH]

        val cal = GregorianCalendar(begYear, monthB, tday)
        val datePicker: DatePicker = datePickerFragment.datePicker
        datePicker.minDate = cal.timeInMillis

        // Defaults to 5 years. A non-empty value from Database.benefinificiaryMinAge overrides it,
        // and a non-numeric value throws inside the try, which leaves the default in place.
        var minAgeLimit = 5L
        try {
            val minAgeLimitStr = Database.benefinificiaryMinAge
            if (minAgeLimitStr != null && minAgeLimitStr.isNotEmpty()) {
                minAgeLimit = minAgeLimitStr.toLong()
            }
        } catch (ignore: Exception) {
        }
        // 31556952000 ms is one average Gregorian year
        datePicker.maxDate = Date().time - (minAgeLimit * 31556952000L)

        datePickerFragment.show()
    }

    /**
     * Dispatches on the cell type ordinal to the matching validator. Any other type, such as the
     * mobile number, counts as valid.
     */
    private fun performValidations(cellType: Int): Boolean {
        var ret = true

        if (cellType == ProfileFragment.CellType.CELL_TYPE_NAME.ordinal) {
            ret = isValidName()
        } else if (cellType == ProfileFragment.CellType.CELL_TYPE_EMAIL_ID.ordinal) {
            ret = isValidEmail()
        } else if (cellType == ProfileFragment.CellType.CELL_TYPE_DOB.ordinal) {
            ret = isValidDOB()
        } else if (cellType == ProfileFragment.CellType.CELL_TYPE_GENDER.ordinal) {
            ret = isGenderSelected()
        }

        return ret
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * View type 1 is the gender row and 0 is every input row; onCreateViewHolder and
     * onBindViewHolder switch on the same two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].cellType == ProfileFragment.CellType.CELL_TYPE_GENDER.ordinal) 1 else 0
    }

    fun hideKeyboard() {
        // The context is cast to AppCompatActivity, so this throws ClassCastException if the
        // adapter was built with any other kind of context.
        Utility.hideSoftKeyboard(context as AppCompatActivity)
    }

    /**
     * Returns true when the list has no gender cell. Otherwise the gender label turns gray for a
     * value that is not blank and turns the error color for a missing or blank one. Blank means
     * nothing is left after trimming characters up to and including space.
     */
    fun isGenderSelected(): Boolean {
        val data = list.firstOrNull { it.cellType == ProfileFragment.CellType.CELL_TYPE_GENDER.ordinal }
            ?: return true

        // The holder is null when the row is not laid out; then only the isValidData flag changes
        // and the colour is applied on the next bind.
        val holder =
            recyclerView.findViewHolderForAdapterPosition(data.childIndex) as ProfileAdapter.GenderHolder?

        if (signupData!!.gender != null) {
            if (signupData!!.gender.toString().trim { it <= ' ' }.isNotEmpty()) {
                data.isValidData = true
                holder?.txtGender?.setTextColor(
                    ResourcesCompat.getColor(
                        context.resources!!,
                        R.color.color_light_gray,
                        null
                    )
                )
                return true
            }

            data.isValidData = false
            holder?.txtGender?.setTextColor(
                ResourcesCompat.getColor(
                    context.resources!!,
                    R.color.color_error,
                    null
                )
            )
        } else {
            data.isValidData = false
            holder?.txtGender?.setTextColor(
                ResourcesCompat.getColor(
                    context.resources!!,
                    R.color.color_error,
                    null
                )
            )
        }

        // Scrolls the invalid row into view so the user can see the error.
        moveTo(data.childIndex)

        return false
    }

    private fun moveTo(index: Int) {
        // Posting defers the scroll until the current layout or event handling finishes.
        recyclerView.post(
            object : Runnable {
                override fun run() {
                    recyclerView.scrollToPosition(index)
                }
            }
        )
    }

    /**
     * Returns true when there is no dob cell. Any non-empty dob string passes, because the format
     * is set by the picker and not checked here.
     */
    fun isValidDOB(): Boolean {
        val data = list.firstOrNull { it.cellType == ProfileFragment.CellType.CELL_TYPE_DOB.ordinal }
            ?: return true

        val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as InputHolder?

        if (signupData!!.dob != null) {
            if (signupData!!.dob.toString().isNotEmpty()) {
                data.isValidData = true
                holder?.layout?.isErrorEnabled = false
                return true
            }

            data.isValidData = false
        } else {
            data.isValidData = false
        }

        // Reached for a null or empty dob: the error text is shown and the row is scrolled into
        // view.
        holder?.layout?.isErrorEnabled = true
        holder?.layout?.error = context.resources!!.getString(R.string.error_dob)

        moveTo(data.childIndex)

        return false
    }

    fun isValidEmail(): Boolean {
        // Reads the cell at list index 2 and the holder at adapter position 2 rather than
        // searching by cell type, so the email cell must sit at that index.
        val data = list[2]

        val holder = recyclerView.findViewHolderForAdapterPosition(2) as InputHolder?

        return if (!Utility.isValidEmail(signupData!!.emailId)) {
            data.isValidData = false
            holder?.layout?.isErrorEnabled = true
            holder?.layout?.error =
                context.resources.getString(R.string.error_email)
            false
        } else {
            holder?.layout?.isErrorEnabled = false
            data.isValidData = true
            true
        }
    }

    fun isValidName(): Boolean {
        var ret = true
        // Like isValidEmail, this relies on the name cell being at fixed index 1.
        val data = list[1]
        val holder = recyclerView.findViewHolderForAdapterPosition(1) as InputHolder?

        if (Utility.isEmptyName(signupData!!.name)) {
            data.isValidData = false
            holder?.layout?.isErrorEnabled = true
            holder?.layout?.error =
                context.resources.getString(R.string.error_name)
            ret = false
        } else {
            holder?.layout?.isErrorEnabled = false
            data.isValidData = true
        }

        return ret
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = list[position]
        // Stores the position on the cell so the validators and the focus handler can later find
        // this row's holder.
        data.childIndex = position

        when (holder.itemViewType) {
            0 -> {
                val tempHolder = holder as InputHolder
                if (data.placeholder != null) {
                    tempHolder.layout.hint = data.placeholder
                }

                tempHolder.editText.rowPosition = position
                // Re-enabled on every bind because a recycled holder may still be disabled from
                // showing the read-only mobile number.
                tempHolder.editText.isEnabled = true
                // The mobile number is shown but disabled, and its text is never copied back on
                // focus loss.
                if (data.cellType == ProfileFragment.CellType.CELL_TYPE_MOBILE_NUMBER.ordinal) {
                    if (signupData!!.mobNumber != null) {
                        tempHolder.editText.setText(
                            signupData!!.mobNumber
                        )
                    }
                    tempHolder.editText.isEnabled = false

                } else if (data.cellType == ProfileFragment.CellType.CELL_TYPE_NAME.ordinal) {
                    if (signupData!!.name != null) {
                        tempHolder.editText.setText(signupData!!.name)
                    }

                    tempHolder.editText.inputType = InputType.TYPE_CLASS_TEXT
                    if (!data.isValidData) {
                        tempHolder.layout.isErrorEnabled = true
                        tempHolder.layout.error = context.resources!!
                            .getString(R.string.error_name)
                    } else {
                        tempHolder.layout.isErrorEnabled = false
                    }
                } else if (data.cellType == ProfileFragment.CellType.CELL_TYPE_DOB.ordinal) {
                    // The dob is stored as yyyy-MM-dd and displayed as dd/MM/yyyy, so "1990-04-15"
                    // shows as "15/04/1990". The input type and error state are updated only when
                    // a dob exists.
                    if (signupData!!.dob != null) {
                        val dobDate = Utility.dateFromString(
                            signupData!!.dob!!,
                            "yyyy-MM-dd"
                        )
                        if (dobDate != null) {
                            val dobText = Utility.stringFromDate(dobDate, "dd/MM/yyyy")
                            if (dobText != null) {
                                tempHolder.editText.setText(dobText)
                            }
                        }

                        // TYPE_NULL keeps the soft keyboard from opening; tapping the field gives
                        // it focus, and onFocusChange then opens the picker.
                        tempHolder.editText.inputType = InputType.TYPE_NULL
                        tempHolder.layout.isErrorEnabled = false
                        if (!data.isValidData) {
                            tempHolder.layout.error = context.resources!!
                                .getString(R.string.error_dob)
                            tempHolder.layout.isErrorEnabled = true
                        }
                    }
                } else if (data.cellType == ProfileFragment.CellType.CELL_TYPE_EMAIL_ID.ordinal) {
                    if (signupData!!.emailId != null) {
                        tempHolder.editText.setText(signupData!!.emailId)
                    }

                    // Each bind restores the saved email and redraws the stored validation state,
                    // so errors survive recycling.
                    tempHolder.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    if (!data.isValidData) {
                        tempHolder.layout.isErrorEnabled = true
                        tempHolder.layout.error = context.resources!!
                            .getString(R.string.error_email)
                    } else {
                        tempHolder.layout.isErrorEnabled = false
                    }
                }
            }

            1 -> {
                val tempHolder = holder as GenderHolder
                tempHolder.btnMale.rowIndex = position
                tempHolder.btnFemale.rowIndex = position
                // Tags mark male as 1 and female as 0; rowIndex on both buttons lets the click
                // listeners find this row's cell.
                tempHolder.btnMale.tag = 1
                tempHolder.btnFemale.tag = 0
                tempHolder.txtGenderDesc.visibility = View.VISIBLE
                tempHolder.txtGenderDesc.gravity = Gravity.START

                if (signupData!!.gender != null && signupData!!.gender.equals("m", ignoreCase = true)) {
                    tempHolder.btnMale.isSelected = true
                    tempHolder.txtGenderDesc.text = context.resources!!.getString(R.string.male)
                } else if (signupData!!.gender != null && signupData!!.gender.equals("f", true)) {
                    tempHolder.btnFemale.isSelected = true
                    tempHolder.txtGenderDesc.text = context.resources!!.getString(R.string.female)
                    tempHolder.txtGenderDesc.gravity = Gravity.END
                } else {
                    // With no recognised gender, both buttons are deselected and the description
                    // is hidden, which resets a recycled holder.
                    tempHolder.btnMale.isSelected = false
                    tempHolder.btnFemale.isSelected = false
                    tempHolder.txtGenderDesc.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Click listeners are attached once per holder and read rowIndex at click time, so they follow
     * rebinding to new positions.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.gender_cell, parent, false)
                val holder = GenderHolder(view)

                holder.btnMale.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Clearing focus first commits any pending name or email text before the
                        // gender is written.
                        if (selectedEditText != null) {
                            selectedEditText!!.clearFocus()
                        }
                        signupData!!.gender = "M"
                        holder.txtGender.setTextColor(
                            ResourcesCompat.getColor(
                                context.resources!!,
                                R.color.color_light_gray,
                                null
                            )
                        )
                        (view as KAImageButton).isSelected = true
                        // Selecting one button deselects the other, so at most one shows as
                        // selected after a click.
                        holder.btnFemale.isSelected = false
                        // Both buttons carry the same rowIndex from onBindViewHolder, so this
                        // resolves to the gender cell.
                        callback.onItemClick(view, list[holder.btnFemale.rowIndex])
                    }
                })

                holder.btnFemale.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        if (selectedEditText != null) {
                            selectedEditText!!.clearFocus()
                        }
                        signupData!!.gender = "F"
                        holder.txtGender.setTextColor(
                            ResourcesCompat.getColor(
                                context.resources!!,
                                R.color.color_light_gray, null
                            )
                        )
                        (view as KAImageButton).isSelected = true
                        holder.btnMale.isSelected = false
                        callback.onItemClick(view, list[holder.btnFemale.rowIndex])
                    }
                })
                return holder
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.input_view, parent, false)
                val holder = InputHolder(view)
                // The adapter itself handles focus for every input row; see onFocusChange.
                holder.editText.onFocusChangeListener = this
                return holder
            }
        }
    }

    /**
     * The view is cast to KAEditText, and its rowPosition picks the cell from the list.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val editText = v as KAEditText
        val data = list[(editText.rowPosition)]

        // On gaining focus, the caret moves to the end of the text, the field is remembered, and
        // its error is hidden while editing. The dob field opens the picker instead of taking
        // typed input.
        if (hasFocus) {
            if (editText.text != null) {
                editText.setSelection(editText.text!!.length)
            }

            selectedEditText = editText
            val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as InputHolder?
            holder?.layout?.isErrorEnabled = false

            if (data.cellType == ProfileFragment.CellType.CELL_TYPE_DOB.ordinal) {
                openDatePicker(data.childIndex)
            }
        } else {
            if (data.cellType == ProfileFragment.CellType.CELL_TYPE_NAME.ordinal) {
                signupData!!.name = editText.text.toString()
            } else if (data.cellType == ProfileFragment.CellType.CELL_TYPE_EMAIL_ID.ordinal) {
                signupData!!.emailId = editText.text.toString()
            }

            performValidations(data.cellType)
        }
    }

    /**
     * Replaces the shared data without notifying the adapter, so the caller must refresh the rows
     * for them to show the new values.
     */
    fun setProfileData(signData: SignupData) {
        this.signupData = signData
    }

    /**
     * Views of the gender row: the two choice buttons, the label that is recoloured by validation,
     * and the description of the current choice.
     */
    private class GenderHolder(view: View) : RecyclerView.ViewHolder(view) {
        var btnMale: KAImageButton = view.findViewById(R.id.gender_btn_male)
        var btnFemale: KAImageButton = view.findViewById(R.id.gender_btn_female)
        var txtGender: TextView = view.findViewById(R.id.gender_txt_gender)
        var txtGenderDesc: TextView = view.findViewById(R.id.gender_txt_gender_desc)
    }

    /**
     * Views of an input row: the edit text and the TextInputLayout around it that shows the hint
     * and error text.
     */
    private inner class InputHolder(view: View) : RecyclerView.ViewHolder(view) {
        var editText: KAEditText = view.findViewById(R.id.general_txt_edit)
        var layout: TextInputLayout =
            view.findViewById(R.id.general_txt_wrapper)
    }
}
