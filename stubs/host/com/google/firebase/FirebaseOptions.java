/* Stand-in for the Firebase SDK's FirebaseOptions: see FirebaseApp. */
package com.google.firebase;

public class FirebaseOptions {

    public static final class Builder {
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
