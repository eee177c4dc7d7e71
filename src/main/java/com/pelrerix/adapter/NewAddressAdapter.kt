/*
 * Drives a form-style RecyclerView for entering a postal address. It turns an AddressDetails into
 * CellData rows: an optional location-switch row, then address, locality, city and pincode inputs.
 * Each input row is bound to a text field, and when a field loses focus its trimmed text is
 * written back into the row. Validation then runs for that field only, setting a validity flag on
 * the row and, if the row's holder is on screen, an error on its TextInputLayout. Focusing the
 * city field launches CitySelectionActivity instead of accepting typing, and the host reads
 * updatedAddressDetails to get the edited values merged with the stored city, state and id fields.
 */
package com.pelrerix.adapter

import android.app.Activity
import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.flurry.android.FlurryAgent
import com.google.android.material.textfield.TextInputLayout
import com.pelrerix.R
import com.pelrerix.activity.CitySelectionActivity
import com.pelrerix.activity.NewAddressActivity
import com.pelrerix.callback.SwitchCallback
import com.pelrerix.component.KAEditText
import com.pelrerix.misc.Analytics
import com.pelrerix.misc.Utility
import com.pelrerix.model.AddressDetails
import com.pelrerix.model.CellData

class NewAddressAdapter(private val context: Activity,
                        private val recyclerView: RecyclerView,
                        private var addressDetails: AddressDetails?,
                        private val isEditMode: Boolean,
                        private val callback: SwitchCallback) : RecyclerView.Adapter<ViewHolder>(), View.OnFocusChangeListener {

    /**
     * Rows in display order; null only until init builds it, which is why later code dereferences
     * it with !!.
     */
    private var listData: ArrayList<CellData>? = null
    /**
     * Last KAEditText that gained focus; the host can read it, only onFocusChange sets it, and
     * losing focus does not clear it.
     */
    var selectedEditText: KAEditText? = null
        private set

    /**
     * Set true when the city picker is launched and stays true until the host calls
     * setIsCitySelectionOpened(false); while true, focusing the city field takes the ordinary
     * branch instead of launching the picker again.
     */
    private var isCitySelectionOpened: Boolean = false

    init {
        createListData()
    }

    /**
     * Rebuilds the rows in place so the same list object is reused; addressDetails must be
     * non-null here or the !! reads below throw.
     */
    private fun createListData() {
        if (listData == null) {
            listData = ArrayList()
        } else {
            listData!!.clear()
        }

        // Each input row starts empty with its label string as the second argument, then the lines
        // below copy in the matching stored value, using blank text when that value is null.
        val localityCellData = CellData("", context.resources.getString(R.string.message_locality), CellType.CELL_TYPE_LOCALITY.ordinal)
        val cityCellData = CellData("", context.resources.getString(R.string.message_city), CellType.CELL_TYPE_CITY.ordinal)
        val pincodeCellData = CellData("", context.resources.getString(R.string.message_pincode), CellType.CELL_TYPE_PINCODE.ordinal)
        val addressCellData = CellData("", context.resources.getString(R.string.message_landmark), CellType.CELL_TYPE_ADDRESS.ordinal)

        // If some details exist already then fill them
        localityCellData.name = if ((addressDetails!!.locality != null)) addressDetails!!.locality else ""
        cityCellData.name = if ((addressDetails!!.city != null)) addressDetails!!.city else ""
        pincodeCellData.name = if ((addressDetails!!.pincode != null)) addressDetails!!.pincode else ""
        addressCellData.name = if ((addressDetails!!.address != null)) addressDetails!!.address else ""

        // Only add mode gets the location row, which shifts every index by one: add mode gives
        // location 0, address 1, locality 2, city 3, pincode 4, while edit mode puts city at 2.
        // onFocusChange depends on exactly these city positions.
        if (!isEditMode) {
            // Add the first cell which is for location
            val locationCellData = CellData(context.resources.getString(R.string.message_location), "", CellType.CELL_TYPE_LOCATION.ordinal)
            listData!!.add(locationCellData)
        }

        listData!!.add(addressCellData)
        listData!!.add(localityCellData)
        listData!!.add(cityCellData)
        listData!!.add(pincodeCellData)

    }

    /**
     * The result comes back to the host activity under REQUEST_TYPE_CITY; the flag is raised first
     * so repeated focus events cannot launch a second picker.
     */
    private fun openCitySelectionView() {

        isCitySelectionOpened = true
        val intent = Intent(context, CitySelectionActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        context.startActivityForResult(intent, NewAddressActivity.REQUEST_TYPE_CITY)

    }

    /**
     * Dispatches to the validator for the row's type; city and location rows have no check and
     * count as valid.
     */
    private fun performValidation(cellType: Int): Boolean {

        var isValidationSuccess = false

        isValidationSuccess = if (cellType == CellType.CELL_TYPE_ADDRESS.ordinal){
            isValidLandmark
        } else if (cellType == CellType.CELL_TYPE_LOCALITY.ordinal){
            isValidLocality
        } else if (cellType == CellType.CELL_TYPE_PINCODE.ordinal){
            isValidPincode
        } else true

        return isValidationSuccess
    }

    override fun getItemCount(): Int {
        return listData!!.size
    }

    /**
     * Type 0 is the location row, which exists only at position 0 outside edit mode; all other
     * rows are type 1, matching the layouts chosen in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && !isEditMode)
            0
        else
            1
    }

    /**
     * Builds a fresh AddressDetails from the first row of each type. City is taken from the stored
     * addressDetails, not from the city row, so a city choice only shows up here once the host has
     * passed it in through setAddress.
     */
    val updatedAddressDetails: AddressDetails
        get() {
            val addressDetails = AddressDetails()
            for (data in listData!!) {
                if (data.cellType == CellType.CELL_TYPE_LOCALITY.ordinal) {
                    addressDetails.locality = data.name
                    break
                }
            }
            for (data in listData!!) {
                if (data.cellType == CellType.CELL_TYPE_PINCODE.ordinal) {
                    addressDetails.pincode = data.name
                    break
                }
            }
            for (data in listData!!) {
                if (data.cellType == CellType.CELL_TYPE_ADDRESS.ordinal) {
                    addressDetails.address = data.name
                    break
                }
            }

            addressDetails.city = this.addressDetails!!.city
            addressDetails.cityId = this.addressDetails!!.cityId
            addressDetails.state = this.addressDetails!!.state
            addressDetails.stateId = this.addressDetails!!.stateId
            addressDetails.addressId = this.addressDetails!!.addressId
            addressDetails.isSelected = this.addressDetails!!.isSelected
            addressDetails.isServicable = this.addressDetails!!.isServicable

            return addressDetails
        }

    fun hideKeyboard() {

        Utility.hideSoftKeyboard(context)

    }

    /**
     * Validates the address row against the landmark error text. When the row is off screen, the
     * holder lookup returns null, so only the isValidData flag changes and onBindViewHolder shows
     * the error later. Any exception yields false, and having no address row yields true.
     */
    val isValidLandmark: Boolean
        get() {
            try {
                for (data in listData!!) {
                    if (data.cellType == CellType.CELL_TYPE_ADDRESS.ordinal) {

                        val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as Holder?
                        if (data.name == null || data.name!!.isBlank()) {
                            data.isValidData = false
                            holder?.layout?.isErrorEnabled = true
                            holder?.layout?.error = context.resources.getString(R.string.error_landmark)
                            return false
                        } else {
                            data.isValidData = true
                            holder?.layout?.isErrorEnabled = false
                            return true
                        }
                    }
                }
                return true
            } catch (e: Exception) {
            }

            return false
        }

    /**
     * Same pattern as the landmark check, but without the exception guard: a blank or null
     * locality sets the flag false and shows the locality error if the row is visible.
     */
    val isValidLocality: Boolean
        get() {

            for (data in listData!!) {
                if (data.cellType == CellType.CELL_TYPE_LOCALITY.ordinal) {

                    var isValidLoc = true

                    val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as Holder?
                    if (data.name == null || data.name!!.isBlank()) {
                        data.isValidData = false
                        isValidLoc = false
                        holder?.layout?.isErrorEnabled = true
                        holder?.layout?.error = context.resources.getString(R.string.error_locality)
                    } else {
                        data.isValidData = true
                        holder?.layout?.isErrorEnabled = false
                    }

                    return isValidLoc
                }
            }

            return true
        }

    /**
     * Pincode rules live in Utility.isValidPincode; this getter only records the outcome on the
     * row and its visible error state.
     */
    val isValidPincode: Boolean
        get() {

            for (data in listData!!) {

                if (data.cellType == CellType.CELL_TYPE_PINCODE.ordinal) {

                    var isValidPin = true
                    val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as Holder?

                    if (!Utility.isValidPincode(data.name)) {
                        data.isValidData = false
                        isValidPin = false
                        holder?.layout?.isErrorEnabled = true
                        holder?.layout?.error = context.resources.getString(R.string.error_pincode)
                    } else {
                        data.isValidData = true
                        holder?.layout?.isErrorEnabled = false
                    }

                    return isValidPin
                }
            }

            return true
        }

    /**
     * Recording the position as childIndex lets the validators and onFocusChange find this row's
     * holder later; the location row (type 0) needs no binding beyond that.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val data = listData!![position]
        data.childIndex = position

        if (holder.itemViewType == 1) {
            val itemHolder = holder as Holder
            if (data.placeholder != null)
                itemHolder.layout.hint = data.placeholder
            if (data.name != null)
                itemHolder.editText.setText(data.name)

            // onFocusChange uses rowPosition to map the focused field back to its row in listData.
            itemHolder.editText.rowPosition = position
            itemHolder.editText.isEnabled = true


            // Error state is re-derived from the stored flag on every bind, so a recycled view
            // neither keeps a stale error nor loses one that validation recorded while it was off
            // screen.
            if (!data.isValidData) {

                itemHolder.layout.isErrorEnabled = true
                when {
                    data.cellType == CellType.CELL_TYPE_LOCALITY.ordinal -> itemHolder.layout.error = context.resources.getString(R.string.error_locality)
                    data.cellType == CellType.CELL_TYPE_ADDRESS.ordinal -> itemHolder.layout.error = context.resources.getString(R.string.error_landmark)
                    data.cellType == CellType.CELL_TYPE_PINCODE.ordinal -> itemHolder.layout.error = context.resources.getString(R.string.error_pincode)
                }
            } else {
                itemHolder.layout.isErrorEnabled = false
            }

            // Pincode fields take at most 6 characters on a numeric keyboard. Other fields allow
            // 200 characters with suggestions disabled.
            if (data.cellType == CellType.CELL_TYPE_PINCODE.ordinal) {
                itemHolder.editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(PINCODE_LENGTH))
                itemHolder.editText.inputType = InputType.TYPE_CLASS_NUMBER
            } else {
                itemHolder.editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(GENERAL_TEXT_LENGTH))
                itemHolder.editText.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
        }

    }

    /**
     * Any view type other than 0 or 1 falls through to the plain input layout below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        when (viewType) {


            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.location_cell, parent, false)
                val locationHolder = LocationHolder(view)
                // Toggling the switch logs two analytics events and then forwards the change to
                // the host's SwitchCallback.
                locationHolder.btnSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
                    FlurryAgent.logEvent("CurrentLocation")
                    Analytics.logCurrentLocationEvent()
                    callback.onItemCheck(compoundButton, isChecked)
                }

                return locationHolder
            }

            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.input_view, parent, false)
                val holder = Holder(view)
                holder.editText.onFocusChangeListener = this
                return holder
            }
        }


        val view = LayoutInflater.from(parent.context).inflate(R.layout.input_view, parent, false)
        val holder = Holder(view)
        holder.editText.onFocusChangeListener = this

        return holder
    }

    /**
     * Focus gained moves the cursor to the end, records the field and clears its error, or opens
     * the city picker for the city row. Focus lost stores and validates the text.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        try {
            val editText = v as KAEditText

            val data = listData!![editText.rowPosition]
            if (hasFocus) {

                val text = editText.text
                if (text != null) {
                    editText.setSelection(text.length)
                }
                selectedEditText = editText

                // Clears the error on the focused row's layout; does nothing when the row has no
                // bound holder.
                val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as Holder?
                holder?.layout?.isErrorEnabled = false

                // The city field is row 2 in edit mode and row 3 otherwise
                if (!isCitySelectionOpened && (isEditMode && editText.rowPosition == 2 || !isEditMode && editText.rowPosition == 3)) {
                    /**
                     * For the city field clear the focus and open the City Selection view.
                     * Else clear the error of the focused row.
                     */
                    editText.clearFocus()
                    // Clearing focus first means the city field also goes through the focus-lost
                    // branch, which stores its text and validates it; for a city row that
                    // validation always passes.
                    openCitySelectionView()
                } else {
                    val inputLayout = recyclerView.getChildAt(editText.rowPosition) as TextInputLayout
                    inputLayout?.isErrorEnabled = false
                }

            } else {
                // Stored trimmed, so "  12 Main St " becomes "12 Main St"; performValidation then
                // flags or clears the error for this row only, and its return value is not used
                // here.
                val name = editText.text.toString()
                data.name = name.trim()

                //Validate
                performValidation(data.cellType)
            }
        } catch (ex: Exception) {
            // Any exception during focus handling, such as a failed cast or a bad row index, is
            // printed and otherwise ignored.
            ex.printStackTrace()
        }

    }

    /**
     * Replaces the stored address and rebuilds every row from it, discarding any text not yet
     * copied into the new address.
     */
    fun setAddress(address: AddressDetails) {
        this.addressDetails = address
        createListData()
    }

    /**
     * Lets the host re-arm the city picker after a selection has been handled.
     */
    fun setIsCitySelectionOpened(isOpened: Boolean) {
        isCitySelectionOpened = isOpened
    }

    /**
     * Shows or hides the progress bar on the location row. This does nothing in edit mode, where
     * there is no location row, and nothing when that row has no bound holder.
     */
    fun setShareLocationSpinnerVisible(isVisible: Boolean) {

        try {
            for (data in listData!!) {

                if (data.cellType == CellType.CELL_TYPE_LOCATION.ordinal) {

                    val holder = recyclerView.findViewHolderForAdapterPosition(data.childIndex) as LocationHolder?

                    if (holder != null) {
                        if (!isVisible) holder.progressBar.visibility = View.GONE
                        else
                            holder.progressBar.visibility = View.VISIBLE
                    }

                    break
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Rows store these ordinals as plain Int cell types, and every comparison in this adapter goes
     * through .ordinal.
     */
    enum class CellType {
        CELL_TYPE_LOCATION, CELL_TYPE_LOCALITY, CELL_TYPE_CITY, CELL_TYPE_PINCODE, CELL_TYPE_ADDRESS
    }

    companion object {

        /**
         * Maximum input lengths applied in onBindViewHolder: 200 characters for general text, 6
         * for the pincode.
         */
        private const val GENERAL_TEXT_LENGTH = 200
        private const val PINCODE_LENGTH = 6
    }

    /**
     * Holds an input row's text field and the TextInputLayout wrapper that shows its hint and
     * validation error.
     */
    private inner class Holder(view: View) : ViewHolder(view) {

        var editText: KAEditText = view.findViewById(R.id.general_txt_edit)
        var layout: TextInputLayout = view.findViewById(R.id.general_txt_wrapper)
    }

    /**
     * Holds the location row's switch and the progress bar toggled by
     * setShareLocationSpinnerVisible.
     */
    private class LocationHolder(view: View) : ViewHolder(view) {

        var btnSwitch: SwitchCompat = view.findViewById(R.id.location_switch)
        var progressBar: ProgressBar = view.findViewById(R.id.location_progress_bar)

    }


}
