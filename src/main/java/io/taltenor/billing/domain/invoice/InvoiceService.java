/*
 * Reads invoices and download links through ChargebeeInvoiceService and converts the Chargebee
 * models into this package's Invoice and InvoiceDownload. Nothing is stored here; every method
 * calls that service.
 */
package io.taltenor.billing.domain.invoice;

import com.chargebee.models.enums.DispositionType;

import io.taltenor.billing.chargebee.ChargebeeInvoiceService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 *   Invoices of the subscriptions, as Chargebee holds them.
 */
@Service
@RequiredArgsConstructor
public class InvoiceService {

    private final ChargebeeInvoiceService chargebeeInvoiceService;

    public List<Invoice> find(String subscriptionId, Integer limit) {
        return chargebeeInvoiceService.listInvoices(subscriptionId, limit).stream()
                .map(InvoiceService::toInvoice)
                .collect(Collectors.toList());
    }

    /**
     * Returns null, not an empty Optional, when the invoice is absent, so callers must check for
     * null.
     */
    public Invoice get(String subscriptionId, String invoiceId) {
        return chargebeeInvoiceService.getInvoice(subscriptionId, invoiceId)
                .map(InvoiceService::toInvoice)
                .orElse(null);
    }

    /**
     * Unlike get, a missing download throws IllegalStateException with the invoice id. A missing
     * expiry stays null.
     */
    public InvoiceDownload downloadInvoice(String invoiceId, DispositionType dispositionType) {
        return chargebeeInvoiceService.downloadInvoice(invoiceId, dispositionType)
                .map(download -> InvoiceDownload.builder()
                        .downloadUrl(download.downloadUrl())
                        .validTill(download.validTill() != null ? download.validTill().toInstant() : null)
                        .mimeType(download.mimeType())
                        .build())
                .orElseThrow(() -> new IllegalStateException(String.format("Invoice id : %s could not be downloaded", invoiceId)));
    }

    /**
     * Converts the due date to an Instant and the status enum to its constant name, each guarded
     * against null. billingAccountId is not set, so it is left out of the JSON.
     */
    private static Invoice toInvoice(com.chargebee.models.Invoice invoice) {
        return Invoice.builder()
                .id(invoice.id())
                .subscriptionId(invoice.subscriptionId())
                .amountDue(invoice.amountDue())
                .currencyCode(invoice.currencyCode())
                .dueDate(invoice.dueDate() != null ? invoice.dueDate().toInstant() : null)
                .status(invoice.status() != null ? invoice.status().name() : null)
                .build();
    }
}
