// Stand-in for the payment SDK's AbstractCardProcessingModule; no member is called.
package io.mpos.shared.accessories.modules;

public abstract class AbstractCardProcessingModule {
}
