// Stand-in for the payment SDK's AccessoryParameters: which terminal to use and how to reach it.
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class AccessoryParameters {
    private final AccessoryFamily accessoryFamily;
    private AccessoryConnectionType accessoryConnectionType = AccessoryConnectionType.UNKNOWN;
    private Locale locale;
    private String idleText;
    private boolean keepAlive;

    private AccessoryParameters(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    public AccessoryFamily getAccessoryFamily() {
        return accessoryFamily;
    }

    public AccessoryConnectionType getAccessoryConnectionType() {
        return accessoryConnectionType;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getIdleText() {
        return idleText;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public static class Builder {
        private final AccessoryParameters parameters;

        public Builder(AccessoryFamily accessoryFamily) {
            parameters = new AccessoryParameters(accessoryFamily);
        }

        public Builder bluetooth() {
            parameters.accessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
            return this;
        }

        public Builder locale(Locale locale) {
            parameters.locale = locale;
            return this;
        }

        public Builder idleText(String idleText, boolean keepAlive) {
            parameters.idleText = idleText;
            parameters.keepAlive = keepAlive;
            return this;
        }

        public AccessoryParameters build() {
            return parameters;
        }
    }
}
