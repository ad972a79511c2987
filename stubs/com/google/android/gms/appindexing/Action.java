package com.google.android.gms.appindexing;

/** Stand-in (stubs/): an app indexing action; app indexing is not served here, so it holds nothing. */
public final class Action {
    public static final String TYPE_VIEW = "view";
    public static final String STATUS_TYPE_COMPLETED = "completed";

    public static final class Builder {
        public Builder(String type) { }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String status) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
