// Stand-in for the payment SDK's AbstractPaymentAccessory: the state shared by payment terminals.
// Modules the project code never calls are left null.
package io.mpos.shared.accessories.payment;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.AbstractLogModule;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AbstractStatusModule;
import io.mpos.shared.accessories.modules.AbstractSystemModule;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.workflows.WorkflowInteraction;

import java.util.EnumSet;
import java.util.Locale;

public abstract class AbstractPaymentAccessory implements PaymentAccessory {
    private final CommunicationModule communicationModule;
    private final AbstractDisplayModule displayModule;
    private Locale locale;
    private String idleScreenText;
    private boolean keepAlive;
    private WhitelistAccessory whitelistAccessory;
    private WorkflowInteraction workflowInteraction;

    protected AbstractPaymentAccessory(CommunicationModule communicationModule, AbstractDisplayModule displayModule) {
        this.communicationModule = communicationModule;
        this.displayModule = displayModule;
    }

    public CommunicationModule getCommunicationModule() {
        return communicationModule;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public void setIdleScreenText(String idleScreenText) {
        this.idleScreenText = idleScreenText;
    }

    public void setIdleScreenText(String idleScreenText, boolean keepAlive) {
        this.idleScreenText = idleScreenText;
        this.keepAlive = keepAlive;
    }

    public String getIdleScreenText() {
        return idleScreenText;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public AccessoryState getState() {
        return null;
    }

    @Override
    public void setType(AccessoryType type) {
    }

    @Override
    public void showIdleScreenTimerAfterCardRemoval(boolean show) {
    }

    @Override
    public void displayIdleScreen(PaymentAccessoryDisplayActionListener listener) {
    }

    /**
     * Reports success at once, on the caller's thread, with the same lines it was given, and shows
     * nothing; the SDK's accessory sends the text to the terminal's display first.
     */
    @Override
    public void displayText(GenericOperationSuccessFailureListener<Accessory, String[]> listener, String[] text) {
        listener.onOperationSuccess(this, text);
    }

    @Override
    public AbstractDisplayModule getDisplayModule() {
        return displayModule;
    }

    @Override
    public AbstractSecurityModule getSecurityModule() {
        return null;
    }

    @Override
    public AbstractCardProcessingModule getCardProcessingModule() {
        return null;
    }

    @Override
    public AbstractInteractionModule getInteractionModule() {
        return null;
    }

    @Override
    public AbstractSystemModule getSystemModule() {
        return null;
    }

    @Override
    public AbstractStatusModule getStatusModule() {
        return null;
    }

    @Override
    public AbstractLogModule getLogModule() {
        return null;
    }

    @Override
    public WhitelistAccessory getWhitelistAccessory() {
        return whitelistAccessory;
    }

    @Override
    public void setWhitelistAccessory(WhitelistAccessory whitelistAccessory) {
        this.whitelistAccessory = whitelistAccessory;
    }

    @Override
    public boolean isTypeProvidedByAccessory() {
        return false;
    }

    @Override
    public boolean isCardPresent() {
        return false;
    }

    @Override
    public void resetModules() {
    }

    @Override
    public WorkflowInteraction getWorkflowInteraction() {
        return workflowInteraction;
    }

    @Override
    public void setWorkflowInteraction(WorkflowInteraction workflowInteraction) {
        this.workflowInteraction = workflowInteraction;
    }

    @Override
    public EnumSet<PaymentAccessoryFeatures> getPaymentAccessoryFeatures() {
        return EnumSet.noneOf(PaymentAccessoryFeatures.class);
    }
}
