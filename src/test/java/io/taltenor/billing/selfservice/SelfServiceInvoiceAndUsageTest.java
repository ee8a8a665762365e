/*
 * Checks the invoice, download, metered-item and usage endpoints of a pay-as-you-go subscription
 * made by newSelfServiceSubscription(PAYG). Invoice ids are taken from Chargebee's own list
 * through firstInvoiceId, and a posted usage is read back from Chargebee to compare its quantity,
 * price and date.
 */
package io.taltenor.billing.selfservice;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SuppressWarnings({"rawtypes", "unchecked"})
class SelfServiceInvoiceAndUsageTest extends SelfServiceTestBase {

    @Test
    void listsTheSubscriptionsInvoicesWithLinks() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        ResponseEntity<List> invoices = call(HttpMethod.GET, "/self-service-subscriptions/" + subscriptionId + "/invoices", null, List.class);

        // The new PAYG subscription has exactly one invoice so far.
        assertThat(invoices.getBody()).hasSize(1);
        Map<String, Object> invoice = (Map<String, Object>) invoices.getBody().get(0);
        assertThat(invoice).containsEntry("subscriptionId", subscriptionId).containsEntry("currencyCode", "USD").containsKey("billingAccountId");
        // Links come in a fixed order: self, then the attachment PDF link, then the inline PDF
        // link.
        assertThat((List<Map>) invoice.get("links")).extracting(link -> link.get("rel")).containsExactly("self", "pdfAttachment", "pdfInline");
    }

    @Test
    void readsAnInvoiceOfTheSubscription() {
        String subscriptionId = newSelfServiceSubscription(PAYG);
        String invoiceId = firstInvoiceId(subscriptionId);

        ResponseEntity<Map> invoice = call(HttpMethod.GET, "/self-service-subscriptions/" + subscriptionId + "/invoices/" + invoiceId, null);

        assertThat(invoice.getBody()).containsEntry("id", invoiceId).containsEntry("status", "PAID").containsKey("billingAccountId")
                .containsKey("_links");
    }

    @Test
    void givesALinkThatDownloadsTheInvoicePdf() {
        String subscriptionId = newSelfServiceSubscription(PAYG);
        String invoiceId = firstInvoiceId(subscriptionId);

        ResponseEntity<Map> download = call(HttpMethod.GET, "/self-service-subscriptions/" + subscriptionId + "/invoice-downloads/"
                + invoiceId + "?downloadType=INLINE", null);

        assertThat(download.getBody()).containsEntry("mimeType", "application/pdf");
        String url = (String) download.getBody().get("downloadUrl");
        // The INLINE download type shows up in the URL as disposition=inline.
        assertThat(url).contains(invoiceId).contains("disposition=inline");
        // The returned URL is fetched directly, and its body must start with the PDF header
        // "%PDF".
        assertThat(standin.getForObject(url, String.class)).startsWith("%PDF");
    }

    @Test
    void listsTheMeteredItemsOfTheSubscription() {
        String subscriptionId = newSelfServiceSubscription(PAYG);

        ResponseEntity<List> items = call(HttpMethod.GET, "/self-service-subscriptions/" + subscriptionId + "/metered-items", null, List.class);

        // The PAYG plan has a single metered item, whose one price is METERED_PRICE.
        assertThat(items.getBody()).containsExactly(Map.of("id", "taltenor-platform-components", "name", "platformComponentsQuantity",
                "priceIds", List.of(METERED_PRICE)));
    }

    @Test
    void postsMeteredUsageToChargebee() {
        String subscriptionId = newSelfServiceSubscription(PAYG);
        // Milliseconds since the epoch, one minute before now.
        long usageDate = System.currentTimeMillis() - 60_000;

        ResponseEntity<Map> usage = call(HttpMethod.POST, "/self-service-subscriptions/" + subscriptionId + "/metered-usages",
                Map.of("meteredItemPriceId", METERED_PRICE, "quantityUsed", 7, "usageDate", usageDate, "usageNotes", "components"));

        assertThat(usage.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(usage.getBody()).containsEntry("subscriptionId", subscriptionId).containsEntry("quantityUsed", 7);
        Map<String, Object> stored = chargebee("/usages/" + usage.getBody().get("id"), "usage");
        assertThat(stored).containsEntry("subscription_id", subscriptionId).containsEntry("item_price_id", METERED_PRICE)
                .containsEntry("quantity", "7");
        // Chargebee keeps usage_date in whole seconds, so the millisecond value is divided by
        // 1000. Integer division drops the remainder, so 1000999 ms gives 1000 s.
        assertThat(((Number) stored.get("usage_date")).longValue()).isEqualTo(usageDate / 1000);
    }

    private String firstInvoiceId(String subscriptionId) {
        // The [is] suffix is Chargebee's list filter operator; the first invoice in the returned
        // list is used.
        return (String) chargebeeList("/invoices?subscription_id[is]=" + subscriptionId, "invoice").get(0).get("id");
    }
}
