// Stand-in for the payment SDK's AbstractSystemModule; no member is called.
package io.mpos.shared.accessories.modules;

public abstract class AbstractSystemModule {
}
