// Stand-in for the payment SDK's BackendTransactionListResponseDTO (response type only).
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendTransactionListResponseDTO {
}
