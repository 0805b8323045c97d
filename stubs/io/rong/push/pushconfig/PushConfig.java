// Stand-in for RongCloud's push settings (io.rong.push.pushconfig.PushConfig): the vendor push
// channels are devices' services, so the builder only takes the calls.
package io.rong.push.pushconfig;

public class PushConfig {
    public static class Builder {
        /**
         * Arguments are ignored and build gives an empty config; RongCloud's builder keeps the
         * vendor keys.
         */
        public Builder enableMiPush(String appId, String appKey) { return this; }

        public Builder enableHWPush(boolean enable) { return this; }

        public Builder enableOppoPush(String appKey, String appSecret) { return this; }

        public Builder enableVivoPush(boolean enable) { return this; }

        public PushConfig build() { return new PushConfig(); }
    }
}
