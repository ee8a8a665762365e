package io.taltenor.billing.domain.invoice;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;

import lombok.Builder;
import lombok.Value;

/**
 *   A time limited link to download the PDF of an invoice.
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoiceDownload {
    String downloadUrl;
    Instant validTill;
    String mimeType;
}
