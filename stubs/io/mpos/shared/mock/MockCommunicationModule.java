// Stand-in for the payment SDK's MockCommunicationModule: a link to no real terminal.
package io.mpos.shared.mock;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.communicationmodules.CommunicationModule;

public class MockCommunicationModule implements CommunicationModule {
    private final AccessoryParameters accessoryParameters;

    public MockCommunicationModule(AccessoryParameters accessoryParameters) {
        this.accessoryParameters = accessoryParameters;
    }
}
