package com.google.android.gms.common.api;

import android.content.Context;

/**
 * Stand-in (stubs/): the client of Google Play services, which run only inside Google's own app.
 * It connects to nothing; the calls pass.
 */
public class GoogleApiClient {

    public void connect() { }

    public void disconnect() { }

    public static final class Builder {
        public Builder(Context context) { }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
