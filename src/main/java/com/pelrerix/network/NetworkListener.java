/*
 * Callback interfaces for the network layer: NetworkListener reports when a request starts, gets a
 * response or fails. Its nested interfaces deliver results tagged with a RequestType, decode a
 * bitmap, and signal a profile update.
 */
package com.pelrerix.network;

import android.graphics.Bitmap;

import com.google.gson.JsonElement;

import java.io.IOException;

public interface NetworkListener {

    void onNetworkRequest(Request request);

    void onNetworkResponse(Request request, Response response);

    void onFailed(Request request, KAError error);

    public static interface Responsebridge {
        /**
         * The requestType argument lets one bridge tell apart which call produced the result.
         */
        public void onSuccess(JsonElement response, Request.RequestType requestType);

        public void onFail(String errorMsg, Request.RequestType requestType, KAError error);
    }

    public static interface ImageDecodeListener {
        public void onPostExecute(Bitmap bitmap);
        public Bitmap onBackground() throws IOException;
    }

    public interface ProfileUpadteCallBack{
        void onProfileUpdate();
    }
}
