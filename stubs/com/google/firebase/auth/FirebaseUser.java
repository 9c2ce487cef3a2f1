// Stand-in for a Firebase user.
package com.google.firebase.auth;

public class FirebaseUser {
    final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
