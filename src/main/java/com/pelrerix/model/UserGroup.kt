/*
 * Holds the getUserGroup reply and makes each member Parcelable, so a member can be put into
 * intents and bundles. The parcel constructor reads the six fields in the same order that
 * writeToParcel writes them.
 */
package com.pelrerix.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Reply of getUserGroup: the user and his family members (sub users).
 */
data class UserGroup(val message: List<Message>) {

    /**
     * One member. Gson fills it by property name; is_master is set on the client only.
     */
    data class Message(var name: String = "",
                       var user_id: String? = null,
                       var gender: String? = null,
                       var dob: String? = null,
                       var profile_pic: String? = null,
                       var is_master: Boolean? = false) : Parcelable {

        /**
         * A null name read back becomes "". Because of the as? cast, a null or non-Boolean value
         * read back gives a null is_master.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Boolean::class.java.classLoader) as? Boolean)

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(user_id)
            parcel.writeString(gender)
            parcel.writeString(dob)
            parcel.writeString(profile_pic)
            // writeValue keeps a null is_master apart from false. It is read back with readValue,
            // and this order of six writes must match the constructor's reads.
            parcel.writeValue(is_master)
        }

        override fun describeContents(): Int = 0

        companion object CREATOR : Parcelable.Creator<Message> {
            override fun createFromParcel(parcel: Parcel): Message = Message(parcel)

            override fun newArray(size: Int): Array<Message?> = arrayOfNulls(size)
        }
    }
}
