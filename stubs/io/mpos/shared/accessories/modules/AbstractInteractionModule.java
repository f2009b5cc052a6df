// Stand-in for the payment SDK's AbstractInteractionModule; no member is called.
package io.mpos.shared.accessories.modules;

public abstract class AbstractInteractionModule {
}
