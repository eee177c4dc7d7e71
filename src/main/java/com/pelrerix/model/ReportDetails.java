/*
 * Report record for a booking, holding lab, service, booking time and id, report file name,
 * creation date, patient and read status beside the BaseObject state. There is no JSON parsing
 * here, so callers fill it through the setters. Parcelling goes through the private Parcel
 * constructor and writeToParcel, which must handle the fields in one fixed order.
 */
package com.pelrerix.model;

import android.os.Parcel;
import android.os.Parcelable;


public final class ReportDetails extends BaseObject {

    /**
     * The field and the nested class share the name CREATOR, the name Android looks up. The nested
     * class has a private constructor, so this field is its only instance.
     */
    public static final CREATOR CREATOR = new CREATOR();

    private String labName;

    private String serviceId;

    private String bookingTime;

    private String bookingId;

    private String reportFileName;

    private String creationDate;

    private String patientName;

    /**
     * This is a String, and both isSmartAvail() and getSmartAvail() return this same field.
     */
    private String isSmartAvail;

    private String patientId;

    /**
     * Defaults to 0 on a new instance, and it travels as the only int in the parcel layout.
     */
    private int readStatus;

    public final String getBookingId() {

        return bookingId;
    }

    public final String getBookingTime() {

        return bookingTime;
    }

    public final String getCreationDate() {
        return creationDate;
    }

    public final String getLabName() {
        return labName;
    }

    public final String getPatientId() {
        return patientId;
    }

    public final String getPatientName() {
        return patientName;
    }

    public final int getReadStatus() {
        return readStatus;
    }

    public final String getReportFileName() {
        return reportFileName;
    }

    public final String getServiceId() {
        return serviceId;
    }

    public final String isSmartAvail() {
        return isSmartAvail;
    }

    public final void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public final void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public final void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public final void setLabName(String labName) {
        this.labName = labName;
    }

    public final void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public final void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public final void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public final void setReportFileName(String reportFileName) {
        this.reportFileName = reportFileName;
    }

    public final void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public final String getSmartAvail() {
        return isSmartAvail;
    }

    public final void setSmartAvail(String isSmartAvail) {
        this.isSmartAvail = isSmartAvail;
    }

    public static final class CREATOR implements Parcelable.Creator<ReportDetails> {

        private CREATOR() {
        }

        public ReportDetails createFromParcel(Parcel parcel) {
            return new ReportDetails(parcel);
        }

        public ReportDetails[] newArray(int size) {
            return new ReportDetails[size];
        }
    }

    /**
     * The constructor is private, so parcel data comes back only through CREATOR. After
     * BaseObject's part, the reads run labName, serviceId, labId, bookingTime, bookingId,
     * reportFileName, creationDate, readStatus, isSmartAvail, patientId, patientName, exactly as
     * writeToParcel writes them.
     */
    private ReportDetails(Parcel parcel) {

        super(parcel);
        labName = parcel.readString();
        serviceId = parcel.readString();
        // labId is kept through the BaseObject setter but travels in this class's section, between
        // serviceId and bookingTime.
        this.setLabId(parcel.readString());
        bookingTime = parcel.readString();
        bookingId = parcel.readString();
        reportFileName = parcel.readString();
        creationDate = parcel.readString();
        // Moving this int read relative to the string reads would misalign every later field.
        readStatus = parcel.readInt();
        isSmartAvail = parcel.readString();
        patientId = parcel.readString();
        patientName = parcel.readString();
    }

    /**
     * Any change to this write order must be made in the Parcel constructor as well.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(labName);
        dest.writeString(serviceId);
        dest.writeString(this.getLabId());
        dest.writeString(bookingTime);
        dest.writeString(bookingId);
        dest.writeString(reportFileName);
        dest.writeString(creationDate);
        dest.writeInt(readStatus);
        dest.writeString(isSmartAvail);
        dest.writeString(patientId);
        dest.writeString(patientName);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Leaves every String null and readStatus 0 until the setters fill them.
     */
    public ReportDetails() {
    }
}
