package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Data model used to store details of subparameter of the package
 */
public class PackageSubParam extends BaseObject {

    /**
     * Constructor. Creates instance of PackageSubParam object from jsonObject
     */
    public PackageSubParam(JSONObject jsonObject) {

        super();

        try {
            // optString returns the empty string when name is absent, so the name is never null
            // after this constructor.
            setObjectName(jsonObject.optString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parcelable creator that helps to create an instance from Parcelable object.
     */
    public static final Parcelable.Creator<PackageSubParam> CREATOR =
            new Parcelable.Creator<PackageSubParam>() {
                @Override
                public PackageSubParam createFromParcel(Parcel parcel) {
                    return new PackageSubParam(parcel);
                }

                @Override
                public PackageSubParam[] newArray(int size) {
                    return new PackageSubParam[size];
                }
            };

    /**
     * Constructor. Creates instance from the Parcelable object.
     */
    protected PackageSubParam(Parcel in) {
        // Reads id, then name, after the base fields, matching writeToParcel. This class adds no
        // fields of its own.
        super(in);

        setObjectId(in.readString());
        setObjectName(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all fields to parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(getObjectId());
        dest.writeString(getObjectName());
    }
}
