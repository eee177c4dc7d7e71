/*
 * Builds a comparison entry for one lab, either from a JSON object or from a Parcel. The JSON
 * constructor copies the lab's id, name, total price, logo, popularity and certificate list. It
 * then sorts each entry of the tests array into TestData or PackageData by its id. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, with the lab's own fields
 * after those the base class writes.
 */
package com.pelrerix.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class CompareObject : BaseObject {

    private var labIcon: String? = null
    private var labPopularity: Int = 0
    /**
     * Set to an empty list by the JSON constructor even when no certificates are given.
     */
    private var certificates: MutableList<String>? = null
    /**
     * Created only when the first test id is seen, so it stays null when the JSON has none.
     */
    private var testList: MutableList<BaseObject>? = null
    private var packageList: MutableList<BaseObject>? = null

    constructor() : super() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one needs the
     * same change to the other.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        labIcon = parcel.readString()
        labPopularity = parcel.readInt()
        // A list written as null (no item of its kind) is read back as null.
        testList = parcel.readArrayList(TestData::class.java.classLoader) as MutableList<BaseObject>?
        packageList =
            parcel.readArrayList(PackageData::class.java.classLoader) as MutableList<BaseObject>?
        certificates = parcel.readArrayList(String::class.java.classLoader) as MutableList<String>?
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(labIcon)
        dest.writeInt(labPopularity)
        dest.writeList(testList as List<*>?)
        dest.writeList(packageList as List<*>?)
        dest.writeList(certificates as List<*>?)
    }

    /**
     * Keys that are missing or JSON null leave the field at its default. A JSONException, such as
     * a tests entry that is not an object, stops parsing at that point and keeps whatever was set
     * before it.
     */
    constructor(jsonObj: JSONObject) : super() {
        try {
            if (!jsonObj.isNull("pathlab_id"))
                objectId = jsonObj.optString("pathlab_id")

            if (!jsonObj.isNull("name"))
                objectName = jsonObj.optString("name")

            if (!jsonObj.isNull("totalsum"))
                price = jsonObj.optLong("totalsum")

            if (!jsonObj.isNull("pathlogo"))
                labIcon = jsonObj.optString("pathlogo")

            if (!jsonObj.isNull("pathlab_popularity"))
                labPopularity = jsonObj.optInt("pathlab_popularity")

            certificates = ArrayList()
            val arrCertificate =
                if (!jsonObj.isNull("pathlab_certificates")) jsonObj.optJSONArray(
                    "pathlab_certificates"
                ) else null
            if (arrCertificate != null) {
                val rows = arrCertificate.length()

                for (i in 0 until rows) {
                    val objData = arrCertificate.optString(i)
                    certificates!!.add(objData)
                }
            }

            val arr = if (!jsonObj.isNull("tests")) jsonObj.optJSONArray(
                "tests"
            ) else null
            if (arr != null) {
                val rows = arr.length()
                for (i in 0 until rows) {
                    val objData: JSONObject = arr.getJSONObject(i)
                    val id: String = objData.optString("testid")
                    // Ids marked with "T" are single tests, everything else is a package
                    if (id.contains("T") || id.contains("T".toLowerCase(Locale.ROOT))) {
                        if (testList == null) testList = ArrayList()
                        val testObj: BaseObject =
                            TestData(objData, TestData.ObjectType.OBJECT_TYPE_COMPARE)
                        testList!!.add(testObj)
                    } else {
                        if (packageList == null) packageList = ArrayList()
                        val packageObj: BaseObject = PackageData(
                            objData,
                            PackageData.ObjectType.OBJECT_TYPE_COMPARE
                        )
                        packageList!!.add(packageObj)
                    }
                }
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Used by the Parcel framework to rebuild objects written by writeToParcel.
     */
    companion object CREATOR : Parcelable.Creator<CompareObject> {
        override fun createFromParcel(parcel: Parcel): CompareObject {
            return CompareObject(parcel)
        }

        override fun newArray(size: Int): Array<CompareObject?> {
            return arrayOfNulls(size)
        }
    }
}
