/*
 * Extends Accessory with what a card payment terminal exposes: getters for separate modules
 * covering security, card processing, display, interaction, system, status and logging, paired
 * getters and setters for a whitelist accessory and a workflow interaction, display calls that
 * answer through listeners, and a query for its supported features. The feature query returns an
 * EnumSet of PaymentAccessoryFeatures, so callers can check any combination of capabilities before
 * starting an operation.
 */
package io.mpos.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;

import java.util.EnumSet;

public interface PaymentAccessory extends Accessory {

    /**
     * Get the current state.
     *
     * @return the state
     */
    @Deprecated
    AccessoryState getState();

    /**
     * Set the type of mPOS that you use.
     *
     * @param type the mPOS type
     */
    void setType(AccessoryType type);

    void showIdleScreenTimerAfterCardRemoval(boolean shouldShowIdleScreenTimerAfterCardRemoval);

    @Deprecated
    void displayIdleScreen(PaymentAccessoryDisplayActionListener listener);

    /**
     * The result comes back through the listener, which is typed on the accessory and the string
     * array of lines, rather than as a return value.
     */
    void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] text);

    AbstractSecurityModule getSecurityModule();

    AbstractCardProcessingModule getCardProcessingModule();

    AbstractDisplayModule getDisplayModule();

    AbstractInteractionModule getInteractionModule();

    AbstractSystemModule getSystemModule();

    AbstractStatusModule getStatusModule();

    AbstractLogModule getLogModule();

    WhitelistAccessory getWhitelistAccessory();

    void setWhitelistAccessory(WhitelistAccessory whitelistAccessory);

    boolean isTypeProvidedByAccessory();

    boolean isCardPresent();

    void resetModules();

    WorkflowInteraction getWorkflowInteraction();

    void setWorkflowInteraction(WorkflowInteraction workflowInteraction);

    /**
     * Being an EnumSet, the result can be tested with contains or containsAll. NONE is one of the
     * constants that may appear in it.
     */
    EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures();
}
