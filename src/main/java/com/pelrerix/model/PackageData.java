/*
 * Holds a lab test package and fills it from one of two JSON layouts. The compare layout reads
 * un-underscored keys, collects test includes and builds a PackageParam list. Every other
 * ObjectType reads the package keys, image, precondition and includes, and leaves the parameter
 * list null. Shared fields go through the BaseObject setters, and the package-only fields live
 * here. A parcel round trip works only while the Parcel constructor and writeToParcel handle the
 * same fields in the same order after the BaseObject part.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data model for Package data. which internally contains test and other
 * details
 */
public final class PackageData extends BaseObject {

    private String labName;

    private String icmrRegNo;

    private String iconURL;

    /**
     * Every JSON-built instance gets an ArrayList here, empty when the key is missing or is not an
     * array; it stays null only for the no-arg constructor.
     */
    private List<String> testIncludes;

    /**
     * Only the compare branch assigns this, so for SEARCH, CART and HOME objects it stays null
     * unless set explicitly or read from a parcel.
     */
    private List<PackageParam> parameters;

    /**
     * Specifies the enum that can be used for retrieving required obect type
     */
    public enum ObjectType {
        /**
         * Only OBJECT_TYPE_COMPARE changes parsing in the JSON constructor; SEARCH, CART and HOME
         * all take the same else branch.
         */
        OBJECT_TYPE_SEARCH,
        OBJECT_TYPE_CART,
        OBJECT_TYPE_COMPARE,
        OBJECT_TYPE_HOME
    }

    /**
     * Constructor. Creates an empty instance of PackageData
     */
    public PackageData() {
    }

