// Stand-in for FastBle (com.clj.fastble), which no registry serves: only what this project calls.
package com.clj.fastble.scan;

/**
 * Which device names a scan accepts: equal to one of the names, or containing one when fuzzy.
 * No names accept every device.
 */
public class BleScanRuleConfig {
    private String[] names = new String[0];
    private boolean fuzzy;

    public boolean accepts(String name) {
        if (names.length == 0) {
            return true;
        }
        for (String each : names) {
            if (name != null && (fuzzy ? name.contains(each) : name.equals(each))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.names = names;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
