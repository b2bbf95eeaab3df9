/*
 * Immutable SDK settings, filled through its Builder and read by Monetize.
 */
package com.evsanor.monetize;

public class MonetizeConfig {
    public final String appId;
    public final String appName;
    public final boolean useTextureView;
    public final boolean debug;

    /**
     * Copies the builder's fields, so later changes to the builder do not reach this config.
     */
    public MonetizeConfig(Builder builder) {
        this.appId = builder.appId;
        this.appName = builder.appName;
        this.useTextureView = builder.useTextureView;
        this.debug = builder.debug;
    }

    /**
     * Fields left unset stay null or false; each setter returns the builder so calls chain into
     * build.
     */
    public static class Builder {
        public String appId;
        public String appName;
        public boolean useTextureView;
        public boolean debug;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder useTextureView(boolean useTextureView) {
            this.useTextureView = useTextureView;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public MonetizeConfig build() {
            return new MonetizeConfig(this);
        }
    }
}
