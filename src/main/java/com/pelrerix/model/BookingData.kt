/*
 * Builds a lab test or package booking from server JSON, or restores one from an Android Parcel.
 * The JSON constructor copies each key only when it is present and non-null, so absent keys leave
 * the defaults. It then decides whether the booking is a package and fills parameters only for
 * packages. writeToParcel and the private Parcel constructor share one fixed field order after the
 * base values, and CREATOR routes unparcelling to that constructor.
 */
package com.pelrerix.model

import android.os.Parcel
import android.os.Parcelable
import com.pelrerix.misc.Constant
import com.pelrerix.misc.Utility
import org.json.JSONArray
import org.json.JSONObject

class BookingData : BaseObject {
    var bookingStatus: Constant.BookingStatus = Constant.BookingStatus.INPROGRESS
        get() = field
        set(status) {
            field = status
        }
    var bookingId: String? = null
    var bookingDate: String? = null
    var labName: String? = null
    var icmrRegNo: String? = null
    var serviceId: String? = null
    var parameters: ArrayList<PackageParam>? = null

    constructor() {}

    /**
     * Any exception during parsing is caught and printed, so a bad field ends parsing early and
     * leaves every later field at its default instead of failing the caller.
     */
    constructor(jsonObject: JSONObject) : super() {
        try {
            if (!jsonObject.isNull("test_booking_id"))
                objectId = jsonObject.optString("test_booking_id")

            if (!jsonObject.isNull("testname"))
                objectName = jsonObject.optString("testname")

            if (!jsonObject.isNull("booking_id"))
                bookingId = jsonObject.optString("booking_id")

            if (!jsonObject.isNull("booking_date"))
                bookingDate = jsonObject.optString("booking_date")

            if (!jsonObject.isNull("booking_status"))
                bookingStatus = Utility.getBookingStatus(jsonObject.optInt("booking_status"))

            if (!jsonObject.isNull("pathlab_id"))
                labId = jsonObject.optString("pathlab_id")

            if (!jsonObject.isNull("pathlabname"))
                labName = jsonObject.optString("pathlabname")

            if (!jsonObject.isNull("icmr_regno"))
                icmrRegNo = jsonObject.optString("icmr_regno")

            if (!jsonObject.isNull("path_service_id"))
                serviceId = jsonObject.optString("path_service_id")

            if (!jsonObject.isNull("test_cost"))
                // test_cost must be a whole-number string such as "450"; a value like "450.00"
                // makes toLong throw and skips all fields after it.
                price = jsonObject.optString("test_cost").toLong()

            if (!jsonObject.isNull("test_precondition"))
                preCondition = jsonObject.optString("test_precondition")

            if (!jsonObject.isNull("param_count"))
                packageParamCount = jsonObject.optInt("param_count")

            // Single tests have ids starting with "T"/"t"; any other id is a package
            isPackage = !(objectId?.startsWith("T")!! || objectId?.startsWith("t")!!)
            if (isPackage) {
                // Packages always get a list, possibly empty, while single tests keep parameters
                // null.
                parameters = ArrayList()

                var arrayList: JSONArray? = null
                if (!jsonObject.isNull("package_parameters_new"))
                    arrayList = jsonObject.optJSONArray("package_parameters_new")

                // For example, a three-element array yields three PackageParam entries in array
                // order; an absent or empty array leaves the list empty.
                if (arrayList != null && arrayList.length() != 0) {
                    val paramsCount = arrayList.length()
                    for (i in 0..paramsCount - 1)
                        parameters?.add(PackageParam(arrayList.getJSONObject(i)))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)

        parcel.writeString(bookingId)
        parcel.writeString(bookingDate)
        // The status is stored by enum name and restored with valueOf, so a name unknown to the
        // reading side makes valueOf throw.
        parcel.writeString(bookingStatus.name)

        parcel.writeString(labId)
        parcel.writeString(labName)
        parcel.writeString(icmrRegNo)

        parcel.writeString(serviceId)
        parcel.writeString(preCondition)

        parcel.writeByte((if (isPackage) 1 else 0).toByte())
        parcel.writeList(parameters as List<*>?)
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any added or moved field must change
     * both methods together.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        bookingId = parcel.readString()
        bookingDate = parcel.readString()
        bookingStatus = Constant.BookingStatus.valueOf(parcel.readString()!!)

        labId = parcel.readString()
        labName = parcel.readString()
        icmrRegNo = parcel.readString()
        serviceId = parcel.readString()
        preCondition = parcel.readString()
        isPackage = parcel.readByte().toInt() != 0
        // A single test's null list is read back as null.
        parameters = parcel.readArrayList(PackageParam::class.java.classLoader) as ArrayList<PackageParam>?
    }

    /**
     * Android looks up the creator through the static field named CREATOR, which this named
     * companion provides.
     */
    companion object CREATOR : Parcelable.Creator<BookingData> {
        override fun createFromParcel(parcel: Parcel): BookingData {
            return BookingData(parcel)
        }

        override fun newArray(size: Int): Array<BookingData?> {
            return arrayOfNulls(size)
        }
    }
}
