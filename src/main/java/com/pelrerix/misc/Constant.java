/*
 * Collects the app's shared values in one place: string codes under notification names, analytics
 * event names, action keys, log tags, payment and source markers, length limits, and date and time
 * patterns. Most are compile-time constants. The non-final dashboard, beneficiary and user strings
 * are static fields that any code can read or overwrite. Their getters and setters are instance
 * methods reached through INSTANCE, and each setter rejects null before it assigns.
 */
package com.pelrerix.misc;

import java.util.Objects;

public final class Constant {
    /**
     * Only instance, because the constructor is private; the accessors below read and write static
     * fields, so a change made through it is seen by every reader in the process.
     */
    public static final Constant INSTANCE = new Constant();
    /**
     * These codes are Strings, not ints, so a value parsed from a payload must be compared with
     * equals against them.
     */
    public static final String SAMPLE_PHLEBO = "202";
    public static final String TRACK_PHLEBO = "201";
    public static final String REPORT_NOTI = "203";
    public static final String INVOICE_NOTI = "204";
    public static final String PAYMENT_CONFRIM_NOTI = "205";
    public static final String PACKAGE_PROMO = "206";
    public static final String PAYMENT_LINK_NOTI = "207";
    public static final String DUE_NOTI = "210";
    public static final String REFERAL_NOTI = "209";
    public static final String UPCOMING_NOTI = "211";

    /**
     * Casing differs between values ("CART", "City", "finalise_order"), so matching must be exact.
     * Several event values equal tag values ("City", "Payment", "History", "Report"), so a string
     * alone cannot tell an event from a tag.
     */
    public static final String EVENT_CART = "CART";
    public static final String EVENT_CITY = "City";
    public static final String EVENT_SIGN_IN = "SignIn";
    public static final String EVENT_SIGN_UP = "SignUp";
    public static final String EVENT_REPORT_VIEWED = "ReportView";
    public static final String EVENT_REPORT = "Report";
    public static final String EVENT_HISTORY = "History";
    public static final String EVENT_CONFIRM_BOOKING = "ConfirmBooking";
    public static final String EVENT_BOOKING_SUCCESS = "BookingSuccess";
    public static final String EVENT_PAYMENT = "Payment";
    public static final String EVENT_CURRENT_LOCATION = "CurrentLocation";
    public static final String EVENT_HELP = "Help";
    public static final String EVENT_SHARE_TIP = "ShareTip";
    public static final String EVENT_FINALIZE_ORDER = "finalise_order";

    public static final int RETRY_COUNT = 3;
    /**
     * Lower-case markers; comparing against "Online" or "COD" with equals fails.
     */
    public static final String ONLINE = "online";
    public static final String COD = "cod";

    public static final String SOURCE = "android";
    public static final String SOURCE_TYPE = "client";

    public static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    /**
     * These hold page names with the .php suffix, so any comparison against them needs the full
     * name including the suffix.
     */
    public static final String PAYMENT_SUCCESS_STRING = "success_direct.php";
    public static final String PAYMENT_FAILURE_STRING = "paymentfailed.php";

    public static final String ACTION_CITY_NAME = "CityName";
    public static final String ACTION_SIGN_IN_STATUS = "SignInStatus";
    public static final String ACTION_SIGN_UP_STATUS = "SignUpStatus";
    public static final String ACTION_PAYMENT_STATUS = "PaymentStatus";
    public static final String ACTION_PAYMENT_MODE = "PaymentMode";
    public static final String ACTION_HELP_FOR = "HelpFor";

    public static final String TAG_NETWORK = "Network";
    public static final String TAG_PAYMENT = "Payment";
    public static final String TAG_SIGNIN = "Signin";
    public static final String TAG_LOCATION = "Location";
    public static final String TAG_CITY = "City";
    public static final String TAG_SEARCH = "Search";
    public static final String TAG_BOOKING = "Booking";
    public static final String TAG_HISTORY = "History";
    public static final String TAG_REPORT = "Report";
    public static final String TAG_COMPARE = "LabCompare";
    public static final String TAG_UTIL = "Utility";
    public static final String TAG_ADDRESS = "Address";

