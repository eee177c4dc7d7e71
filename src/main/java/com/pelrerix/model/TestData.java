/*
 * Builds one test entry from JSON, choosing the key names by the ObjectType of the listing it came
 * from, and keeps all its state in BaseObject, since this class adds no fields. The JSON
 * constructor resets the package and cart flags, then each branch fills exclusivity, id, name,
 * price and lab. Each branch then marks the entry as a package when its id starts with P or p. The
 * parcel form is BaseObject's alone.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Data model for test data. It encapsulates test category, type etc
 */
public final class TestData extends BaseObject {

    /**
     * Specifies the enum that can be used for retreiving required obect type
     */
    public enum ObjectType {
        /**
         * Each value selects its own key set in the JSON constructor. A null objectType matches no
         * branch and leaves only the two reset flags set.
         */
        OBJECT_TYPE_SEARCH,
        OBJECT_TYPE_RECENT_SEARCH,
        OBJECT_TYPE_CART,
        OBJECT_TYPE_COMPARE
    }

    /**
     * Constructor. Creates an empty instance of TestData
     */
    public TestData() {
    }

    /**
     * Constructor. Creates instance of TestData object from jsonObject
     */
    public TestData(JSONObject jsonObject, ObjectType objectType) {
        super();

        try {
            // These defaults are set before parsing, so an unmatched type or a failure still
            // leaves both flags false.
            setPackage(false);
            setCartItem(false);

            // The cart layout uses "testid", "test_name" and "test_cost". It is also the only
            // branch that reads precondition, preconditionid and param_count.
            if (objectType == ObjectType.OBJECT_TYPE_CART) {
                if (!jsonObject.isNull("is_exclusive"))
                    setExclusive(jsonObject.optBoolean("is_exclusive"));

                if (!jsonObject.isNull("testid"))
                    setObjectId(jsonObject.optString("testid"));

                if (!jsonObject.isNull("test_name"))
                    setObjectName(jsonObject.optString("test_name"));

                // optInt drops the fraction, so a cost of 250.75 is stored as 250.
                if (!jsonObject.isNull("test_cost"))
                    setPrice(jsonObject.optInt("test_cost"));

                if (!jsonObject.isNull("precondition"))
                    setPreCondition(jsonObject.optString("precondition"));

                if (!jsonObject.isNull("preconditionid"))
                    setPreConditionId(jsonObject.optString("preconditionid"));

                if (!jsonObject.isNull("param_count"))
                    setPackageParamCount(jsonObject.optInt("param_count"));

                if (!jsonObject.isNull("pathlab_id"))
                    setLabId(jsonObject.optString("pathlab_id"));

                // The cart flag is set only after the cart keys are read, so an exception before
                // this point leaves it false.
                setCartItem(true);

                String id = getObjectId();
                // This check runs after the id key is read. An id of "P102" or "p102" marks a
                // package, while "T102" or a null id leaves the flag false.
                if ((id != null) && (id.startsWith("P") || id.startsWith("p")))
                    setPackage(true);
            } else if (objectType == ObjectType.OBJECT_TYPE_SEARCH) {
                if (!jsonObject.isNull("is_exclusive"))
                    setExclusive(jsonObject.optBoolean("is_exclusive"));

                if (!jsonObject.isNull("test_cost"))
                    setPrice(jsonObject.optInt("test_cost"));

                // Search listings give the id under "pathtest_id" rather than "testid".
                if (!jsonObject.isNull("pathtest_id"))
                    setObjectId(jsonObject.optString("pathtest_id"));

                if (!jsonObject.isNull("test_name"))
                    setObjectName(jsonObject.optString("test_name"));

                if (!jsonObject.isNull("pathlab_id"))
                    setLabId(jsonObject.optString("pathlab_id"));

                String id = getObjectId();
                if ((id != null) && (id.startsWith("P") || id.startsWith("p")))
                    setPackage(true);
            } else if (objectType == ObjectType.OBJECT_TYPE_COMPARE) {
                if (!jsonObject.isNull("is_exclusive"))
                    setExclusive(jsonObject.optBoolean("is_exclusive"));

                if (!jsonObject.isNull("testid"))
                    setObjectId(jsonObject.optString("testid"));

                // The compare layout uses "testname" and "testcost" without underscores, and reads
                // the price with optLong instead of optInt.
                if (!jsonObject.isNull("testname"))
                    setObjectName(jsonObject.optString("testname"));

                if (!jsonObject.isNull("testcost"))
                    setPrice(jsonObject.optLong("testcost"));

                if (!jsonObject.isNull("pathlab_id"))
                    setLabId(jsonObject.optString("pathlab_id"));

                String id = getObjectId();
                if ((id != null) && (id.startsWith("P") || id.startsWith("p")))
                    setPackage(true);
            } else if (objectType == ObjectType.OBJECT_TYPE_RECENT_SEARCH) {
                if (!jsonObject.isNull("is_exclusive"))
                    setExclusive(jsonObject.optBoolean("is_exclusive"));

                if (!jsonObject.isNull("testid"))
                    setObjectId(jsonObject.optString("testid"));

                // Recent search mixes the layouts, with "testname" for the name but "test_cost"
                // for the price.
                if (!jsonObject.isNull("testname"))
                    setObjectName(jsonObject.optString("testname"));

                if (!jsonObject.isNull("test_cost"))
                    setPrice(jsonObject.optInt("test_cost"));

                if (!jsonObject.isNull("pathlab_id"))
                    setLabId(jsonObject.optString("pathlab_id"));

                String id = getObjectId();
                if ((id != null) && (id.startsWith("P") || id.startsWith("p")))
                    setPackage(true);
            }
        } catch (Exception e) {
            // Any Exception is caught here, including a NullPointerException from a null
            // jsonObject, and the fields set so far are kept.
            e.printStackTrace();
        }
    }

    /**
     * Parcelable creator that helps to create an instance from Parcelable object.
     */
    public static final Parcelable.Creator<TestData> CREATOR =
            new Parcelable.Creator<TestData>() {
                @Override
                public TestData createFromParcel(Parcel parcel) {
                    // Android finds this static field by the name CREATOR when rebuilding a
                    // TestData from a parcel.
                    return new TestData(parcel);
                }

                @Override
                public TestData[] newArray(int size) {
                    return new TestData[size];
                }
            };

    /**
     * Constructor. Creates instance from the Parcelable object.
     */
    protected TestData(Parcel in) {
        // Only BaseObject's part is read, which matches writeToParcel writing nothing of its own.
        // A field added here needs a matching write there, in the same position.
        super(in);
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
    }
}
