// Stand-in for the payment SDK's BackendSendReceiptServicePayloadDTO: the body naming the receipt's
// recipient.
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendSendReceiptServicePayloadDTO {
    public final String recipient;

    public BackendSendReceiptServicePayloadDTO(String recipient) {
        this.recipient = recipient;
    }
}