    public static final int MIN_PASSWORD_LENGTH = 6;
    public static final int MAX_CHARACTERS_LENGTH = 50;
    public static final String BOOKING_INITIATE = "booking_initiated";
    public static final String LENDING_TYPE = "inapp";
    public static final String OPEN_TYPE = "app";
    public static final int IN_APP_INTERVAL = 12;
    /**
     * Read as date-format patterns, HH is 24-hour and hh is 12-hour. TIME_FORMAT_3 has no am/pm
     * marker, so 13:05 and 01:05 both format as "01:05".
     */
    public static final String TIME_FORMAT_1 = "HH:mm:ss";
    public static final String TIME_FORMAT_2 = "hh:mm a";
    public static final String TIME_FORMAT_3 = "hh:mm";
    public static final String DATE_FORMAT_2 = "MMM d, yyyy hh:mm a";
    public static final String DATE_FORMAT_3 = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_4 = "MMM d, yyyy";
    /**
     * The single H is 24-hour with no zero padding, so 9:05 in the morning formats as "Mar 4, 2020
     * 9:05" rather than "09:05".
     */
    public static final String DATE_FORMAT_5 = "MMM d, yyyy H:mm";
    public static final String DATE_FORMAT_7 = "yyyy-MM-dd";
    public static final String DATE_FORMAT_8 = "dd/MM/yyyy";
    public static final String DATE_FORMAT_9 = "dd MMM, yyyy";
    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    /**
     * These fields are not final, so they can change at run time. Direct assignment skips the null
     * check that the setters below apply, and a new value is seen everywhere at once.
     */
    public static String BENEFIACIRY_DATA = "benificiary_data";
    public static String DASHBPOARD_BOOK_AGAIN = "Upcoming";
    public static String DASHBPOARD_TEST_EDIT = "DashBoardTestEdit";
    public static String DASHBPOARD_CHANGE_USER = "ChangeProfile";
    public static String DASHBPOARD_SHOW_REPORT = "ShowReport";
    public static String DASHBPOARD_ADD_PKG = "PopularPkg";
    public static String DASHBPOARD_ADD_TEST = "PopularTest";
    public static String DASHBPOARD_PKG_DETAIL = "PopularPkgDetail";
    public static String DASHBPOARD_MOVE_TO_CART = "movetocart";

    public static String UPDATEBENEFICIARY = "updateBen";
    public static String REMOVEBEN = "removeBen";
    public static String UPDATEUSER = "updateUser";

    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
     * compareTo results for any code that relies on them.
     */
    public enum BookingStatus {
        INPROGRESS,
        CANCELED,
        SUBMITTED_TO_LAB,
        REPORT_RECEIVED,
        SAMPLE_COLLECTED,
        RESCHEDULED,
        PARTIAL_COLLECTION,
        COMPLETED,
        OTHER
    }

    private Constant() {

    }




    /**
     * The getters ignore the receiver and return the static field, so every call gives the current
     * global value.
     */
    public final String getBENEFIACIRY_DATA() {
        return BENEFIACIRY_DATA;
    }

    /**
     * requireNonNull throws a NullPointerException with the message "value" before the assignment,
     * so a failed call leaves the old value in place. The same rule holds for every setter below.
     */
    public final void setBENEFIACIRY_DATA(String value) {
        Objects.requireNonNull(value, "value");
        BENEFIACIRY_DATA = value;
    }

    public final String getDASHBPOARD_BOOK_AGAIN() {
        return DASHBPOARD_BOOK_AGAIN;
    }

    public final void setDASHBPOARD_BOOK_AGAIN(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_BOOK_AGAIN = value;
    }

    public final String getDASHBPOARD_TEST_EDIT() {
        return DASHBPOARD_TEST_EDIT;
    }

    public final void setDASHBPOARD_TEST_EDIT(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_TEST_EDIT = value;
    }

    public final String getDASHBPOARD_CHANGE_USER() {
        return DASHBPOARD_CHANGE_USER;
    }

    public final void setDASHBPOARD_CHANGE_USER(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_CHANGE_USER = value;
    }

    public final String getDASHBPOARD_SHOW_REPORT() {
        return DASHBPOARD_SHOW_REPORT;
    }

    public final void setDASHBPOARD_SHOW_REPORT(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_SHOW_REPORT = value;
    }

    public final String getDASHBPOARD_ADD_PKG() {
        return DASHBPOARD_ADD_PKG;
    }

    public final void setDASHBPOARD_ADD_PKG(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_ADD_PKG = value;
    }

    public final String getDASHBPOARD_ADD_TEST() {
        return DASHBPOARD_ADD_TEST;
    }

    public final void setDASHBPOARD_ADD_TEST(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_ADD_TEST = value;
    }

    public final String getDASHBPOARD_PKG_DETAIL() {
        return DASHBPOARD_PKG_DETAIL;
    }

    public final void setDASHBPOARD_PKG_DETAIL(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_PKG_DETAIL = value;
    }

    public final String getDASHBPOARD_MOVE_TO_CART() {
        return DASHBPOARD_MOVE_TO_CART;
    }

    public final void setDASHBPOARD_MOVE_TO_CART(String value) {
        Objects.requireNonNull(value, "value");
        DASHBPOARD_MOVE_TO_CART = value;
    }

    public final String getUPDATEBENEFICIARY() {
        return UPDATEBENEFICIARY;
    }

    public final void setUPDATEBENEFICIARY(String value) {
        Objects.requireNonNull(value, "value");
        UPDATEBENEFICIARY = value;
    }

    public final String getREMOVEBEN() {
        return REMOVEBEN;
    }

    public final void setREMOVEBEN(String value) {
        Objects.requireNonNull(value, "value");
        REMOVEBEN = value;
    }

    public final String getUPDATEUSER() {
        return UPDATEUSER;
    }

    public final void setUPDATEUSER(String value) {
        Objects.requireNonNull(value, "value");
        UPDATEUSER = value;
    }

}
