/*
 * Puts a customer, a two-line subscription and three usage records, links the subscription to a
 * contract, then reads the usage for a November range and checks the per-item fields. usage()
 * builds one usage record that points to the subscription and one of its lines.
 */
package io.taltenor.billing.netsuite;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ServiceTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * GET /netsuite-subscriptions/{subscriptionId}/usage: the usage NetSuite holds for the subscription in a date range.
 */
class SubscriptionUsageTest extends ServiceTest {

    @Test
    void usageOfTheSubscriptionInTheDateRange() {
        long subscriptionId = freshNetSuiteId();
        long customerId = freshNetSuiteId();
        putNetSuiteRecord("customer", Map.of("id", String.valueOf(customerId), "companyName", "Acme " + customerId));
        putNetSuiteRecord("subscription", Map.of("id", String.valueOf(subscriptionId), "customer", netSuiteReference(customerId),
                "subscriptionLine", Map.of("items", List.of(
                        Map.of("lineNumber", 1, "item", netSuiteReference(91, "Taltenor Networks")),
                        Map.of("lineNumber", 2, "item", netSuiteReference(92, "Taltenor Data (GB)"))))));
        putNetSuiteRecord("usage", usage(subscriptionId, 1, "11/30/2026", 12));
        putNetSuiteRecord("usage", usage(subscriptionId, 2, "11/30/2026", 250.5));
        putNetSuiteRecord("usage", usage(subscriptionId, 1, "10/31/2026", 7));
        newContract(newAccount("Enterprise"), "SUITEBILLING", String.valueOf(subscriptionId), "ACTIVE_SUBSCRIPTION");

        Map usage = call(HttpMethod.GET, "/netsuite-subscriptions/" + subscriptionId + "/usage?startDate=2026-11-01&endDate=2026-11-30",
                null).getBody();

        assertThat(usage).containsEntry("subscriptionId", String.valueOf(subscriptionId))
                .containsEntry("customerName", "Acme " + customerId)
                .containsEntry("network", 12.0)
                .containsEntry("data", 250.5)
                .containsEntry("router", 0.0)
                .containsEntry("usageDate", "2026-11-30");
    }

    /**
     * Usage dates are written as MM/dd/yyyy strings, the form the records above use.
     */
    private static Map<String, Object> usage(long subscriptionId, int line, String date, double quantity) {
        return Map.of("usageSubscription", netSuiteReference(subscriptionId), "usageSubscriptionLine", netSuiteReference(line), "usageDate", date,
                "usageQuantity", quantity);
    }
}
