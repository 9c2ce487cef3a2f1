// Stand-in for the location settings client; only its looper is used.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Looper getLooper() {
        return context.getMainLooper();
    }
}
