// Stand-in for the payment SDK's GenericOperationSuccessFailureListener: told how an accessory
// operation ended.
package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

public interface GenericOperationSuccessFailureListener<A, T> {
    void onOperationSuccess(A accessory, T result);

    void onOperationFailure(A accessory, MposError error);
}
