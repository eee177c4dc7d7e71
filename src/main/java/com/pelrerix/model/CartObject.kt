/*
 * Builds a shopping cart snapshot from server JSON, or restores one from an Android Parcel. The
 * JSON constructor reads scalar keys only when they are present and non-null, and turns integer
 * flags into booleans. It takes lab details from the first pathdetails entry and builds the
 * TestData and BeneficiaryObject lists from the message and subusers arrays. Parsing errors are
 * caught and printed, leaving the fields after the failure at their defaults. writeToParcel and
 * the private Parcel constructor must keep the same field order after the base values.
 */
package com.pelrerix.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

class CartObject : BaseObject {
    var isHCAdded: Boolean = false
    var couponCode: String? = null
    var couponValue: Int = 0
    var cartTotal: Int = 0

    /**
     * Parsed and parcelled but private, with no accessor in this class.
     */
    private var discount = 0
    var totalHCCharges: Int = 0
    var isAllowedCOD: Boolean = false
    var isAllowedPrepaid: Boolean = false
    var isSelfAdded: Boolean = false
    var labData: LabData? = null
    var alertData: AlertData? = null
    var tests: ArrayList<TestData>? = null
    var beneficiaries: ArrayList<BeneficiaryObject>? = null
    var isReferralApplied: Boolean = false
    var isReferApplicable: Boolean = false
    var maxCoinsUsed: Int = 0

    constructor() {}

