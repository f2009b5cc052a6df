// Stand-in for the payment SDK's EventDispatcher: where callbacks to the integrator run.
package io.mpos.platform;

public interface EventDispatcher {
    void fire(Runnable runnable);
}
