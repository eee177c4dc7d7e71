/*
 * Builds a booking-history record from a server JSON object and carries it between Android
 * components as a Parcelable. The JSON constructor copies each present, non-null key into a field,
 * then builds the beneficiary and test lists from the "subusers" and "tests" arrays. The second
 * constructor adds an optional alert on top of that. writeToParcel and the Parcel constructor must
 * keep the same field order, each handling the base class's fields first, and CREATOR is what the
 * platform calls to rebuild an instance.
 */
package com.pelrerix.model

import android.os.Parcel
import android.os.Parcelable
import com.pelrerix.misc.Constant
import com.pelrerix.misc.Utility
import org.json.JSONObject

class HistoryDetailsData : BaseObject {

    var bookingId: String? = null
    var bookingStatus: Constant.BookingStatus? = null
    var bookingDate: String? = null
    var bookingTime: String? = null
    var serviceId: String? = null
    /**
     * Keeps "Unknown" when "street_address" is missing or JSON null; an empty string from the
     * server replaces it.
     */
    var address: String? = "Unknown"
    var hardCopyCharges = 0
    var paymentMode: String? = null
    var paymentMethod: String? = null
    var isHCAdded = false
    var isPaid = false
    var couponCode: String? = null
    var couponPrice = 0
    var hasInvoice = false
    var invoiceURL: String? = null
    /**
     * No JSON key sets this; the "discount" key fills couponPrice instead, so this stays 0 unless
     * restored from a Parcel.
     */
    var discount: Long = 0
    var referralAmount: Int = 0
    var precondition: String? = null
    var transactionID: String? = null
    var isReferralAdded: String? = null
    var alertData: AlertData? = null
    var bookingDataArray: ArrayList<BookingData>? = null
    var beneficiaries: ArrayList<BeneficiaryObject>? = null
    var pathlabId: String? = null
    var checkinFlag: Boolean = false

    var amountToPay: Long = 0
    var refundAmount: Long = 0


