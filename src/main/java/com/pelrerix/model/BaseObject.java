/*
 * Shared base for parcelable catalog items, holding an id, name, price, lab id, precondition text
 * and flags for package, cart and exclusive status. Subclasses read these fields first by calling
 * the protected Parcel constructor, and write them first by calling super.writeToParcel. They then
 * append their own fields, so both sides must keep the same sequence.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public abstract class  BaseObject implements Parcelable {
    private boolean isCartItem;
    private boolean isExclusive;
    private boolean isPackage;
    private String labId;
    private String objectId;
    private String objectName;
    private int packageParamCount;
    private String preCondition;
    private String preConditionId;
    private long price;
    /**
     * The "0" default holds only for objects built without a Parcel. The Parcel constructor
     * overwrites it with whatever string was written, which may be null.
     */
    private String useReferCoins = "0";

    public  BaseObject() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: package flag, cart flag, id, name, price,
     * precondition, precondition id, parameter count, exclusive flag, lab id, refer coins.
     * Reordering either side shifts every later read and corrupts the subclass fields that follow.
     */
    protected  BaseObject( Parcel parcel) {
        // Booleans travel as one byte each; any nonzero byte reads as true.
        this.isPackage = parcel.readByte() != (byte) 0;
        this.isCartItem = parcel.readByte() != (byte) 0;
        this.objectId = parcel.readString();
        this.objectName = parcel.readString();
        this.price = parcel.readLong();
        this.preCondition = parcel.readString();
        this.preConditionId = parcel.readString();
        this.packageParamCount = parcel.readInt();
        this.isExclusive = parcel.readByte() != (byte) 0;
        this.labId = parcel.readString();
        this.useReferCoins = parcel.readString();
    }

    public final String getLabId() {
        return this.labId;
    }

    public final String getObjectId() {
        return this.objectId;
    }

    public final String getObjectName() {
        return this.objectName;
    }

    public final int getPackageParamCount() {
        return this.packageParamCount;
    }

    public final String getPreCondition() {
        return this.preCondition;
    }

    public final String getPreConditionId() {
        return this.preConditionId;
    }

    public final long getPrice() {
        return this.price;
    }

    public final String getUseReferCoins() {
        return this.useReferCoins;
    }

    public final boolean isCartItem() {
        return this.isCartItem;
    }

    public final boolean isExclusive() {
        return this.isExclusive;
    }

    public final boolean isPackage() {
        return this.isPackage;
    }

    public final void setCartItem(boolean isCartItem) {
        this.isCartItem = isCartItem;
    }

    public final void setExclusive(boolean isExclusive) {
        this.isExclusive = isExclusive;
    }

    public final void setLabId(String labId) {
        this.labId = labId;
    }

    public final void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public final void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public final void setPackage(boolean isPackage) {
        this.isPackage = isPackage;
    }

    public final void setPackageParamCount(int packageParamCount) {
        this.packageParamCount = packageParamCount;
    }

    public final void setPreCondition(String preCondition) {
        this.preCondition = preCondition;
    }

    public final void setPreConditionId(String preConditionId) {
        this.preConditionId = preConditionId;
    }

    public final void setPrice(long price) {
        this.price = price;
    }

    public final void setUseReferCoins(String useReferCoins) {
        this.useReferCoins = useReferCoins;
    }

    /**
     * Subclasses call this before writing their own fields. The null check throws
     * NullPointerException for a missing destination before anything is written.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "dest");
        parcel.writeByte((byte) (this.isPackage ? 1 : 0));
        parcel.writeByte((byte) (this.isCartItem ? 1 : 0));
        parcel.writeString(this.objectId);
        parcel.writeString(this.objectName);
        parcel.writeLong(this.price);
        parcel.writeString(this.preCondition);
        parcel.writeString(this.preConditionId);
        parcel.writeInt(this.packageParamCount);
        parcel.writeByte((byte) (this.isExclusive ? 1 : 0));
        parcel.writeString(this.labId);
        parcel.writeString(this.useReferCoins);
    }
}
