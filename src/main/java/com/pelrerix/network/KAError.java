/*
 * Carries an error code and message, where the codes are the string constants declared here. The
 * two-argument constructor rejects null values, while the no-argument constructor and the setters
 * accept them.
 */
package com.pelrerix.network;

import java.util.Objects;

public final class KAError {

    private String errorMsg;
    private String errorCode;

    public static final Companion Companion = new Companion();

    /**
     * Codes are strings, so they compare by text with equals, not as numbers.
     */
    public static final String ERROR_NONE = "2";
    public static final String ERROR_NO_NETWORK = "3";
    public static final String ERROR_CONNECTION_TIMEOUT = "4";
    public static final String ERROR_COMMON = "5";
    public static final String ERROR_SD_CARD = "6";


    /**
     * Leaves both fields null until the setters are called; Response starts with an error made
     * this way.
     */
    public KAError() {
    }

    public KAError(String errCode, String errMsg) {
        Objects.requireNonNull(errCode, "errCode");
        Objects.requireNonNull(errMsg, "errMsg");
        errorCode = errCode;
        errorMsg = errMsg;
    }

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMsg() {
        return this.errorMsg;
    }

    public final void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public final void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Holds no members.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
