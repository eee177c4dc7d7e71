/*
 * Holds pickup scheduling settings for a booking: minute and hour gaps, how many days ahead a
 * pickup may be chosen, the first pickup day and a same-day booking cutoff. It also holds from/to
 * time windows for normal days, the same day, early next day and conditional next day. Times stay
 * as the strings received; nothing here parses or compares them. It extends BaseObject for
 * parceling, writing the base fields first and its own after, while the JSON constructor sets no
 * base field.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONObject;

public final class BookingLogic extends BaseObject {
    public static final CREATOR CREATOR = new CREATOR();
    private String dayMaxTimeToNextDayPickup;
    private String daysMaxPickupTime;
    private String daysMinPickupTime;
    /**
     * Defaults to true, which also holds when the JSON object is null or has no "is_samedaypickup"
     * key; only a present, non-null value can turn it off.
     */
    private boolean isAllowedSameDayPickup = true;
    private int maxPickupSelectionDays;
    private String nextDayConditionalMaxPickupTime;
    private String nextDayConditionalMinPickupTime;
    private String nextDayMaxPickupTime;
    private String nextDayMinPickupTime;
    private int pickupStartDay;
    private String sameDayMaxBookingTime;
    private String sameDayMaxPickupTime;
    private String sameDayMinPickupTime;
    /**
     * Filled from "time_gap_minutes", while timeSlotGap comes from "pickup_hr_intval"; both stay 0
     * when the key is absent.
     */
    private int timeGap;
    private int timeSlotGap;

    public static final class CREATOR implements Parcelable.Creator< BookingLogic> {
        private CREATOR() {
        }

        public BookingLogic createFromParcel(Parcel parcel) {
            Objects.requireNonNull(parcel, "parcel");
            return new BookingLogic(parcel);
        }

        public BookingLogic[] newArray(int size) {
            return new BookingLogic[size];
        }
    }

    /**
     * The no-argument form leaves every field at its default, with same-day pickup allowed.
     */
    public BookingLogic() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, after BaseObject has consumed the shared
     * fields. The three ints come first, then the ten time strings, the same-day flag as a byte,
     * and the start day.
     */
    public BookingLogic(Parcel parcel) {
        super(parcel);
        Objects.requireNonNull(parcel, "parcel");
        this.timeGap = parcel.readInt();
        this.timeSlotGap = parcel.readInt();
        this.maxPickupSelectionDays = parcel.readInt();
        this.sameDayMaxBookingTime = parcel.readString();
        this.dayMaxTimeToNextDayPickup = parcel.readString();
        this.daysMinPickupTime = parcel.readString();
        this.daysMaxPickupTime = parcel.readString();
        this.sameDayMinPickupTime = parcel.readString();
        this.sameDayMaxPickupTime = parcel.readString();
        this.nextDayConditionalMinPickupTime = parcel.readString();
        this.nextDayConditionalMaxPickupTime = parcel.readString();
        this.nextDayMinPickupTime = parcel.readString();
        this.nextDayMaxPickupTime = parcel.readString();
        this.isAllowedSameDayPickup = parcel.readByte() != (byte) 0;
        this.pickupStartDay = parcel.readInt();
    }

    public BookingLogic(JSONObject jsonObject) {

        // A null object returns at once, leaving every field at its default, including the true
        // same-day flag.
        if (jsonObject == null) {
            return;
        }
        // Each value is copied only when its key is present and not JSON null. Any exception is
        // printed and stops parsing, keeping the fields already set.
        try {
            if (!jsonObject.isNull("time_gap_minutes")) {
                this.timeGap = jsonObject.optInt("time_gap_minutes");
            }
            if (!jsonObject.isNull("pickup_hr_intval")) {
                this.timeSlotGap = jsonObject.optInt("pickup_hr_intval");
            }
            if (!jsonObject.isNull("maxbookingtime_for_sameday")) {
                this.sameDayMaxBookingTime = jsonObject.optString("maxbookingtime_for_sameday");
            }
            // "maxsample_pkup_days" sets the number of selectable days, and
            // "maxbookingtime_for_sameday" just above sets the same-day cutoff string.
            if (!jsonObject.isNull("maxsample_pkup_days")) {
                this.maxPickupSelectionDays = jsonObject.optInt("maxsample_pkup_days");
            }
            if (!jsonObject.isNull("next_day_normal_after")) {
                // The flat "next_day_normal_after" value goes to dayMaxTimeToNextDayPickup,
                // separate from the nested "next_day_normal" window read below.
                this.dayMaxTimeToNextDayPickup = jsonObject.optString("next_day_normal_after");
            }
            if (!jsonObject.isNull("normal_day")) {
                // optJSONObject returns null when the value is not an object, so the timeRange
                // checks leave both times unset for a string or array here. Each range supplies
                // "time_from" as the minimum and "time_to" as the maximum.
                JSONObject timeRange = jsonObject.optJSONObject("normal_day");
                if (timeRange != null && !timeRange.isNull("time_from")) {
                    this.daysMinPickupTime = timeRange.optString("time_from");
                }
                if (timeRange != null && !timeRange.isNull("time_to")) {
                    this.daysMaxPickupTime = timeRange.optString("time_to");
                }
            }
            if (!jsonObject.isNull("same_day")) {
                JSONObject timeRange = jsonObject.optJSONObject("same_day");
                if (timeRange != null && !timeRange.isNull("time_from")) {
                    this.sameDayMinPickupTime = timeRange.optString("time_from");
                }
                if (timeRange != null && !timeRange.isNull("time_to")) {
                    this.sameDayMaxPickupTime = timeRange.optString("time_to");
                }
            }
            if (!jsonObject.isNull("next_day_early")) {
                // "next_day_early" fills the nextDay pair, while "next_day_normal" below fills the
                // nextDayConditional pair.
                JSONObject timeRange = jsonObject.optJSONObject("next_day_early");
                if (timeRange != null && !timeRange.isNull("time_from")) {
                    this.nextDayMinPickupTime = timeRange.optString("time_from");
                }
                if (timeRange != null && !timeRange.isNull("time_to")) {
                    this.nextDayMaxPickupTime = timeRange.optString("time_to");
                }
            }
            if (!jsonObject.isNull("next_day_normal")) {
                JSONObject timeRange = jsonObject.optJSONObject("next_day_normal");
                if (timeRange != null && !timeRange.isNull("time_from")) {
                    this.nextDayConditionalMinPickupTime = timeRange.optString("time_from");
                }
                if (timeRange != null && !timeRange.isNull("time_to")) {
                    this.nextDayConditionalMaxPickupTime = timeRange.optString("time_to");
                }
            }
            if (!jsonObject.isNull("pkup_start_day")) {
                this.pickupStartDay = jsonObject.optInt("pkup_start_day");
            }
            if (!jsonObject.isNull("is_samedaypickup")) {
                // optBoolean accepts a JSON boolean or the text "true" or "false"; any other value
                // gives false.
                this.isAllowedSameDayPickup = jsonObject.optBoolean("is_samedaypickup");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public final String getDayMaxTimeToNextDayPickup() {
        return this.dayMaxTimeToNextDayPickup;
    }

    public final String getDaysMaxPickupTime() {
        return this.daysMaxPickupTime;
    }

    public final String getDaysMinPickupTime() {
        return this.daysMinPickupTime;
    }

    public final int getMaxPickupSelectionDays() {
        return this.maxPickupSelectionDays;
    }

    public final String getNextDayConditionalMaxPickupTime() {
        return this.nextDayConditionalMaxPickupTime;
    }

    public final String getNextDayConditionalMinPickupTime() {
        return this.nextDayConditionalMinPickupTime;
    }

    public final String getNextDayMaxPickupTime() {
        return this.nextDayMaxPickupTime;
    }

    public final String getNextDayMinPickupTime() {
        return this.nextDayMinPickupTime;
    }

    public final int getPickupStartDay() {
        return this.pickupStartDay;
    }

    public final String getSameDayMaxBookingTime() {
        return this.sameDayMaxBookingTime;
    }

    public final String getSameDayMaxPickupTime() {
        return this.sameDayMaxPickupTime;
    }

    public final String getSameDayMinPickupTime() {
        return this.sameDayMinPickupTime;
    }

    public final int getTimeGap() {
        return this.timeGap;
    }

    public final int getTimeSlotGap() {
        return this.timeSlotGap;
    }

    public final boolean isAllowedSameDayPickup() {
        return this.isAllowedSameDayPickup;
    }

    /**
     * Must mirror the Parcel constructor field for field. A new field has to be written and read
     * at the same position on both sides.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "dest");
        super.writeToParcel(parcel, flags);
        parcel.writeInt(this.timeGap);
        parcel.writeInt(this.timeSlotGap);
        parcel.writeInt(this.maxPickupSelectionDays);
        parcel.writeString(this.sameDayMaxBookingTime);
        parcel.writeString(this.dayMaxTimeToNextDayPickup);
        parcel.writeString(this.daysMinPickupTime);
        parcel.writeString(this.daysMaxPickupTime);
        parcel.writeString(this.sameDayMinPickupTime);
        parcel.writeString(this.sameDayMaxPickupTime);
        parcel.writeString(this.nextDayConditionalMinPickupTime);
        parcel.writeString(this.nextDayConditionalMaxPickupTime);
        parcel.writeString(this.nextDayMinPickupTime);
        parcel.writeString(this.nextDayMaxPickupTime);
        parcel.writeByte((byte) (this.isAllowedSameDayPickup ? 1 : 0));
        parcel.writeInt(this.pickupStartDay);
    }
}
