// Stand-in for Firebase Authentication: a Google credential with a non-empty ID token signs in as the
// user whose uid is derived from that token, so the same token always gives the same uid.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.uid;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential.idToken;
        if (idToken == null || idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential holds no ID token"));
        }
        currentUser = new FirebaseUser(
                UUID.nameUUIDFromBytes(idToken.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        currentUser = null;
    }
}