    /**
     * Each key is read only when present and not JSON null, so absent keys keep the field
     * defaults. Any exception silently ends the parsing: for example "customer_charges": "12.5"
     * makes Integer.valueOf throw, so every later field keeps its default and both lists stay
     * null.
     */
    constructor(jsonObject: JSONObject) : super() {
        try {
            if (!jsonObject.isNull("booking_date"))
                bookingDate = jsonObject.optString("booking_date")
            if (!jsonObject.isNull("booking_id"))
                bookingId = jsonObject.optString("booking_id")
            if (!jsonObject.isNull("booking_status"))
                // optInt also accepts a numeric string, so "3" and 3 both reach
                // Utility.getBookingStatus as 3.
                bookingStatus = Utility.getBookingStatus(jsonObject.optInt("booking_status"))
            if (!jsonObject.isNull("path_service_id"))
                serviceId = jsonObject.optString("path_service_id")
            if (!jsonObject.isNull("referral_amount"))
                referralAmount = jsonObject.optInt("referral_amount")
            if (!jsonObject.isNull("is_referral_added"))
                isReferralAdded = jsonObject.optString("is_referral_added")
            if (!jsonObject.isNull("pathlab_id"))
                pathlabId = jsonObject.optString("pathlab_id")
            if (!jsonObject.isNull("test_time"))
                bookingTime = jsonObject.optString("test_time")
            if (!jsonObject.isNull("is_invoice"))
                hasInvoice = jsonObject.optBoolean("is_invoice")
            if (!jsonObject.isNull("street_address"))
                address = jsonObject.optString("street_address")
            if (!jsonObject.isNull("invoice_url"))
                invoiceURL = jsonObject.optString("invoice_url")
            if (!jsonObject.isNull("customer_charges"))
                // The charge must be a whole number, as text or as a number: the JSON number 250
                // becomes "250" through optString, then 250L, and is stored in the inherited
                // price.
                price = Integer.valueOf(jsonObject.optString("customer_charges", "0")).toLong()
            if (!jsonObject.isNull("hardcopy_charges"))
                hardCopyCharges = Integer.valueOf(jsonObject.optString("hardcopy_charges"))
            if (!jsonObject.isNull("payment_method"))
                paymentMethod = jsonObject.optString("payment_method")
            if (!jsonObject.isNull("is_hardcopy_added"))
                // Only the integer 1 counts as added; 0, 2 or a non-numeric value give false.
                isHCAdded = jsonObject.optInt("is_hardcopy_added") == 1
            if (!jsonObject.isNull("is_paid"))
                isPaid = jsonObject.optBoolean("is_paid")
            if (!jsonObject.isNull("checkin_flag"))
                checkinFlag = jsonObject.optBoolean("checkin_flag")
            if (!jsonObject.isNull("coupon_code"))
                couponCode = jsonObject.optString("coupon_code")
            if (!jsonObject.isNull("discount"))
                couponPrice = Integer.valueOf(jsonObject.optString("discount", "0"))
            if (!jsonObject.isNull("total_amount_payble"))
                amountToPay = jsonObject.optLong("total_amount_payble")
            if (!jsonObject.isNull("refund_amount"))
                refundAmount = jsonObject.optLong("refund_amount")

            // The list is created before the "subusers" check, so a response without that key
            // yields an empty list rather than null.
            beneficiaries = ArrayList<BeneficiaryObject>()
            if (!jsonObject.isNull("subusers")) {
                val subusers = jsonObject.getJSONArray("subusers")
                if (subusers != null) {
                    for (i in 0 until subusers.length()) {
                        // A bad element throws partway through the loop; beneficiaries parsed so
                        // far are kept, and the tests list is never created.
                        beneficiaries!!.add(BeneficiaryObject(subusers.getJSONObject(i)))
                    }
                }
            }
            bookingDataArray = ArrayList<BookingData>()
            if (!jsonObject.isNull("tests")) {
                val tests = jsonObject.getJSONArray("tests")
                for (i in 0 until tests.length()) {
                    bookingDataArray!!.add(BookingData(tests.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * The full JSON parse runs first. A null notice leaves alertData null, and if building
     * AlertData fails, the error is printed and alertData also stays null.
     */
    constructor(jsonObject: JSONObject, noticeMessage: JSONObject?) : this(jsonObject) {
        if (noticeMessage == null) return
        try {
            alertData = AlertData(noticeMessage)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * super(`in`) reads the base class's values first, then each field is read in the order
     * writeToParcel wrote it. bookingDate is read twice to match its two writes, so the second
     * value is the one kept.
     */
    protected constructor(`in`: Parcel) : super(`in`) {
        bookingId = `in`.readString()
        // The status travels as its enum name, and an unknown name throws here; null stays null.
        bookingStatus = `in`.readString()?.let { java.lang.Enum.valueOf(Constant.BookingStatus::class.java, it) }
        bookingDate = `in`.readString()
        bookingTime = `in`.readString()
        bookingDate = `in`.readString()
        serviceId = `in`.readString()
        hardCopyCharges = `in`.readInt()
        paymentMethod = `in`.readString()
        isHCAdded = `in`.readByte().toInt() != 0
        isPaid = `in`.readByte().toInt() != 0
        couponCode = `in`.readString()
        couponPrice = `in`.readInt()
        hasInvoice = `in`.readByte().toInt() != 0
        invoiceURL = `in`.readString()
        discount = `in`.readLong()
        referralAmount = `in`.readInt()
        isReferralAdded = `in`.readString()
        // AlertData's class loader lets the nested Parcelable be instantiated; a null that was
        // written comes back as null.
        alertData = `in`.readParcelable<AlertData>(AlertData::class.java.getClassLoader())
        // Lists written as null (parsing stopped before they were made) are read back as null.
        bookingDataArray = `in`.readArrayList(BookingData::class.java.classLoader) as ArrayList<BookingData>?
        beneficiaries = `in`.readArrayList(BeneficiaryObject::class.java.classLoader) as ArrayList<BeneficiaryObject>?
        pathlabId = `in`.readString()
        amountToPay = `in`.readLong()
        refundAmount = `in`.readLong()
        checkinFlag = `in`.readByte().toInt() != 0
        address = `in`.readString()
        paymentMode = `in`.readString()
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Write order must match the Parcel constructor's read order
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The base class writes its fields before these, which matches the super(`in`) call in the
        // Parcel constructor.
        super.writeToParcel(dest, flags)
        dest.writeString(bookingId)
        // Because the name is written rather than the ordinal, reordering the enum constants keeps
        // parcels readable, but renaming a constant breaks the read side.
        dest.writeString(bookingStatus?.name)
        dest.writeString(bookingDate)
        dest.writeString(bookingTime)
        dest.writeString(bookingDate)
        dest.writeString(serviceId)
        dest.writeInt(hardCopyCharges)
        dest.writeString(paymentMethod)
        dest.writeByte((if (isHCAdded) 1 else 0).toByte())
        dest.writeByte((if (isPaid) 1 else 0).toByte())
        dest.writeString(couponCode)
        dest.writeInt(couponPrice)
        dest.writeByte((if (hasInvoice) 1 else 0).toByte())
        dest.writeString(invoiceURL)
        dest.writeLong(discount)
        dest.writeInt(referralAmount)
        dest.writeString(isReferralAdded)
        dest.writeParcelable(alertData, flags)
        // writeList writes each element with Parcel's generic value writer, so the elements must
        // be types Parcel can write, such as Parcelable.
        dest.writeList(bookingDataArray as List<*>?)
        dest.writeList(beneficiaries as List<*>?)
        dest.writeString(pathlabId)
        dest.writeLong(amountToPay)
        dest.writeLong(refundAmount)
        dest.writeByte((if (checkinFlag) 1 else 0).toByte())
        dest.writeString(address)
        dest.writeString(paymentMode)
    }

    /**
     * Naming the companion CREATOR makes it compile to the static CREATOR field that Parcel looks
     * up when unmarshalling.
     */
    companion object CREATOR : Parcelable.Creator<HistoryDetailsData> {
        override fun createFromParcel(parcel: Parcel): HistoryDetailsData {
            return HistoryDetailsData(parcel)
        }

        /**
         * Returns an all-null array of the requested size for the platform to fill.
         */
        override fun newArray(size: Int): Array<HistoryDetailsData?> {
            return arrayOfNulls(size)
        }
    }

}
