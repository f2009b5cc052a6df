// Stand-in for the payment SDK's WhitelistAccessory: an accessory entry on the merchant's list.
package io.mpos.shared.provider;

public interface WhitelistAccessory {
}
