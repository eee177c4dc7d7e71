/*
 * Holds the outcome of a network request: the HTTP status code, the body text and a KAError. The
 * error starts as an empty KAError and setError rejects null, so getError never returns null.
 * responseCode defaults to 0 until it is set.
 */
package com.pelrerix.network;

import java.util.Objects;

public final class Response {

    private int responseCode;
    /**
     * Public, so code can assign null here directly and bypass setResponseData's check;
     * getResponseData then throws.
     */
    public String responseData;
    private KAError error = new KAError();

    public Response() {
    }

    public final KAError getError() {
        return this.error;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final String getResponseData() {
        // Copied to a local so the null check and the return use the same value.
        String data = this.responseData;
        if (data == null) {
            // throws: the response data was never set
            throw new IllegalStateException("lateinit property responseData has not been initialized");
        }

        return data;
    }

    public final void setError(KAError error) {
        Objects.requireNonNull(error, "error");
        this.error = error;
    }

    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public final void setResponseData(String responseData) {
        Objects.requireNonNull(responseData, "responseData");
        this.responseData = responseData;
    }
}
