/*
 * Invoice view returned by InvoiceService. It carries hypermedia links through
 * RepresentationModel, and null fields are left out of its JSON. toBuilder allows a copy with some
 * fields changed, for example before adding links.
 */
package io.taltenor.billing.domain.invoice;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.hateoas.RepresentationModel;

/**
 *   An invoice of a subscription; amounts are in cents.
 */
@Getter
@Builder(toBuilder = true)
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Invoice extends RepresentationModel<Invoice> {
    private final String id;
    private final String subscriptionId;
    private final String billingAccountId;
    private final Integer amountDue;
    private final String currencyCode;
    private final Instant dueDate;
    private final String status;
}
