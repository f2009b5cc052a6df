// Stand-in for the payment SDK's CommunicationModule: the link to a terminal.
package io.mpos.shared.communicationmodules;

public interface CommunicationModule {
}
