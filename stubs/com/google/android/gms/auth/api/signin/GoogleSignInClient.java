// Stand-in for the Google Sign-In client of the device's account service.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final SharedPreferences device;

    GoogleSignInClient(SharedPreferences device) {
        this.device = device;
    }

    /** Opens the device's account picker, which answers with the chosen account's email and ID token. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_PICK_ACCOUNT);
    }

    /** Forgets the remembered account. */
    public Task<Void> signOut() {
        device.edit().clear().apply();
        return Tasks.forResult(null);
    }
}
