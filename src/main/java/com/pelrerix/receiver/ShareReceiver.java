/*
 * Broadcast receiver whose onReceive is empty, so every broadcast it gets is ignored.
 */
package com.pelrerix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ShareReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {

    }
}
