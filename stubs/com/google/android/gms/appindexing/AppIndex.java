package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in (stubs/): app indexing is not served here; its calls pass and do nothing. */
public final class AppIndex {
    public static final Object API = new Object();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    public static final class AppIndexApi {
        public void start(GoogleApiClient client, Action action) { }

        public void end(GoogleApiClient client, Action action) { }
    }
}
