// Stand-in for the payment SDK's ResponseCallback: told how a backend request ended.
package io.mpos.internal.processors.services.backend;

import io.mpos.errors.MposError;

public interface ResponseCallback {
    void onFailure(MposError error);
}
