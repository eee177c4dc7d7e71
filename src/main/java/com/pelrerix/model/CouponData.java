/*
 * Coupon model built either from a JSON object or from a Parcel, on top of BaseObject, which
 * receives the coupon code as object name, the coupon id as object id and the discount as price.
 * The JSON constructor fills only fields whose keys are present and non-null, so a missing key
 * leaves strings null and ints 0. writeToParcel and the Parcel constructor handle the base part
 * first and then this class's eight fields in one shared order. CREATOR is the entry point Android
 * uses to rebuild instances.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public final class CouponData extends BaseObject {

    public static final CREATOR CREATOR = new CREATOR();
    private String couponMessage;
    private int couponStatus;
    private String desc;
    private int disocunt;
    private String eventType;
    private String expiryDate;
    private int isUsed;
    private int redeemStatus;

    public CouponData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: base fields first, then expiryDate, desc,
     * eventType, couponStatus, isUsed, couponMessage, redeemStatus and disocunt. A new field must
     * be added at the same position in both methods.
     */
    protected CouponData(Parcel parcel) {
        super(parcel);

        this.expiryDate = parcel.readString();
        this.desc = parcel.readString();
        this.eventType = parcel.readString();
        this.couponStatus = parcel.readInt();
        this.isUsed = parcel.readInt();
        this.couponMessage = parcel.readString();
        this.redeemStatus = parcel.readInt();
        this.disocunt = parcel.readInt();
    }

    public CouponData(JSONObject jsonObject) {
        super();

        // isNull is true both for an absent key and for a JSON null, so each guard keeps the
        // default in either case. A null jsonObject throws on the first call and is caught below,
        // which leaves an empty coupon.
        try {
            if (!jsonObject.isNull("code")) {
                setObjectName(jsonObject.optString("code"));
            }
            if (!jsonObject.isNull("coupon_id")) {
                setObjectId(jsonObject.optString("coupon_id"));
            }
            if (!jsonObject.isNull("date_end")) {
                this.expiryDate = jsonObject.optString("date_end");
            }
            if (!jsonObject.isNull("description")) {
                this.desc = jsonObject.optString("description");
            }
            if (!jsonObject.isNull("event_type")) {
                this.eventType = jsonObject.optString("event_type");
            }
            // The discount value is stored twice: as the base price here and in disocunt further
            // down. After parsing, both hold the same number.
            if (!jsonObject.isNull("discount")) {
                setPrice(jsonObject.optInt("discount"));
            }
            if (!jsonObject.isNull("coupon_status")) {
                this.couponStatus = jsonObject.optInt("coupon_status");
            }
            if (!jsonObject.isNull("is_used")) {
                this.isUsed = jsonObject.optInt("is_used");
            }
            if (!jsonObject.isNull("coupon_message")) {
                this.couponMessage = jsonObject.optString("coupon_message");
            }
            if (!jsonObject.isNull("redeem_status")) {
                this.redeemStatus = jsonObject.optInt("redeem_status");
            }
            if (!jsonObject.isNull("discount")) {
                this.disocunt = jsonObject.optInt("discount");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public final String getCouponMessage() {
        return this.couponMessage;
    }

    public final int getCouponStatus() {
        return this.couponStatus;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final int getDisocunt() {
        return this.disocunt;
    }

    public final String getEventType() {
        return this.eventType;
    }

    public final String getExpiryDate() {
        return this.expiryDate;
    }

    public final int getRedeemStatus() {
        return this.redeemStatus;
    }

    /**
     * Returns the raw int from is_used, not a boolean; it is 0 when the key was absent.
     */
    public final int isUsed() {
        return this.isUsed;
    }

    public final void setCouponMessage(String couponMessage) {
        this.couponMessage = couponMessage;
    }

    public final void setCouponStatus(int couponStatus) {
        this.couponStatus = couponStatus;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final void setDisocunt(int disocunt) {
        this.disocunt = disocunt;
    }

    public final void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public final void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public final void setRedeemStatus(int redeemStatus) {
        this.redeemStatus = redeemStatus;
    }

    public final void setUsed(int isUsed) {
        this.isUsed = isUsed;
    }

    /**
     * Keep this in step with the Parcel constructor; if the order changes, reads land in the wrong
     * fields.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(this.expiryDate);
        parcel.writeString(this.desc);
        parcel.writeString(this.eventType);
        parcel.writeInt(this.couponStatus);
        parcel.writeInt(this.isUsed);
        parcel.writeString(this.couponMessage);
        parcel.writeInt(this.redeemStatus);
        parcel.writeInt(this.disocunt);
    }

    public static final class CREATOR implements Parcelable.Creator<CouponData> {

        private CREATOR() {
        }

        public CouponData createFromParcel(Parcel parcel) {
            return new CouponData(parcel);
        }

        public CouponData[] newArray(int size) {
            return new CouponData[size];
        }
    }
}