    constructor(jsonObject: JSONObject) : super() {
        try {
            if (!jsonObject.isNull("pathlab_id")) {
                labId = jsonObject.optString("pathlab_id")
            }

            if (!jsonObject.isNull("cart_id")) {
                objectId = jsonObject.optString("cart_id")
            }

            if (!jsonObject.isNull("is_hardcopy_added")) {
                // optBoolean accepts JSON true or the string "true" in any case; anything else
                // gives false.
                isHCAdded = jsonObject.optBoolean("is_hardcopy_added", false)
            }

            if (!jsonObject.isNull("is_referral_applied")) {
                isReferralApplied = jsonObject.optBoolean("is_referral_applied", false)
            }

            if (!jsonObject.isNull("is_refer_applicable")) {
                isReferApplicable = jsonObject.optBoolean("is_refer_applicable", false)
            }
            if(!jsonObject.isNull("max_coins_used")){
                maxCoinsUsed = jsonObject.optInt("max_coins_used")
            }
            if (!jsonObject.isNull("coupon")) {
                couponCode = jsonObject.optString("coupon")
            }

            if (!jsonObject.isNull("coupon_discount")) {
                couponValue = jsonObject.optInt("coupon_discount")
            }

            if (!jsonObject.isNull("carttotal")) {
                cartTotal = jsonObject.optInt("carttotal")
            }

            if (!jsonObject.isNull("discount")) {
                discount = jsonObject.optInt("discount")
            }

            if (!jsonObject.isNull("hardcopy_charges")) {
                totalHCCharges = jsonObject.optInt("hardcopy_charges")
            }

            if (!jsonObject.isNull("is_allowed_cod")) {
                // Integer flags count any non-zero value as true: 0 gives false, while 1 or 2 give
                // true.
                isAllowedCOD = jsonObject.optInt("is_allowed_cod") != 0
            }

            if (!jsonObject.isNull("is_allowed_prepaid")) {
                isAllowedPrepaid = jsonObject.optInt("is_allowed_prepaid") != 0
            }

            if (!jsonObject.isNull("include_me")) {
                isSelfAdded = jsonObject.optInt("include_me") != 0
            }

            var arrayList: JSONArray? = null
            if (!jsonObject.isNull("pathdetails")) {
                arrayList = jsonObject.optJSONArray("pathdetails")
            }

            // Only the first pathdetails object is used; any further entries are ignored, and an
            // empty array leaves labData null.
            if (arrayList != null && arrayList.length() > 0) {
                labData = LabData(arrayList.getJSONObject(0))
            }

            // Tests and beneficiaries are reset to empty lists before their arrays are read, so
            // they are non-null once parsing gets this far.
            tests = ArrayList()
            // arrayList is cleared before each key so that an absent key cannot reuse the previous
            // array.
            arrayList = null
            if (!jsonObject.isNull("message")) {
                arrayList = jsonObject.optJSONArray("message")
            }

            if (arrayList != null) {
                val dataCount = arrayList.length()
                for (i in 0..dataCount - 1) {
                    tests?.add(TestData(arrayList.getJSONObject(i), TestData.ObjectType.OBJECT_TYPE_CART))
                }
            }

            beneficiaries = ArrayList()
            arrayList = null
            if (!jsonObject.isNull("subusers")) {
                arrayList = jsonObject.optJSONArray("subusers")
            }

            if (arrayList != null) {
                val dataCount = arrayList.length()
                for (i in 0..dataCount - 1) {
                    val data = BeneficiaryObject(arrayList.getJSONObject(i))
                    beneficiaries?.add(data)
                }
            }

            // An empty beneficiary list means the booking is for the user alone
            if (arrayList != null && beneficiaries?.isEmpty()!!) {
                isSelfAdded = true
            }

            if (!jsonObject.isNull("notice_message")) {
                // notice_message is read as an object, not an array, and becomes alertData.
                alertData = AlertData(jsonObject.optJSONObject("notice_message"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes in the order the private constructor reads: booleans as single bytes, the nullable
     * labData and alertData via writeParcelable, then both lists.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeByte((if (isHCAdded) 1 else 0).toByte())
        parcel.writeString(couponCode)
        parcel.writeInt(couponValue)
        parcel.writeInt(cartTotal)
        parcel.writeInt(discount)
        parcel.writeInt(totalHCCharges)
        parcel.writeByte((if (isAllowedCOD) 1 else 0).toByte())
        parcel.writeByte((if (isAllowedPrepaid) 1 else 0).toByte())
        parcel.writeByte((if (isSelfAdded) 1 else 0).toByte())
        parcel.writeParcelable(labData, flags)
        parcel.writeParcelable(alertData, flags)
        parcel.writeList(tests as List<*>?)
        parcel.writeList(beneficiaries as List<*>?)
    }

    /**
     * Each read must mirror the matching write above; reordering one side shifts every later value
     * and corrupts the restored cart.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        isHCAdded = parcel.readByte().toInt() != 0
        couponCode = parcel.readString()
        couponValue = parcel.readInt()
        cartTotal = parcel.readInt()
        discount = parcel.readInt()
        totalHCCharges = parcel.readInt()
        isAllowedCOD = parcel.readByte().toInt() != 0
        isAllowedPrepaid = parcel.readByte().toInt() != 0
        isSelfAdded = parcel.readByte().toInt() != 0
        labData = parcel.readParcelable<LabData>(LabData::class.java.classLoader)
        alertData = parcel.readParcelable<AlertData>(AlertData::class.java.classLoader)
        // The class loaders of TestData and BeneficiaryObject let readArrayList rebuild those
        // element types.
        tests = parcel.readArrayList(TestData::class.java.classLoader) as ArrayList<TestData>
        beneficiaries = parcel.readArrayList(BeneficiaryObject::class.java.classLoader) as ArrayList<BeneficiaryObject>
    }

    /**
     * The companion is named CREATOR because Android finds a Parcelable's creator through that
     * static field.
     */
    companion object CREATOR : Parcelable.Creator<CartObject> {
        override fun createFromParcel(parcel: Parcel): CartObject {
            return CartObject(parcel)
        }

        /**
         * Returns an empty slot array that the framework fills with unparcelled carts.
         */
        override fun newArray(size: Int): Array<CartObject?> {
            return arrayOfNulls(size)
        }
    }
}
