package io.taltenor.billing.domain.invoice;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 *   A time limited link to download the PDF of an invoice (not final: the invoice links are built on a proxy of it).
 */
@Getter
@Builder
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoiceDownload {
    private final String downloadUrl;
    private final Instant validTill;
    private final String mimeType;
}
