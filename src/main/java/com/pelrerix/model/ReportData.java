/*
 * Serializable holder for a list of ReportDetails and a separate unread counter. The counter is
 * stored as given and is not derived from the read status of the reports in the list.
 */
package com.pelrerix.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class ReportData implements Serializable {

    private ArrayList<ReportDetails> reportArray = new ArrayList<>();

    private int unreadCount;

    public final ArrayList<ReportDetails> getReportArray() {
        return this.reportArray;
    }

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    public final void setReportArray(ArrayList<ReportDetails> reportArray) {

        this.reportArray = reportArray;
    }

    public final void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
