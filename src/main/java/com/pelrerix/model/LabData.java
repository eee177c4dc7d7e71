/*
 * Lab model that carries display details (logo URL, certificates, popularity) and pickup settings:
 * same-day and next-day time windows, day limits, hour interval, start day, Sunday and same-day
 * flags, and hard-copy availability and charge. It is filled either from a JSON object, where each
 * present non-null key overwrites its default, or from a Parcel produced by writeToParcel. Time
 * values stay the strings the JSON sent; nothing here parses or compares them, so any scheduling
 * code must interpret them itself.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class LabData extends BaseObject {
    public static final CREATOR CREATOR = new CREATOR();
    private boolean allowHardCopy;
    private String certificates;
    /**
     * Read from hardcopy_charges as an int. Nothing here ties it to allowHardCopy, so it can be
     * nonzero while allowHardCopy is false.
     */
    private int hardCopyCharges;
    private boolean isSameDayPickup;
    private boolean isSunday;
    private String labIconUrl;
    private int labPopularity;
    /**
     * Read from maxbookingtime_for_nextdaypickup and held as the raw string the JSON sent.
     */
    private String maxNexDayBookingTime;
    /**
     * Read from maxsample_pkup_days; 0 when the key is absent.
     */
    private int maxSamplePickupDays;
    /**
     * Read from min_pickhour_from_booktime as an int, with no unit conversion.
     */
    private int minPickupTimeFromBooking;
    private String nextDayMaxPickupTime;
    private String nextDayMinPickupTime;
    /**
     * pickupHourInterval and pickupStartDay come from pickup_hr_intval and pkup_start_day as plain
     * ints, with no range check.
     */
    private int pickupHourInterval;
    private int pickupStartDay;
    private String sameDayMaxTime;
    private String sameDayMinTime;

    public LabData() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them: six strings, five ints, three
     * flag bytes, then maxNexDayBookingTime and minPickupTimeFromBooking. A new field must go at
     * the matching position on both sides, or every later read picks up the wrong value.
     */
    protected LabData(Parcel parcel) {
        super();
        this.labIconUrl = parcel.readString();
        this.certificates = parcel.readString();
        this.sameDayMinTime = parcel.readString();
        this.sameDayMaxTime = parcel.readString();
        this.nextDayMinPickupTime = parcel.readString();
        this.nextDayMaxPickupTime = parcel.readString();
        this.labPopularity = parcel.readInt();
        this.hardCopyCharges = parcel.readInt();
        this.maxSamplePickupDays = parcel.readInt();
        this.pickupHourInterval = parcel.readInt();
        this.pickupStartDay = parcel.readInt();
        // Each flag takes one byte; any nonzero byte reads as true, and writeToParcel writes only
        // 1 or 0.
        byte falseByte = (byte) 0;
        this.allowHardCopy = parcel.readByte() != falseByte;
        this.isSameDayPickup = parcel.readByte() != falseByte;
        this.isSunday = parcel.readByte() != falseByte;
        this.maxNexDayBookingTime = parcel.readString();
        this.minPickupTimeFromBooking = parcel.readInt();
    }

    public LabData(JSONObject jsonObject) {
        super();
        try {
            // pathlab_id feeds both setLabId here and setObjectId below, so both base values come
            // from one key.
            if (!jsonObject.isNull("pathlab_id")) {
                setLabId(jsonObject.optString("pathlab_id"));
            }
            // The lab name becomes the base object name.
            if (!jsonObject.isNull("name")) {
                setObjectName(jsonObject.optString("name"));
            }
            if (!jsonObject.isNull("pathlab_id")) {
                setObjectId(jsonObject.optString("pathlab_id"));
            }
            // Each guard is skipped when its key is missing or JSON null, which leaves null for
            // strings, 0 for ints and false for flags.
            if (!jsonObject.isNull("pathlogo")) {
                this.labIconUrl = jsonObject.optString("pathlogo");
            }
            if (!jsonObject.isNull("pathlab_certificates")) {
                this.certificates = jsonObject.optString("pathlab_certificates");
            }
            if (!jsonObject.isNull("sameday_mintime")) {
                this.sameDayMinTime = jsonObject.optString("sameday_mintime");
            }
            if (!jsonObject.isNull("sameday_maxtime")) {
                this.sameDayMaxTime = jsonObject.optString("sameday_maxtime");
            }
            if (!jsonObject.isNull("nxt_day_minpkup_time")) {
                this.nextDayMinPickupTime = jsonObject.optString("nxt_day_minpkup_time");
            }
            if (!jsonObject.isNull("nxt_day_maxpkup_time")) {
                this.nextDayMaxPickupTime = jsonObject.optString("nxt_day_maxpkup_time");
            }
            if (!jsonObject.isNull("pathlab_popularity")) {
                // optInt coerces numbers and numeric strings, so 4.7 or "4" gives 4. A value it
                // cannot convert gives 0 even though the key is present.
                this.labPopularity = jsonObject.optInt("pathlab_popularity");
            }
            if (!jsonObject.isNull("hardcopy_charges")) {
                this.hardCopyCharges = jsonObject.optInt("hardcopy_charges");
            }
            if (!jsonObject.isNull("maxsample_pkup_days")) {
                this.maxSamplePickupDays = jsonObject.optInt("maxsample_pkup_days");
            }
            if (!jsonObject.isNull("pickup_hr_intval")) {
                this.pickupHourInterval = jsonObject.optInt("pickup_hr_intval");
            }
            if (!jsonObject.isNull("pkup_start_day")) {
                this.pickupStartDay = jsonObject.optInt("pkup_start_day");
            }
            if (!jsonObject.isNull("allow_hardcopy")) {
                // optBoolean accepts a JSON boolean or the strings true/false in any case; a
                // number such as 1 gives false.
                this.allowHardCopy = jsonObject.optBoolean("allow_hardcopy");
            }
            if (!jsonObject.isNull("is_samedaypickup")) {
                this.isSameDayPickup = jsonObject.optBoolean("is_samedaypickup");
            }
            if (!jsonObject.isNull("is_sunday")) {
                this.isSunday = jsonObject.optBoolean("is_sunday");
            }
            if (!jsonObject.isNull("maxbookingtime_for_nextdaypickup")) {
                this.maxNexDayBookingTime = jsonObject.optString("maxbookingtime_for_nextdaypickup");
            }
            if (!jsonObject.isNull("min_pickhour_from_booktime")) {
                this.minPickupTimeFromBooking = jsonObject.optInt("min_pickhour_from_booktime");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * False unless allow_hardcopy was true in the JSON or the setter was called with true.
     */
    public final boolean getAllowHardCopy() {
        return this.allowHardCopy;
    }

    public final String getCertificates() {
        return this.certificates;
    }

    public final int getHardCopyCharges() {
        return this.hardCopyCharges;
    }

    public final String getLabIconUrl() {
        return this.labIconUrl;
    }

    public final int getLabPopularity() {
        return this.labPopularity;
    }

    public final String getMaxNexDayBookingTime() {
        return this.maxNexDayBookingTime;
    }

    public final int getMaxSamplePickupDays() {
        return this.maxSamplePickupDays;
    }

    public final int getMinPickupTimeFromBooking() {
        return this.minPickupTimeFromBooking;
    }

    public final String getNextDayMaxPickupTime() {
        return this.nextDayMaxPickupTime;
    }

    public final String getNextDayMinPickupTime() {
        return this.nextDayMinPickupTime;
    }

    public final int getPickupHourInterval() {
        return this.pickupHourInterval;
    }

    public final int getPickupStartDay() {
        return this.pickupStartDay;
    }

    public final String getSameDayMaxTime() {
        return this.sameDayMaxTime;
    }

    public final String getSameDayMinTime() {
        return this.sameDayMinTime;
    }

    public final boolean isSameDayPickup() {
        return this.isSameDayPickup;
    }

    public final boolean isSunday() {
        return this.isSunday;
    }

    public final void setAllowHardCopy(boolean allowHardCopy) {
        this.allowHardCopy = allowHardCopy;
    }

    public final void setCertificates(String certificates) {
        this.certificates = certificates;
    }

    public final void setHardCopyCharges(int hardCopyCharges) {
        this.hardCopyCharges = hardCopyCharges;
    }

    public final void setLabIconUrl(String labIconUrl) {
        this.labIconUrl = labIconUrl;
    }

    public final void setLabPopularity(int labPopularity) {
        this.labPopularity = labPopularity;
    }

    public final void setMaxNexDayBookingTime(String maxNexDayBookingTime) {
        this.maxNexDayBookingTime = maxNexDayBookingTime;
    }

    public final void setMaxSamplePickupDays(int maxSamplePickupDays) {
        this.maxSamplePickupDays = maxSamplePickupDays;
    }

    public final void setMinPickupTimeFromBooking(int minPickupTimeFromBooking) {
        this.minPickupTimeFromBooking = minPickupTimeFromBooking;
    }

    public final void setNextDayMaxPickupTime(String nextDayMaxPickupTime) {
        this.nextDayMaxPickupTime = nextDayMaxPickupTime;
    }

    public final void setNextDayMinPickupTime(String nextDayMinPickupTime) {
        this.nextDayMinPickupTime = nextDayMinPickupTime;
    }

    public final void setPickupHourInterval(int pickupHourInterval) {
        this.pickupHourInterval = pickupHourInterval;
    }

    public final void setPickupStartDay(int pickupStartDay) {
        this.pickupStartDay = pickupStartDay;
    }

    public final void setSameDayMaxTime(String sameDayMaxTime) {
        this.sameDayMaxTime = sameDayMaxTime;
    }

    public final void setSameDayMinTime(String sameDayMinTime) {
        this.sameDayMinTime = sameDayMinTime;
    }

    public final void setSameDayPickup(boolean isSameDayPickup) {
        this.isSameDayPickup = isSameDayPickup;
    }

    public final void setSunday(boolean isSunday) {
        this.isSunday = isSunday;
    }

    /**
     * Must mirror the Parcel constructor field for field; swapping two int writes, for example,
     * would make labPopularity and hardCopyCharges trade values on the reading side.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.labIconUrl);
        parcel.writeString(this.certificates);
        parcel.writeString(this.sameDayMinTime);
        parcel.writeString(this.sameDayMaxTime);
        parcel.writeString(this.nextDayMinPickupTime);
        parcel.writeString(this.nextDayMaxPickupTime);
        parcel.writeInt(this.labPopularity);
        parcel.writeInt(this.hardCopyCharges);
        parcel.writeInt(this.maxSamplePickupDays);
        parcel.writeInt(this.pickupHourInterval);
        parcel.writeInt(this.pickupStartDay);
        // Flags go out as 1 or 0, so the constructor's nonzero test restores them.
        parcel.writeByte((byte) (this.allowHardCopy ? 1 : 0));
        parcel.writeByte((byte) (this.isSameDayPickup ? 1 : 0));
        parcel.writeByte((byte) (this.isSunday ? 1 : 0));
        parcel.writeString(this.maxNexDayBookingTime);
        parcel.writeInt(this.minPickupTimeFromBooking);
    }

    public static final class CREATOR implements Parcelable.Creator<LabData> {
        private CREATOR() {
        }

        /**
         * Android calls this to rebuild a LabData through the protected Parcel constructor.
         */
        public LabData createFromParcel(Parcel parcel) {
            return new LabData(parcel);
        }

        public LabData[] newArray(int size) {
            return new LabData[size];
        }
    }
}
