// Stand-in for the device's Google account service: an account picker activity answers the sign-in
// intent with EXTRA_EMAIL and EXTRA_ID_TOKEN, and the chosen account is remembered on the device.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";
    /** The status code of a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static Context device;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        device = activity.getApplicationContext();
        return new GoogleSignInClient(remembered(device));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        // This stub saves the account through the context kept by getClient, so getClient must run
        // first. The real GoogleSignIn needs no earlier call for this method.
        remembered(device).edit().putString(EXTRA_EMAIL, email).putString(EXTRA_ID_TOKEN, idToken).apply();
        return Tasks.forResult(new GoogleSignInAccount(email, idToken));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences account = remembered(context);
        String email = account.getString(EXTRA_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email, account.getString(EXTRA_ID_TOKEN, null));
    }

    private static SharedPreferences remembered(Context context) {
        return context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
