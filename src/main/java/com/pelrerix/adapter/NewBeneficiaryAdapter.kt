/*
 * Shows an editable form for one beneficiary as a RecyclerView, with rows for name, date of birth,
 * gender and a footer button, and writes user input straight into the shared BeneficiaryObject.
 * Rows map to CellData items whose cellType holds a CellType ordinal, and binding records each
 * row's adapter position in childIndex so the validators can find its holder later. The name is
 * committed only when its field loses focus, which is why the date picker, gender buttons and
 * hideKeyboard clear focus first. The date of birth is chosen through a picker, never typed, and
 * gender through two image buttons.
 */
package com.pelrerix.adapter

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.android.material.textfield.TextInputLayout
import com.pelrerix.R
import com.pelrerix.callback.BookingCallback
import com.pelrerix.component.KAButton
import com.pelrerix.component.KAEditText
import com.pelrerix.component.KAImageButton
import com.pelrerix.database.Database
import com.pelrerix.dialog.DatePickerFragment
import com.pelrerix.misc.Utility
import com.pelrerix.model.BeneficiaryObject
import com.pelrerix.model.CellData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class NewBeneficiaryAdapter(
    private val context: Context,
    private var beneficiary: BeneficiaryObject?,
    private val listItems: List<CellData>,
    private val recyclerView: RecyclerView,
    private val callback: BookingCallback
) : RecyclerView.Adapter<ViewHolder>(),
    View.OnFocusChangeListener {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; name and DOB rows share one input layout.
     */
    private var childTypeNameDOB = 0
    private val childTypeGender = 1
    private val childTypeDelete = 2
    /**
     * The field that last gained focus; it is cleared before other actions so its focus-loss
     * handler saves the typed name.
     */
    private var currentEditText: KAEditText? = null

    private fun moveTo(i: Int) {
        // Posting defers the scroll to the view's message queue, so it runs after the current
        // validation or click handling has returned.
        recyclerView.post { recyclerView.scrollToPosition(i) }
    }

    /**
     * Opens the DOB picker for row pos, preset to the stored date or twenty years ago, and limited
     * to between 120 years ago and the configured minimum age.
     */
    private fun openDatePicker(pos: Int) {
        hideKeyboard()
        if (currentEditText != null) {
            currentEditText!!.clearFocus()
        }

        // The default preset is today's month and day twenty years back; if a stored DOB parses,
        // the preset moves to that date instead.
        val cal = Calendar.getInstance()
        var year = cal.get(Calendar.YEAR) - 20
        var month = cal.get(Calendar.MONTH)
        var day = cal.get(Calendar.DAY_OF_MONTH)
        if (beneficiary!!.dob != null) {
            val newdate = Utility.dateFromString(beneficiary!!.dob!!, "yyyy-MM-dd")
            if (newdate != null) {
                cal.time = newdate
                year = cal.get(Calendar.YEAR)
                month = cal.get(Calendar.MONTH)
                day = cal.get(Calendar.DAY_OF_MONTH)
            }
        }
        val datePickerDialog = DatePickerFragment(
            context,
            { view, year1, monthOfYear, dayOfMonth ->
                val newDate = GregorianCalendar(year1, monthOfYear, dayOfMonth)
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                beneficiary!!.dob = sdf.format(newDate.time)
                // Passing the DOB ordinal makes performValidations run isValidDOB, which clears
                // the row's error now that a date exists.
                performValidations(CellType.CELL_TYPE_DOB.ordinal)
                callback.onItemClick(view, listItems[pos])
            }, year, month, day
        )
        val minCal: Calendar = GregorianCalendar(cal.get(Calendar.YEAR) - 120, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.datePicker.minDate = minCal.timeInMillis



        // With no setting, an empty one or one that does not parse, minAgeYears stays 0 and the
        // latest date allowed is today. For "18" the maximum date is now minus 568025136000 ms.
        var minAgeYears: Long = 0
        try {
            val minAge = Database.benefinificiaryMinAge
            if (!minAge.isNullOrEmpty()) {
                minAgeYears = minAge.toLong()

            }
        } catch (e: Exception) {
        }
        // 31556952000 ms is one average Gregorian year
        datePickerDialog.datePicker.maxDate = Date().time - minAgeYears * 31556952000L
        datePickerDialog.show()
    }

    /**
     * Sends a CellType ordinal to the matching validator; any other type, such as delete, counts
     * as valid.
     */
    private fun performValidations(cellType: Int): Boolean {
        if (cellType == CellType.CELL_TYPE_NAME.ordinal) {
            return isValidName()
        } else if (cellType == CellType.CELL_TYPE_DOB.ordinal) {
            return isValidDOB()
        } else if (cellType == CellType.CELL_TYPE_GENDER.ordinal) {
            return isGenderSelected()
        }
        return true
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    /**
     * Types other than name, DOB and gender, including delete, use the footer row.
     */
    override fun getItemViewType(position: Int): Int {
        val data = listItems[position]
        if (data.cellType == CellType.CELL_TYPE_NAME.ordinal || data.cellType == CellType.CELL_TYPE_DOB.ordinal) {
            return childTypeNameDOB
        } else if (data.cellType == CellType.CELL_TYPE_GENDER.ordinal) {
            return childTypeGender
        }
        return childTypeDelete
    }

    /**
     * Clearing focus first commits any name still being typed, before the soft keyboard is hidden.
     */
    fun hideKeyboard() {
        if (currentEditText != null) {
            currentEditText!!.clearFocus()
        }
        Utility.hideSoftKeyboard(context as AppCompatActivity)
    }

    /**
     * Checks the first gender cell only: any non-blank gender is valid. Otherwise it flags the
     * cell, colours its label with the error colour and scrolls to it. With no gender cell it
     * returns true.
     */
    fun isGenderSelected(): Boolean {
        for (data in listItems) {
            if (data.cellType == CellType.CELL_TYPE_GENDER.ordinal) {
                // The holder is null while the row is off screen, so only the isValidData flag
                // changes then, and onBindViewHolder does not read that flag for gender rows.
                val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as GenderHolder?
                if (beneficiary!!.gender != null) {
                    val newStr = beneficiary!!.gender!!.trim { it <= ' ' }
                    if (newStr.isNotEmpty()) {
                        data.isValidData = true
                        holder?.txtGender?.setTextColor(
                            ResourcesCompat.getColor(
                                context.resources,
                                R.color.color_gray,
                                null
                            )
                        )
                        return true
                    }
                }
                data.isValidData = false
                holder?.txtGender?.setTextColor(
                    ResourcesCompat.getColor(
                        context.resources,
                        R.color.color_error,
                        null
                    )
                )
                moveTo(data.childIndex)
                return false
            }
        }
        return true
    }

    /**
     * Valid when dob is non-empty; the content is not checked, since only the picker writes it. On
     * failure the row's error is shown and the list scrolls to it, and onBindViewHolder shows the
     * error again when the row is rebound.
     */
    fun isValidDOB(): Boolean {
        for (data in listItems) {
            if (data.cellType == CellType.CELL_TYPE_DOB.ordinal) {
                val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as InputHolder?
                if (beneficiary!!.dob == null || beneficiary!!.dob!!.isEmpty()) {
                    data.isValidData = false
                    holder?.layout?.isErrorEnabled = true
                    holder?.layout?.error = context.resources.getString(R.string.error_dob)
                    moveTo(data.childIndex)
                    return false
                } else {
                    data.isValidData = true
                    holder?.layout?.isErrorEnabled = false
                    return true
                }
            }
        }
        return true
    }

    /**
     * Two checks in order: a null or blank name gives error_name, and a name that
     * Utility.isValidName rejects gives error_invalid_name. Only the first failing check is
     * reported.
     */
    fun isValidName(): Boolean {
        for (data in listItems) {
            if (data.cellType == CellType.CELL_TYPE_NAME.ordinal) {
                val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as InputHolder?
                if (beneficiary!!.objectName == null || beneficiary!!.objectName!!.trim { it <= ' ' }.isEmpty()) {
                    data.isValidData = false
                    holder?.layout?.isErrorEnabled = true
                    holder?.layout?.error = context.resources.getString(R.string.error_name)
                    moveTo(data.childIndex)
                    return false
                } else if (beneficiary!!.objectName == null || !Utility.isValidName(
                        beneficiary!!.objectName!!
                    )
                ) {
                    data.isValidData = false
                    holder?.layout?.isErrorEnabled = true
                    holder?.layout?.error = context.resources.getString(R.string.error_invalid_name)
                    moveTo(data.childIndex)
                    return false
                } else {
                    data.isValidData = true
                    holder?.layout?.isErrorEnabled = false
                    return true
                }
            }
        }
        return true
    }

    override fun onBindViewHolder(holderItem: ViewHolder, position: Int) {
        val data = listItems[position]
        // Recording the position here is what lets the validators and onFocusChange turn a
        // CellData back into a holder.
        data.childIndex = position
        when (holderItem.itemViewType) {
            childTypeNameDOB -> {
                val holder = holderItem as InputHolder
                holder.layout.hint = data.placeholder
                holder.editText.rowPosition = position
                // Every input row, name and DOB alike, is capped at 50 characters.
                val filterArray = arrayOfNulls<InputFilter>(1)
                filterArray[0] = InputFilter.LengthFilter(50)
                holder.editText.filters = filterArray
                // Errors are reset on each bind, because holders are reused, and then shown again
                // only if the row's last validation failed.
                holder.layout.isErrorEnabled = false
                if (data.cellType == CellType.CELL_TYPE_NAME.ordinal) {
                    if (beneficiary!!.objectName != null) {
                        holder.editText.setText(beneficiary!!.objectName)
                    }
                    // The no-suggestions flag with the visible-password variation asks the
                    // keyboard not to offer word suggestions for the name.
                    holder.editText.inputType =
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    if (!data.isValidData) {
                        holder.layout.isErrorEnabled = true
                        holder.layout.error = context.resources.getString(R.string.error_name)
                    }
                } else if (data.cellType == CellType.CELL_TYPE_DOB.ordinal) {
                    // With no DOB stored, the field is emptied of any text a reused holder had; the
                    // input type and error state are still set below.
                    if (beneficiary!!.dob == null) {
                        holder.editText.setText("")
                    }
                    // The stored yyyy-MM-dd value is shown as dd/MM/yyyy, so "1990-04-07" is
                    // displayed as "07/04/1990". A value that does not parse leaves the field's
                    // current text as it is.
                    val newdate = beneficiary!!.dob?.let { Utility.dateFromString(it, "yyyy-MM-dd") }
                    if (newdate != null) {
                        val newFormat = "dd/MM/yyyy"
                        val newDateStr = Utility.stringFromDate(newdate, newFormat)
                        if (newDateStr != null) {
                            holder.editText.setText(newDateStr)
                        }
                    }

                    // With TYPE_NULL no keyboard input is accepted, so focusing the field only
                    // serves to open the picker.
                    holder.editText.inputType = InputType.TYPE_NULL
                    holder.layout.isErrorEnabled = false
                    if (!data.isValidData) {
                        holder.layout.isErrorEnabled = true
                        holder.layout.error = context.resources.getString(R.string.error_dob)
                    }
                }
            }

            childTypeGender -> {
                val holder = holderItem as GenderHolder
                holder.btnMale.rowIndex = position
                holder.btnFemale.rowIndex = position
                // The tags mark male with 1 and female with 0.
                holder.btnMale.tag = 1
                holder.btnFemale.tag = 0
                holder.txtGenderDesc.visibility = View.VISIBLE
                holder.txtGenderDesc.gravity = Gravity.START
                // Stored gender is compared without case, so "m" and "M" both select the male
                // button. A female choice shows its description aligned to the end, under that
                // button.
                if (beneficiary!!.gender != null && beneficiary!!.gender.equals("m", ignoreCase = true)) {
                    holder.btnMale.isSelected = true
                    holder.txtGenderDesc.text = context.resources.getString(R.string.male)
                } else if (beneficiary!!.gender != null && beneficiary!!.gender.equals("f", ignoreCase = true)) {
                    holder.btnFemale.isSelected = true
                    holder.txtGenderDesc.text = context.resources.getString(R.string.female)
                    holder.txtGenderDesc.gravity = Gravity.END
                } else {
                    holder.btnMale.isSelected = false
                    holder.btnFemale.isSelected = false
                    holder.txtGenderDesc.visibility = View.GONE
                }
            }

            childTypeDelete -> {
                val holder = holderItem as DeleteHolder
                // The button's cellIndex carries the row position to the click listener created in
                // onCreateViewHolder.
                holder.btnDelete.cellIndex = position
            }
        }
    }

    private class InputHolder(v: View) :
        ViewHolder(v) {
        var editText: KAEditText = v.findViewById(R.id.general_txt_edit)
        var layout: TextInputLayout = v.findViewById(R.id.general_txt_wrapper)
    }

    private class GenderHolder(v: View) :
        ViewHolder(v) {
        var btnMale: KAImageButton = v.findViewById(R.id.gender_btn_male)
        var btnFemale: KAImageButton = v.findViewById(R.id.gender_btn_female)
        var txtGender: TextView = v.findViewById(R.id.gender_txt_gender)
        var txtGenderDesc: TextView = v.findViewById(R.id.gender_txt_gender_desc)
    }

    private class DeleteHolder(v: View) :
        ViewHolder(v) {
        var btnDelete: KAButton = v.findViewById(R.id.footer_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == childTypeNameDOB) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.input_view, parent, false)
            val holder = InputHolder(view)
            // The adapter itself listens for focus on every input row, and that listener drives
            // both the picker and saving the name.
            holder.editText.onFocusChangeListener = this
            return holder
        }
        if (viewType == childTypeGender) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.gender_cell, parent, false)
            val genderHolder = GenderHolder(view)
            // Clicking stores "M", resets the label colour from any earlier error, swaps the
            // selection and notifies the callback with this row's CellData. Both buttons hold the
            // same row index, so reading it from btnFemale gives this row.
            genderHolder.btnMale.setOnClickListener { view ->
                if (currentEditText != null) {
                    currentEditText!!.clearFocus()
                }
                beneficiary!!.gender = "M"
                genderHolder.txtGender.setTextColor(
                    ResourcesCompat.getColor(
                        context.resources,
                        R.color.color_gray,
                        null
                    )
                )
                (view as KAImageButton).isSelected = true
                genderHolder.btnFemale.isSelected = false
                callback.onItemClick(view, listItems[genderHolder.btnFemale.rowIndex])
            }

            genderHolder.btnFemale.setOnClickListener { view ->
                if (currentEditText != null) {
                    currentEditText!!.clearFocus()
                }
                beneficiary!!.gender = "F"
                genderHolder.txtGender.setTextColor(
                    ResourcesCompat.getColor(
                        context.resources,
                        R.color.color_gray,
                        null
                    )
                )
                (view as KAImageButton).isSelected = true
                genderHolder.btnMale.isSelected = false
                callback.onItemClick(view, listItems[genderHolder.btnFemale.rowIndex])
            }
            return genderHolder
        }
        if (viewType == childTypeDelete) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.footer_button, parent, false)
            val deleteHolder = DeleteHolder(view)
            deleteHolder.btnDelete.setOnClickListener { view ->
                callback.onItemClick(view, listItems[deleteHolder.btnDelete.cellIndex])
            }
            return deleteHolder
        }
        // Any unknown type gets the same footer holder as the delete row.
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.footer_button, parent, false)
        val deleteHolder = DeleteHolder(view)
        deleteHolder.btnDelete.setOnClickListener { view -> callback.onItemClick(view, listItems[deleteHolder.btnDelete.cellIndex]) }
        return deleteHolder
    }

    /**
     * Maps the focused field back to its CellData through rowPosition. Gaining focus records the
     * field, clears its error and either moves the cursor to the end of the name or opens the DOB
     * picker.
     */
    override fun onFocusChange(view: View, gainFocus: Boolean) {
        val kaEditText = view as KAEditText
        val data = listItems[kaEditText.rowPosition]
        if (gainFocus) {
            this.currentEditText = kaEditText

            val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as InputHolder?
            holder?.layout?.isErrorEnabled = false
            if (data.cellType == CellType.CELL_TYPE_NAME.ordinal) {
                if (holder != null && beneficiary!!.objectName != null && beneficiary!!.objectName!!.isNotEmpty()) {
                    holder.editText.setSelection(beneficiary!!.objectName!!.length)
                }
            } else if (data.cellType == CellType.CELL_TYPE_DOB.ordinal) {
                openDatePicker(kaEditText.rowPosition)
            }
        } else if (this.currentEditText != null) {
            when (data.cellType) {
                CellType.CELL_TYPE_NAME.ordinal -> {
                    val editable = kaEditText.text
                    if (editable != null && editable.toString().isNotEmpty()) {
                        beneficiary!!.objectName = editable.toString().trim { it <= ' ' }
                    } else {
                        beneficiary!!.objectName = ""
                    }
                    performValidations(data.cellType)
                }
            }
        }
    }

    /**
     * Replaces the model that every handler writes into; rows already on screen show the new
     * values only when they are next bound.
     */
    fun setBeneficiary(beneficiary: BeneficiaryObject) {
        this.beneficiary = beneficiary
    }

    /**
     * Only the ordinals are used, and they are compared with CellData.cellType, so reordering
     * these constants changes which rows match.
     */
    enum class CellType {
        CELL_TYPE_NAME,
        CELL_TYPE_DOB,
        CELL_TYPE_GENDER,
        CELL_TYPE_DELETE
    }
}
