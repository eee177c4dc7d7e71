/*
 * Serializable bundle of sign-up form values: name, gender, mobile number, email id, date of birth
 * and an optional referalCode. Every value is stored exactly as given, with no validation.
 */
package com.pelrerix.model;

import java.io.Serializable;

public final class SignupData implements Serializable {

    private String name;

    private String gender;

    private String mobNumber;

    private String emailId;

    /**
     * Kept as a String with no format check.
     */
    private String dob;

    private String referalCode;

    /**
     * Set on its own, apart from referalCode; neither setter touches the other, so the flag can be
     * true while the code is null.
     */
    private boolean hasReferalCode;

    public final String getDob() {
        return this.dob;
    }

    public final String getEmailId() {
        return this.emailId;
    }

    public final String getGender() {
        return this.gender;
    }

    public final boolean getHasReferalCode() {
        return this.hasReferalCode;
    }

    public final String getMobNumber() {
        return this.mobNumber;
    }

    public final String getName() {
        return this.name;
    }

    public final String getReferalCode() {
        return this.referalCode;
    }

    public final void setDob(String dob) {
        this.dob = dob;
    }

    public final void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setHasReferalCode(boolean hasReferalCode) {
        this.hasReferalCode = hasReferalCode;
    }

    public final void setMobNumber(String mobNumber) {
        this.mobNumber = mobNumber;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setReferalCode(String referalCode) {
        this.referalCode = referalCode;
    }
}
