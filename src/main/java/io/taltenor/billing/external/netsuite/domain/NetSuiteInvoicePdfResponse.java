/*
 * Carries an invoice PDF as Base64 text; toBuilder copies it with chosen fields changed.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder(toBuilder = true)
public class NetSuiteInvoicePdfResponse {
    private String invoiceId;
    private String invoiceDate;
    private String fileName;
    private String fileBase64;
}
