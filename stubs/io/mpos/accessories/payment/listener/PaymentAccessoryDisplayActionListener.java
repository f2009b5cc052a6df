// Stand-in for the payment SDK's PaymentAccessoryDisplayActionListener.
package io.mpos.accessories.payment.listener;

public interface PaymentAccessoryDisplayActionListener {
}
