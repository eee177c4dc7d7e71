// Plain stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient of
// play-services-auth-api-phone: the SMS Retriever is Google Play services, absent on this host.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient(Context context) {
    }

    /** Starts listening for one SMS; succeeds at once. The SMS comes as the SMS_RETRIEVED_ACTION broadcast. */
    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
