// Stand-in for the payment SDK's AbstractStatusModule; no member is called.
package io.mpos.shared.accessories.modules;

public abstract class AbstractStatusModule {
}