    /**
     * Constructor. Creates instance of PackageData object from jsonObject
     */
    public PackageData(JSONObject jsonObject, ObjectType objectType) {

        try {
            // The package flag is set before any key is read, so an object whose parsing stops
            // partway still keeps it.
            setPackage(true);

            if (objectType == ObjectType.OBJECT_TYPE_COMPARE) {
                // isNull is true both for an absent key and for an explicit JSON null, so in
                // either case the field keeps its current value.
                if (!jsonObject.isNull("testid"))
                    setObjectId(jsonObject.optString("testid"));

                if (!jsonObject.isNull("testname"))
                    setObjectName(jsonObject.optString("testname"));

                if (!jsonObject.isNull("pathlab_id"))
                    setLabId(jsonObject.optString("pathlab_id"));

                // optLong also accepts a numeric string, so "450" becomes 450; a value it cannot
                // convert gives 0.
                if (!jsonObject.isNull("testcost"))
                    setPrice(jsonObject.optLong("testcost"));

                if (!jsonObject.isNull("param_count"))
                    setPackageParamCount(jsonObject.optInt("param_count"));

                if (!jsonObject.isNull("is_exclusive"))
                    setExclusive(jsonObject.optBoolean("is_exclusive"));

                if (!jsonObject.isNull("icmr_regno"))
                    icmrRegNo = jsonObject.optString("icmr_regno");

                if (!jsonObject.isNull("pathlabname"))
                    labName = jsonObject.optString("pathlabname");

                // The list is created before the key check, so a missing or non-array
                // "package_parameters" yields an empty list, not null.
                testIncludes = new ArrayList<>();

                JSONArray tests = null;

                if (!jsonObject.isNull("package_parameters"))
                    tests = jsonObject.optJSONArray("package_parameters");

                if (tests != null) {
                    for (int count = 0, len = tests.length(); count < len; count++) {
                        // optString turns each element into text, so a numeric entry such as 12 is
                        // stored as "12".
                        testIncludes.add(tests.optString(count));
                    }
                }

                parameters = new ArrayList<>();

                JSONArray paramArray = null;

                if (!jsonObject.isNull("package_parameters_new"))
                    paramArray = jsonObject.optJSONArray("package_parameters_new");

                if ((paramArray != null) && (paramArray.length() != 0)) {
                    for (int count = 0, len = paramArray.length(); count < len; count++) {
                        // getJSONObject throws JSONException for a non-object element, which ends
                        // parsing with only the earlier entries added. PackageParam catches its
                        // own parse errors.
                        parameters.add(new PackageParam(paramArray.getJSONObject(count)));
                    }
                }
            } else {
                // The non-package-compare layout uses "package_id", "test_name" and
                // "package_cost", takes the lab name from "pathname" rather than "pathlabname",
                // and reads no param_count.
                if (!jsonObject.isNull("package_id"))
                    setObjectId(jsonObject.optString("package_id"));

                if (!jsonObject.isNull("test_name"))
                    setObjectName(jsonObject.optString("test_name"));

                if (!jsonObject.isNull("pathlab_id"))
                    setLabId(jsonObject.optString("pathlab_id"));

                if (!jsonObject.isNull("pathname"))
                    labName = jsonObject.optString("pathname");

                if (!jsonObject.isNull("package_cost"))
                    setPrice(jsonObject.optLong("package_cost"));

                if (!jsonObject.isNull("pkgimage"))
                    iconURL = jsonObject.optString("pkgimage");

                if (!jsonObject.isNull("precondition"))
                    setPreCondition(jsonObject.optString("precondition"));

                if (!jsonObject.isNull("preconditionid"))
                    setPreConditionId(jsonObject.optString("preconditionid"));

                if (!jsonObject.isNull("is_exclusive"))
                    setExclusive(jsonObject.optBoolean("is_exclusive"));

                if (!jsonObject.isNull("icmr_regno"))
                    icmrRegNo = jsonObject.optString("icmr_regno");

                testIncludes = new ArrayList<>();

                JSONArray tests = null;

                if (!jsonObject.isNull("package_parameters"))
                    tests = jsonObject.optJSONArray("package_parameters");

                if (tests != null && tests.length() > 0) {
                    for (int count = 0, len = tests.length(); count < len; count++) {
                        testIncludes.add(tests.optString(count));
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught; anything else, such as a NullPointerException from a
            // null jsonObject, propagates to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Returns icmr registration number of the lab
     */
    public String getIcmrRegNo() {

        return icmrRegNo;
    }

    /**
     * Returns package icon url
     */
    public String getIconURL() {

        return iconURL;
    }

    /**
     * Returns lab name of the package
     */
    public String getLabName() {

        return labName;
    }

    /**
     * Returns list of PackageParam object params includes
     */
    public List<PackageParam> getParameters() {

        // Returns the live list itself, so changes made by a caller change this instance.
        return parameters;
    }

    /**
     * Returns list of tests includes
     */
    public List<String> getTestIncludes() {

        return testIncludes;
    }

    /**
     * Sets icmr registration number of the lab
     */
    public void setIcmrRegNo(String icmrRegNo) {

        this.icmrRegNo = icmrRegNo;
    }

    /**
     * Sets package icon url
     */
    public void setIconURL(String iconURL) {

        this.iconURL = iconURL;
    }

    /**
     * Sets lab name of the package
     */
    public void setLabName(String labName) {

        this.labName = labName;
    }

    /**
     * Sets list of PackageParam object params includes
     */
    public void setParameters(List<PackageParam> parameters) {

        this.parameters = parameters;
    }

    /**
     * Sets list of tests includes
     */
    public void setTestIncludes(List<String> testIncludes) {

        this.testIncludes = testIncludes;
    }

    /**
     * Parcelable creator that helps to create an instance from Parcelable object.
     */
    public static final Parcelable.Creator<PackageData> CREATOR =
            new Parcelable.Creator<PackageData>() {
                @Override
                public PackageData createFromParcel(Parcel parcel) {
                    // Android finds this static field by the name CREATOR when rebuilding a
                    // PackageData from a parcel.
                    return new PackageData(parcel);
                }

                @Override
                public PackageData[] newArray(int size) {
                    return new PackageData[size];
                }
            };

    /**
     * Constructor. Creates instance from the Parcelable object.
     */
    protected PackageData(Parcel in) {
        // BaseObject reads its share of the parcel first. The reads below must follow the order of
        // the writes in writeToParcel, or each field receives its neighbour's value.
        super(in);

        labName = in.readString();
        icmrRegNo = in.readString();
        iconURL = in.readString();
        // readArrayList gives null when a null list was written, so a null list survives the round
        // trip.
        testIncludes = (List<String>) in.readArrayList(String.class.getClassLoader());
        // The PackageParam elements are rebuilt through their own CREATOR, found with this class
        // loader.
        parameters = (List<PackageParam>) in.readArrayList(PackageParam.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Writes all fields to parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The BaseObject part is written first, to match the super(in) call that starts the Parcel
        // constructor.
        super.writeToParcel(dest, flags);

        dest.writeString(labName);
        dest.writeString(icmrRegNo);
        dest.writeString(iconURL);
        dest.writeList(testIncludes);
        dest.writeList(parameters);
    }
}
