/*
 * Booking-history entry built from a JSON object or from a Parcel; it adds a booking id, status,
 * test time and service id to the BaseObject fields. The JSON constructor turns the numeric
 * booking_status into a Constant.BookingStatus through Utility, while the Parcel path stores the
 * status by its enum constant name. Only CREATOR can rebuild an entry from a Parcel, because that
 * constructor is private.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelrerix.misc.Constant;
import com.pelrerix.misc.Utility;

import org.json.JSONObject;

public final class HistoryData extends BaseObject {

    public static final CREATOR CREATOR = new CREATOR();
    private String bookingId;
    /**
     * Null when the JSON lacked booking_status; getBookingStatus and writeToParcel pass that null
     * through.
     */
    private Constant.BookingStatus bookingStatus;
    private String bookingTime;
    private String serviceId;

    /**
     * Field order must match writeToParcel. The status is restored from its enum constant name, so
     * the name written must still exist when read, or valueOf throws; a null name stays null.
     */
    private HistoryData(Parcel parcel) {
        super(parcel);
        this.bookingId = parcel.readString();
        String statusName = parcel.readString();
        this.bookingStatus = statusName == null ? null : Constant.BookingStatus.valueOf(statusName);
        this.bookingTime = parcel.readString();
        this.serviceId = parcel.readString();
    }

    /**
     * Unlike the Parcel path, this constructor calls no base setters, so it fills only the four
     * history fields.
     */
    public HistoryData(JSONObject jsonObject) {
        super();

        // Each guard skips an absent or JSON-null key. For example, {"booking_id":"B1"} yields
        // bookingId B1 with status, time and service id left null.
        try {
            if (!jsonObject.isNull("booking_id")) {
                this.bookingId = jsonObject.optString("booking_id");
            }
            if (!jsonObject.isNull("booking_status")) {
                this.bookingStatus = Utility.INSTANCE.getBookingStatus(jsonObject.optInt("booking_status"));
            }
            // The service id is read from the key path_service_id.
            if (!jsonObject.isNull("path_service_id")) {
                this.serviceId = jsonObject.optString("path_service_id");
            }
            if (!jsonObject.isNull("test_time")) {
                this.bookingTime = jsonObject.optString("test_time");
            }
        } catch (final Exception e) {
        }
    }

    public int describeContents() {
        return 0;
    }

    public final String getBookingId() {
        return this.bookingId;
    }

    public final Constant.BookingStatus getBookingStatus() {
        return this.bookingStatus;
    }

    public final String getBookingTime() {
        return this.bookingTime;
    }

    public final String getServiceId() {
        return this.serviceId;
    }

    public final void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public final void setBookingStatus(Constant.BookingStatus bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public final void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public final void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * A null status, left null when the JSON had no booking_status, is written as a null name.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.bookingId);
        parcel.writeString(this.bookingStatus == null ? null : this.bookingStatus.name());
        parcel.writeString(this.bookingTime);
        parcel.writeString(this.serviceId);
    }

    public static final class CREATOR implements Parcelable.Creator<HistoryData> {

        private CREATOR() {
        }

        /**
         * This is the only route to the private Parcel constructor.
         */
        public HistoryData createFromParcel(Parcel parcel) {
            return new HistoryData(parcel);
        }

        public HistoryData[] newArray(int size) {
            return new HistoryData[size];
        }
    }
}
