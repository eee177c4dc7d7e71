/*
 * Flattens a trending report into an Android Parcel and rebuilds it from one. The tree runs from
 * the report to Message, which holds Settings and a list of TrendingData, and each TrendingData
 * holds a list of Value. Each writeToParcel writes its fields in a fixed order, and the matching
 * parcel constructor must read them back in that same order. Nested objects are written inline
 * with no presence marker, and lists are written as a count followed by the elements. Any change
 * to field order on one side must be made on the other side too.
 */
package com.pelrerix.model

import android.os.Parcel
import android.os.Parcelable

data class TrendingReportModel(
    val error: Boolean,
    var message: Message,
    val responsecode: String
): Parcelable {
    /**
     * Reads a flag int, then the inline Message, then responsecode; the !! throws if a null string
     * sits at that position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        Message.CREATOR.createFromParcel(parcel),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The Boolean is stored as 1 or 0, and on reading any non-zero int counts as true.
        parcel.writeInt(if (error) 1 else 0)
        // Flags are always passed as 0 to nested writes, whatever flags this call received.
        message.writeToParcel(parcel, 0)
        parcel.writeString(responsecode)
    }

    override fun describeContents(): Int {
        // Zero means the contents hold no special objects such as file descriptors.
        return 0
    }

    data class Message(
        var settings: Settings,
        var trending_data: List<TrendingData>
    ):Parcelable{
        constructor(parcel: Parcel) : this(
            Settings.CREATOR.createFromParcel(parcel),
            // the list is stored as its size followed by each element
            parcel.readInt().let { count ->
                ArrayList<TrendingData>(count).apply {
                    repeat(count) { add(TrendingData.CREATOR.createFromParcel(parcel)) }
                }
            }
        ) {
        }

        /**
         * Settings comes first, then the list size, then each element; the parcel constructor
         * above depends on exactly this sequence.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            settings.writeToParcel(parcel, 0)
            // For example, two entries write 2, then the first entry's fields, then the second's,
            // back to back.
            parcel.writeInt(trending_data.size)
            for (data in trending_data) {
                data.writeToParcel(parcel, 0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field Parcelable needs,
         * and parents call it to read nested values; newArray returns a null-filled array.
         */
        companion object CREATOR : Parcelable.Creator<Message> {
            override fun createFromParcel(parcel: Parcel): Message {
                return Message(parcel)
            }

            override fun newArray(size: Int): Array<Message?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class Settings(
        var selection_count: Int,
        var selection_max_msg:String
    ):Parcelable{
        /**
         * Reads the int and then the string, in the same order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(selection_count)
            parcel.writeString(selection_max_msg)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Settings> {
            override fun createFromParcel(parcel: Parcel): Settings {
                return Settings(parcel)
            }

            override fun newArray(size: Int): Array<Settings?> {
                return arrayOfNulls(size)
            }
        }

    }



    data class TrendingData(
        var in_last_year: String,
        var is_favourite: Boolean,
        var test_name: String,
        var values: List<Value>
    ):Parcelable{
        /**
         * Reads in_last_year, the favourite flag, test_name, then the counted Value list, matching
         * writeToParcel.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readString()!!,
            // the list is stored as its size followed by each element
            parcel.readInt().let { count ->
                ArrayList<Value>(count).apply {
                    repeat(count) { add(Value.CREATOR.createFromParcel(parcel)) }
                }
            }
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(in_last_year)
            parcel.writeInt(if (is_favourite) 1 else 0)
            parcel.writeString(test_name)
            // Without this count, the reader could not tell where the Value entries end and later
            // data begins.
            parcel.writeInt(values.size)
            for (value in values) {
                value.writeToParcel(parcel, 0)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<TrendingData> {
            override fun createFromParcel(parcel: Parcel): TrendingData {
                return TrendingData(parcel)
            }

            override fun newArray(size: Int): Array<TrendingData?> {
                return arrayOfNulls(size)
            }
        }

    }

    data class Value(
        var  date:String,
        var  point:String,
        var  color:String
    ):Parcelable{
        /**
         * Reads date, point and color in the order writeToParcel writes them; a null string here
         * throws.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(date)
            parcel.writeString(point)
            parcel.writeString(color)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Value> {
            override fun createFromParcel(parcel: Parcel): Value {
                return Value(parcel)
            }

            override fun newArray(size: Int): Array<Value?> {
                return arrayOfNulls(size)
            }
        }



    }

    /**
     * Android looks up this static CREATOR field to rebuild the whole report tree through the
     * parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<TrendingReportModel> {
        override fun createFromParcel(parcel: Parcel): TrendingReportModel {
            return TrendingReportModel(parcel)
        }

        override fun newArray(size: Int): Array<TrendingReportModel?> {
            return arrayOfNulls(size)
        }
    }

}
