/*
 * Holds a tip's id, title and text, built either from a JSON object or from a Parcel, and written
 * back to a Parcel so it can pass between Android components. The JSON constructor copies "id" and
 * "tip_title" into the base object's id and name and "tip" into desc, skipping any key that is
 * absent or JSON null. Parcel reading and writing must keep the same order: the base object's
 * fields first, then desc.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONObject;

public final class TipObject extends BaseObject {

    private String desc;

    /**
     * Android looks up this static field by name to rebuild TipObject instances from a Parcel.
     */
    public static final TipObject.CREATOR CREATOR = new TipObject.CREATOR();

    private TipObject(Parcel inParcel) {
        super(inParcel);
        // Read after super so it lines up with writeToParcel, which writes desc last.
        desc = inParcel.readString();
    }

    public TipObject() {
    }

    public TipObject(JSONObject jsonObject) {
        Objects.requireNonNull(jsonObject, "jsonObject");

        try {
            if (!jsonObject.isNull("id")) {
                setObjectId(jsonObject.optString("id"));
            }

            if (!jsonObject.isNull("tip_title")) {
                setObjectName(jsonObject.optString("tip_title"));
            }

            if (!jsonObject.isNull("tip")) {
                desc = jsonObject.optString("tip");
            }

        } catch (Exception e) {
            // Any exception is printed and swallowed, so the object keeps whichever fields were
            // set before it.
            e.printStackTrace();
        }

    }

    public int describeContents() {
        return 0;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Objects.requireNonNull(dest, "dest");
        super.writeToParcel(dest, flags);
        dest.writeString(this.desc);
    }

    public static final class CREATOR implements Parcelable.Creator<TipObject> {

        public TipObject createFromParcel(Parcel in) {
            Objects.requireNonNull(in, "parcel");
            return new TipObject(in);
        }

        public TipObject[] newArray(int size) {
            return new TipObject[size];
        }

        private CREATOR() {
        }

    }


}
