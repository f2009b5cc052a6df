package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

/** TEMPORARY stand-in. */
public class AccessoryParameters {
    public static class Builder {
        public Builder(AccessoryFamily family) {
        }

        public Builder bluetooth() {
            return this;
        }

        public AccessoryParameters build() {
            return new AccessoryParameters();
        }
    }
}
