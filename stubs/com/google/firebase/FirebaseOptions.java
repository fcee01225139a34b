// Stand-in for Firebase's options (the Firebase SDK can't be used here): the settings an app is made from.
package com.google.firebase;

public final class FirebaseOptions {
    public final String projectId;
    public final String applicationId;
    public final String apiKey;
    public final String gcmSenderId;

    FirebaseOptions(Builder b) {
        projectId = b.projectId;
        applicationId = b.applicationId;
        apiKey = b.apiKey;
        gcmSenderId = b.gcmSenderId;
    }

    public static final class Builder {
        String projectId;
        String applicationId;
        String apiKey;
        String gcmSenderId;

        public Builder setProjectId(String v) { projectId = v; return this; }

        public Builder setApplicationId(String v) { applicationId = v; return this; }

        public Builder setApiKey(String v) { apiKey = v; return this; }

        public Builder setGcmSenderId(String v) { gcmSenderId = v; return this; }

        /**
         * Builds without an application id, while Firebase's options fail when it is missing.
         */
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
