// Stand-in for the payment SDK's MockPaymentAccessory: a simulated terminal with a 40x2 display.
package io.mpos.shared.mock;

import io.mpos.shared.accessories.modules.AbstractDisplayModule;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;

public class MockPaymentAccessory extends AbstractPaymentAccessory {
    public MockPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule, new AbstractDisplayModule(40) {
        });
    }
}
