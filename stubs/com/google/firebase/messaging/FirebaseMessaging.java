// Stand-in for Firebase Cloud Messaging's client (the Firebase SDK and its servers can't be had
// here): each Firebase app gets one registration token, made on first request and kept for it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseMessaging {
    private final FirebaseApp app;
    private String token;

    public FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    public synchronized Task<String> getToken() {
        if (app.getOptions().gcmSenderId == null) {
            return Task.failed(new IllegalStateException("No sender id for " + app.getName()));
        }
        if (token == null) {
            // The token is made locally from the sender id and a random UUID; Firebase fetches it
            // from its servers.
            token = app.getOptions().gcmSenderId + ":" + UUID.randomUUID();
        }
        return Task.succeeded(token);
    }
}
