// Stand-in for the payment SDK's AbstractSecurityModule; no member is called.
package io.mpos.shared.accessories.modules;

public abstract class AbstractSecurityModule {
}
