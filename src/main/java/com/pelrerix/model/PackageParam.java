package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data model used to store package parameters
 */
public class PackageParam extends BaseObject {

    /**
     * Null unless the JSON held a non-empty subparam array, so callers must check for null and not
     * only for an empty list.
     */
    private ArrayList<PackageSubParam> subParams;

    /**
     * Constructor. Creates instance of PackageParam object from jsonObject
     */
    public PackageParam(JSONObject jsonObject) {

        super();

        try {
            // Only the name is taken from JSON. The object id is not read here.
            if (!jsonObject.isNull("name"))
                setObjectName(jsonObject.optString("name"));

            JSONArray array = null;

            if (!jsonObject.isNull("subparam"))
                array = jsonObject.optJSONArray("subparam");

            if ((array != null) && (array.length() != 0)) {
                subParams = new ArrayList<>();

                for (int count = 0, len = array.length(); count < len; count++) {
                    // A non-object element throws, and the catch keeps the list with the entries
                    // added before it.
                    PackageSubParam subParam = new PackageSubParam(array.getJSONObject(count));
                    subParams.add(subParam);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns sub params list of the param
     */
    public ArrayList<PackageSubParam> getSubParams() {

        return subParams;
    }

    /**
     * Sets sub params list of the param
     */
    public void setSubParams(ArrayList<PackageSubParam> subParams) {

        this.subParams = subParams;
    }

    /**
     * Parcelable creator that helps to create an instance from Parcelable object.
     */
    public static final Parcelable.Creator<PackageParam> CREATOR =
            new Parcelable.Creator<PackageParam>() {
                @Override
                public PackageParam createFromParcel(Parcel parcel) {
                    return new PackageParam(parcel);
                }

                @Override
                public PackageParam[] newArray(int size) {
                    return new PackageParam[size];
                }
            };

    /**
     * Constructor. Creates instance from the Parcelable object.
     */
    protected PackageParam(Parcel in) {
        // The order must mirror writeToParcel: base fields, then id, name and the sub-param list.
        super(in);

        setObjectId(in.readString());
        setObjectName(in.readString());
        subParams = in.readArrayList(PackageSubParam.class.getClassLoader());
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
        dest.writeList(subParams);
    }
}
