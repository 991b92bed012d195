// Stand-in for the vendor SDK class com.transsion.core.log.ObjectLogUtils, written for this
// library. It writes through android.util.Log.
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {
    private final Builder builder;

    private ObjectLogUtils(Builder builder) {
        this.builder = builder;
    }

    /** The builder this logger was created from; changing it changes this logger. */
    public Builder getBuilder() {
        return builder;
    }

    public void i(Object msg) {
        if (builder.logSwitch) {
            Log.i(builder.globalTag, String.valueOf(msg));
        }
    }

    public void d(Object msg) {
        if (builder.logSwitch) {
            Log.d(builder.globalTag, String.valueOf(msg));
        }
    }

    public void e(Object msg) {
        if (builder.logSwitch) {
            Log.e(builder.globalTag, String.valueOf(msg));
        }
    }

    public static class Builder {
        private String globalTag;
        private boolean logHeadSwitch;
        private boolean borderSwitch;
        private boolean logSwitch = true;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            this.logHeadSwitch = logHeadSwitch;
            return this;
        }

        public Builder setBorderSwitch(boolean borderSwitch) {
            this.borderSwitch = borderSwitch;
            return this;
        }

        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
