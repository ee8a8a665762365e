/*
 * Holds one invoice's identifiers, amounts, dates and statuses as a mutable Lombok bean with a
 * copying builder; FindInvoice criteria are typed over it through Find<InvoiceDetails>.
 */
package io.taltenor.billing.domain.invoice;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true)
@Data
public class InvoiceDetails {

    private String id;
    private String transactionId;
    private String subscriptionId;
    private String billingAccountId;
    private Instant generatedDate;
    /**
     * Boxed, so a missing term stays null rather than reading as zero.
     */
    private Integer netTermDays;
    private String currencyCode;
    private BigDecimal amountPaid;
    private BigDecimal amountDue;
    private Instant dueDate;
    private Instant paidDate;
    private String dunningStatus;
    private String status;

    @Hidden
    @Data
    public static class BeanBuilder {
        Set<@NotNull UUID> generatedDate;
    }
}
