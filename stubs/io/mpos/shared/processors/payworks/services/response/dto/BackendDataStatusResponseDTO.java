// Stand-in for the payment SDK's BackendDataStatusResponseDTO (response type only).
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendDataStatusResponseDTO {
}
