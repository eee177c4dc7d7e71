/*
 * Holds one postal address, filled either from a JSON object or through setters, and turns its
 * parts into a single display line. The JSON constructor copies string keys as text and stores
 * null for any key that is absent or JSON null. The numeric ids and the serviceability flag fall
 * back to 0 and false instead. getFullAddress reads only the five text fields and builds its
 * result from whichever of them carry text.
 */
package com.pelrerix.model;

import java.io.Serializable;

import java.util.Objects;

import org.json.JSONObject;

public final class AddressDetails implements Serializable {
    private String address;
    private String addressId;
    private String city;
    private int cityId;
    /**
     * Not read by the JSON constructor; it stays false until setSelected changes it.
     */
    private boolean isSelected;
    private boolean isServicable;
    private String locality;
    private String pincode;
    private String state;
    private int stateId;

    public AddressDetails() {
    }

    /**
     * The null check throws NullPointerException at once, so no field is set when the object is
     * missing. Keys map as "id" to addressId and "pin" to pincode. optInt gives 0 for "state_id"
     * or "city_id" when the key is absent or not a number, and optBoolean gives false for a
     * missing "is_servicable".
     */
    public AddressDetails(JSONObject jsonObject) {
        Objects.requireNonNull(jsonObject, "jsonObject");
        this.addressId = jsonObject.isNull("id") ? null : jsonObject.optString("id");
        this.address = jsonObject.isNull("address") ? null : jsonObject.optString("address");
        this.pincode = jsonObject.isNull("pin") ? null : jsonObject.optString("pin");
        this.isServicable = jsonObject.optBoolean("is_servicable");
        this.locality = jsonObject.isNull("locality") ? null : jsonObject.optString("locality");
        this.state = jsonObject.isNull("state") ? null : jsonObject.optString("state");
        this.stateId = jsonObject.optInt("state_id");
        this.city = jsonObject.isNull("city") ? null : jsonObject.optString("city");
        this.cityId = jsonObject.optInt("city_id");
    }

    public final String getAddress() {
        return this.address;
    }

    public final String getAddressId() {
        return this.addressId;
    }

    public final String getCity() {
        return this.city;
    }

    public final int getCityId() {
        return this.cityId;
    }

    // Joins locality, address, "city - pincode" and state, skipping blank or "null" parts.
    public final String getFullAddress() {
        // A part counts as missing when it is null, only whitespace, or the literal text "null".
        // Locality seeds the result, and each later part is added behind ", " only when something
        // came before it.
        String finalAddress;
        String localityStr = this.locality;
        if (localityStr == null || localityStr.trim().isEmpty() || Objects.equals(this.locality, "null")) {
            finalAddress = "";
        } else {
            finalAddress = this.locality;
        }
        String address = this.address;
        if (!(address == null || address.trim().isEmpty()) && !Objects.equals(this.address, "null")) {
            if (!finalAddress.trim().isEmpty()) {
                finalAddress = finalAddress + ", " + this.address;
            } else {
                finalAddress = this.address;
            }
        }
        // City and pincode form one piece: both give "C - 111", city alone gives "C", pincode
        // alone gives "111", and neither gives "" so nothing is appended.
        String cityState = "";
        String city = this.city;
        String pincode = this.pincode;
        if (!(city == null || city.trim().isEmpty()) && !Objects.equals(this.city, "null")) {
            cityState = this.city;
            if (!(pincode == null || pincode.trim().isEmpty()) && !Objects.equals(this.pincode, "null")) {
                cityState = cityState + " - " + this.pincode;
            }
        } else if (!(pincode == null || pincode.trim().isEmpty()) && !Objects.equals(this.pincode, "null")) {
            cityState = this.pincode;
        }
        // Example: locality "L", address "12 Main St", city "C", pincode "111" and state "S" yield
        // "L, 12 Main St, C - 111, S"; with only pincode "111" and state "S" the result is "111,
        // S".
        if (cityState.length() > 0) {
            if (finalAddress.length() > 0) {
                finalAddress = finalAddress + ", " + cityState;
            } else {
                finalAddress = cityState;
            }
        }
        String state = this.state;
        if (!(state == null || state.trim().isEmpty()) && !Objects.equals(this.state, "null")) {
            if (finalAddress.length() > 0) {
                finalAddress = finalAddress + ", " + this.state;
            } else {
                finalAddress = this.state;
            }
        }
        // Returns an empty string, never null, when every part is missing.
        return finalAddress;
    }

    public final String getLocality() {
        return this.locality;
    }

    public final String getPincode() {
        return this.pincode;
    }

    public final String getState() {
        return this.state;
    }

    public final int getStateId() {
        return this.stateId;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    public final boolean isServicable() {
        return this.isServicable;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public final void setLocality(String locality) {
        this.locality = locality;
    }

    public final void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public final void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public final void setServicable(boolean isServicable) {
        this.isServicable = isServicable;
    }

    public final void setState(String state) {
        this.state = state;
    }

    public final void setStateId(int stateId) {
        this.stateId = stateId;
    }
}
