package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in (stubs/): an app indexing object; app indexing is not served here, so it holds nothing. */
public final class Thing {

    public static final class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
