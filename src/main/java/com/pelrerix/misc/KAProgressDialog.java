/*
 * Builds a dialog from R.layout.dialog that cannot be cancelled and has a transparent window
 * background. The static progressDialog hands the work to the Companion instance.
 */
package com.pelrerix.misc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.pelrerix.R;

import java.util.Objects;

public final class KAProgressDialog {
    public static final KAProgressDialog.Companion Companion = new KAProgressDialog.Companion();

    public KAProgressDialog() {
    }

    public static Dialog progressDialog(Context context) {
        return Companion.progressDialog(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public final Dialog progressDialog(Context context) {
            Objects.requireNonNull(context, "context");
            Dialog dialog = new Dialog(context);
            dialog.setContentView(View.inflate(context, R.layout.dialog, null));
            // Back presses and outside touches do not dismiss it, so the caller must call dismiss
            // itself.
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            // Turns a null window into a NullPointerException here, before the background is set.
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return dialog;
        }
    }
}
