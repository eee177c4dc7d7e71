/*
 * Serializable record of user profile fields: id, name, email, mobile number, date of birth,
 * gender and profile picture URL. Every field is a String that is set and read as is, so date of
 * birth and gender are not parsed or checked; each stays null until its setter runs.
 */
package com.pelrerix.model;

import java.io.Serializable;

public final class LoginData implements Serializable {

    private String dob;
    private String email;
    /**
     * Kept as a String here, unlike the int gender in FinalBookingData, so moving a value between
     * the two needs a conversion.
     */
    private String gender;
    private String mobileNumber;
    private String name;
    private String profileURL;
    private String userId;

    public final String getDob() {
        return this.dob;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getGender() {
        return this.gender;
    }

    public final String getMobileNumber() {
        return this.mobileNumber;
    }

    public final String getName() {
        return this.name;
    }

    public final String getProfileURL() {
        return this.profileURL;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setDob(String dob) {
        this.dob = dob;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }
}
