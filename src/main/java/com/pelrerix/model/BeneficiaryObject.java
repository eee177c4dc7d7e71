/*
 * Describes one person attached to a booking, reusing the base name and id for the "name" and
 * "subuser_id" JSON keys and adding age, birth date, gender, test time, report details and a
 * booking status. The JSON constructor fills only keys that are present and not JSON null, and
 * turns the numeric "booking_status" into a Constant.BookingStatus through Utility. Parceling
 * writes the base fields first, then this class's fields, ending with the status as its enum name.
 * The profile picture and smart-report value are not parceled, so a copy rebuilt from a Parcel has
 * profilePic "" and isSmartReportAvailable null.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrerix.misc.Constant;
import com.pelrerix.misc.Utility;

import java.util.Objects;

import org.json.JSONObject;

public final class BeneficiaryObject extends BaseObject {
    public static final CREATOR CREATOR = new CREATOR();
    private String age;
    private String aptTime;
    /**
     * Starts as INPROGRESS in each constructor, and setBookingStatus refuses null; writeToParcel
     * calls name() on it.
     */
    private Constant.BookingStatus bookingStatus;
    private String dob;
    private String gender;
    /**
     * Read from a Parcel or set through setOwner; the JSON constructor does not touch it.
     */
    private boolean isOwner;
    private boolean isReportAvailable;
    private boolean isSelected;
    private String isSmartReportAvailable;
    private String profilePic;
    private int reportCount;
    private String reportId;
    private String refId;

    public static final class CREATOR implements Parcelable.Creator< BeneficiaryObject> {
        private CREATOR() {
        }

        public  BeneficiaryObject createFromParcel(Parcel parcel) {
            Objects.requireNonNull(parcel, "parcel");
            return new  BeneficiaryObject(parcel);
        }

        public  BeneficiaryObject[] newArray(int size) {
            return new  BeneficiaryObject[size];
        }
    }

    public  BeneficiaryObject() {
        this.profilePic = "";
        this.bookingStatus = Constant.BookingStatus.INPROGRESS;
    }

    protected  BeneficiaryObject( Parcel parcel) {

        // The base fields lead the Parcel, so they are consumed before this class's own fields.
        super(parcel);
        this.profilePic = "";
        this.bookingStatus = Constant.BookingStatus.INPROGRESS;
        this.dob = parcel.readString();
        this.age = parcel.readString();
        this.gender = parcel.readString();
        this.aptTime = parcel.readString();
        this.isSelected = parcel.readByte() != (byte) 0;
        this.isOwner = parcel.readByte() != (byte) 0;
        this.isReportAvailable = parcel.readByte() != (byte) 0;
        this.reportId = parcel.readString();
        this.reportCount = parcel.readInt();
        this.refId = parcel.readString();
        // requireNonNull throws NullPointerException if no name was written, and valueOf throws
        // IllegalArgumentException for a name that is not a BookingStatus constant. Either the
        // INPROGRESS default set above is replaced, or the read fails.
        String statusName = parcel.readString();
        Objects.requireNonNull(statusName);
        this.bookingStatus = Constant.BookingStatus.valueOf(statusName);
    }

    public  BeneficiaryObject(JSONObject jsonObject) {

        this.profilePic = "";
        this.bookingStatus = Constant.BookingStatus.INPROGRESS;
        // The null check sits outside the try, so a null object throws NullPointerException
        // instead of being printed and ignored.
        Objects.requireNonNull(jsonObject, "jsonObject");
        // Any exception inside is printed and stops parsing, keeping the fields set before it.
        try {
            if (!jsonObject.isNull("name")) {
                setObjectName(jsonObject.optString("name"));
            }
            if (!jsonObject.isNull("subuser_id")) {
                setObjectId(jsonObject.optString("subuser_id"));
            }
            if (!jsonObject.isNull("patient_age")) {
                this.age = jsonObject.optString("patient_age", "");
            }
            if (!jsonObject.isNull("dob")) {
                this.dob = jsonObject.optString("dob", "");
            }
            if (!jsonObject.isNull("patient_test_time")) {
                this.aptTime = jsonObject.optString("patient_test_time", "");
            }
            if (!jsonObject.isNull("gender")) {
                this.gender = jsonObject.optString("gender");
            }
            if (!jsonObject.isNull("added_to_cart")) {
                // Only the number 1 marks the person as selected; other numbers, and text that
                // optInt cannot read as a number, give false.
                this.isSelected = jsonObject.optInt("added_to_cart") == 1;
            }
            if (!jsonObject.isNull("rptavailable")) {
                this.isReportAvailable = jsonObject.optBoolean("rptavailable");
            }
            if (!jsonObject.isNull("noofreport")) {
                this.reportCount = jsonObject.optInt("noofreport");
            }
            if (!jsonObject.isNull("report_id")) {
                this.reportId = jsonObject.optString("report_id");
            }
            if (!jsonObject.isNull("patient_ref_id")) {
                this.refId = jsonObject.optString("patient_ref_id");
            }
            if (!jsonObject.isNull("is_smart_report_available")) {
                this.isSmartReportAvailable = jsonObject.optString("is_smart_report_available");
            }
            if (!jsonObject.isNull("booking_status")) {
                // The integer code is mapped by Utility.INSTANCE.getBookingStatus, replacing the
                // INPROGRESS default.
                this.bookingStatus = Utility.INSTANCE.getBookingStatus(jsonObject.optInt("booking_status"));
            }
            if (!jsonObject.isNull("profile_pics")) {
                this.profilePic = jsonObject.optString("profile_pics");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public final String getAge() {
        return this.age;
    }

    public final String getAptTime() {
        return this.aptTime;
    }

    public final Constant.BookingStatus getBookingStatus() {
        return this.bookingStatus;
    }

    public final String getDob() {
        return this.dob;
    }

    public final String getGender() {
        return this.gender;
    }

    public final String getProfilePic() {
        return this.profilePic;
    }

    public final int getReportCount() {
        return this.reportCount;
    }

    public final String getReportId() {
        return this.reportId;
    }

    public final boolean isOwner() {
        return this.isOwner;
    }

    public final boolean isReportAvailable() {
        return this.isReportAvailable;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    /**
     * Returns the raw text from "is_smart_report_available", not a boolean. It is null until that
     * key or the setter supplies a value.
     */
    public final String isSmartReportAvailable() {
        return this.isSmartReportAvailable;
    }

    public final void setAge(String age) {
        this.age = age;
    }

    public final void setAptTime(String aptTime) {
        this.aptTime = aptTime;
    }

    public final void setBookingStatus( Constant.BookingStatus bookingStatus) {
        Objects.requireNonNull(bookingStatus, "bookingStatus");
        this.bookingStatus = bookingStatus;
    }

    public final void setDob(String dob) {
        this.dob = dob;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public final void setProfilePic(String profilePic) {
        // Rejects null, so this setter never replaces the "" default with null.
        Objects.requireNonNull(profilePic, "profilePic");
        this.profilePic = profilePic;
    }

    public final void setReportAvailable(boolean isReportAvailable) {
        this.isReportAvailable = isReportAvailable;
    }

    public final void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public final void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setSmartReportAvailable(String isSmartReportAvailable) {
        this.isSmartReportAvailable = isSmartReportAvailable;
    }

    /**
     * Must mirror the Parcel constructor in this order: base fields, birth date, age, gender and
     * test time. Then come the selected, owner and report flags as bytes, followed by report id,
     * report count, reference id and the status name.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "dest");
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.dob);
        parcel.writeString(this.age);
        parcel.writeString(this.gender);
        parcel.writeString(this.aptTime);
        parcel.writeByte((byte) (this.isSelected ? 1 : 0));
        parcel.writeByte((byte) (this.isOwner ? 1 : 0));
        parcel.writeByte((byte) (this.isReportAvailable ? 1 : 0));
        parcel.writeString(this.reportId);
        parcel.writeInt(this.reportCount);
        parcel.writeString(this.refId);
        parcel.writeString(this.bookingStatus.name());
    }
}
