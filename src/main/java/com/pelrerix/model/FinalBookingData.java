/*
 * Mutable collector for one booking's details: who it is for (name, age, gender, contact details,
 * self flag, beneficiaries), the address, slot time, payment mode, coupon code, hard-copy choice
 * and final price. It has no parsing or serialization of its own; values go in through setters and
 * come out unchanged through getters.
 */
package com.pelrerix.model;

import java.util.ArrayList;
import java.util.List;

public final class FinalBookingData {

    private AddressDetails addressDetails;
    private String age;
    /**
     * Starts as an empty list, so getBeneficiaries returns a non-null list until setBeneficiaries
     * is passed null. The getter hands out this same list, so adding to it changes the booking.
     */
    private List<BeneficiaryObject> beneficiaries = new ArrayList<>();
    private String bookingTime;
    /**
     * Starts as an empty string rather than null, so reading it before any coupon is set yields a
     * non-null value.
     */
    private String couponCode = "";
    private String email;
    /**
     * Held as a long; nothing here rounds it, checks its sign or recomputes it from other fields.
     */
    private long finalPrice;
    private int gender;
    private boolean isSelf;
    private String mobileNumber;
    private String name;
    private boolean needHardCopy;
    private String paymentMode;

    public final AddressDetails getAddressDetails() {
        return this.addressDetails;
    }

    public final String getAge() {
        return this.age;
    }

    public final List<BeneficiaryObject> getBeneficiaries() {
        return this.beneficiaries;
    }

    public final String getBookingTime() {
        return this.bookingTime;
    }

    public final String getCouponCode() {
        return this.couponCode;
    }

    public final String getEmail() {
        return this.email;
    }

    public final long getFinalPrice() {
        return this.finalPrice;
    }

    public final int getGender() {
        return this.gender;
    }

    public final String getMobileNumber() {
        return this.mobileNumber;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean getNeedHardCopy() {
        return this.needHardCopy;
    }

    public final String getPaymentMode() {
        return this.paymentMode;
    }

    public final boolean isSelf() {
        return this.isSelf;
    }

    public final void setAddressDetails(AddressDetails addressDetails) {
        this.addressDetails = addressDetails;
    }

    public final void setAge(String age) {
        this.age = age;
    }

    /**
     * Stores the given list itself, not a copy, so later changes made through the caller's
     * reference show up here.
     */
    public final void setBeneficiaries(List<BeneficiaryObject> beneficiaries) {
        this.beneficiaries = beneficiaries;
    }

    public final void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public final void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setFinalPrice(long finalPrice) {
        this.finalPrice = finalPrice;
    }

    public final void setGender(int gender) {
        this.gender = gender;
    }

    public final void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setNeedHardCopy(boolean needHardCopy) {
        this.needHardCopy = needHardCopy;
    }

    public final void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public final void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }
}
