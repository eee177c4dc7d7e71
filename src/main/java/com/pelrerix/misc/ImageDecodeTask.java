/*
 * Runs a bitmap load supplied by a listener off the main thread and passes a non-null result back
 * to that same listener. The listener set by setListener produces the bitmap in doInBackground and
 * receives it in onPostExecute. It must therefore be set before execute. removeListener stops
 * delivery of a result that arrives later.
 */
package com.pelrerix.misc;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pelrerix.network.NetworkListener;

import java.io.IOException;

import java.util.Objects;

public final class ImageDecodeTask extends AsyncTask<Void, Void, Bitmap> {
    private NetworkListener.ImageDecodeListener mListener;

    public ImageDecodeTask() {
        if (this.mListener != null) {
            try {
                NetworkListener.ImageDecodeListener listener = this.mListener;
                Objects.requireNonNull(listener);
                listener.onBackground();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Objects.requireNonNull(params, "params");
        // A missing listener and an IOException both return null, and onPostExecute drops a null
        // result, so the listener gets no callback on failure.
        if (this.mListener != null) {
            try {
                NetworkListener.ImageDecodeListener listener = this.mListener;
                Objects.requireNonNull(listener);
                return listener.onBackground();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (this.mListener != null && result != null) {
            NetworkListener.ImageDecodeListener listener = this.mListener;
            Objects.requireNonNull(listener);
            listener.onPostExecute(result);
        }

    }

    /**
     * Null is rejected here, so clearing the listener goes through removeListener instead.
     */
    public final void setListener(NetworkListener.ImageDecodeListener mListener) {
        Objects.requireNonNull(mListener, "mListener");
        this.mListener = mListener;
    }

    public final void removeListener() {
        this.mListener = null;
    }
}
