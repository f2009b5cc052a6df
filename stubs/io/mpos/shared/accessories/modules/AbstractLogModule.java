// Stand-in for the payment SDK's AbstractLogModule; no member is called.
package io.mpos.shared.accessories.modules;

public abstract class AbstractLogModule {
}
