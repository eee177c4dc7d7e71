/*
 * Carries one alert's title, description, active flag and icon URL, read from JSON or passed
 * between Android components as a Parcel. writeToParcel and the Parcel constructor must keep the
 * same order: title, description, the active flag as one byte, then the URL.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import org.json.JSONObject;

public final class AlertData implements Parcelable {
    /**
     * Android looks up this static field by name to rebuild AlertData instances from a Parcel.
     */
    public static final CREATOR CREATOR = new CREATOR();
    private String desc;
    private boolean isActive;
    private String title;
    private String url;

    public static final class CREATOR implements Parcelable.Creator< AlertData> {
        private CREATOR() {
        }

        public  AlertData createFromParcel(Parcel parcel) {
            Objects.requireNonNull(parcel, "parcel");
            return new  AlertData(parcel);
        }

        public  AlertData[] newArray(int size) {
            return new  AlertData[size];
        }
    }

    public  AlertData() {
    }

    public  AlertData(Parcel parcel) {
        Objects.requireNonNull(parcel, "parcel");
        this.title = parcel.readString();
        this.desc = parcel.readString();
        // Any nonzero byte reads as true; writeToParcel writes 1 or 0.
        this.isActive = parcel.readByte() != 0;
        this.url = parcel.readString();
    }

    /**
     * A null object leaves every field at its default. Each key is copied only when present and
     * not JSON null, with "description" going to desc and "icon_url" to url. Any exception is
     * printed, and the fields set before it are kept.
     */
    public  AlertData(JSONObject jsonObject) {
        try {
            if (jsonObject != null && !jsonObject.isNull("title")) {
                this.title = jsonObject.optString("title");
            }
            if (jsonObject != null && !jsonObject.isNull("description")) {
                this.desc = jsonObject.optString("description");
            }
            if (jsonObject != null && !jsonObject.isNull("is_active")) {
                this.isActive = jsonObject.optBoolean("is_active", false);
            }
            if (jsonObject != null && !jsonObject.isNull("icon_url")) {
                this.url = jsonObject.optString("icon_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

    public final boolean isActive() {
        return this.isActive;
    }

    public final void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        Objects.requireNonNull(parcel, "parcel");
        parcel.writeString(this.title);
        parcel.writeString(this.desc);
        parcel.writeByte((byte) (this.isActive ? 1 : 0));
        parcel.writeString(this.url);
    }
}
