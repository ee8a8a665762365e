package io.taltenor.billing.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.config.SchedulingConfiguration;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pay-As-You-Go daily usage metering: the average components of the last day on the networks billed under a
 * Pay-As-You-Go subscription are posted to Chargebee as usage of its metered item.
 */
class PayAsYouGoUsageMeteringTest extends JobsTestBase {

    @Autowired
    SchedulingConfiguration scheduling;

    @Test
    void dailySchedulePostsComponentUsageToChargebee() {
        String subscriptionId = newSelfServiceSubscription(PAYG);
        String networkId = billedNetwork(subscriptionId, "v3");
        // Two hours back keeps the sample inside the run's window, which ends at the top of the
        // current hour.
        Instant twoHoursAgo = Instant.now().minus(2, ChronoUnit.HOURS);
        componentUsage(networkId, twoHoursAgo, "registeredEndpointQuantity", 5, "registeredRouterQuantity", 2, "endpointQuantity", 9);

        // The usage date posted to Chargebee must equal the current time truncated to the hour, in
        // epoch seconds.
        Instant endOfRun = Instant.now().truncatedTo(ChronoUnit.HOURS);

        releaseLock("PayAsYouGoUsageMeteringDaily");
        scheduling.postSelfServiceSubscriptionNetworkComponentUsage();

        List<Map<String, Object>> usages = chargebeeList("/usages?subscription_id[is]=" + subscriptionId, "usage");
        // 5 registered endpoints + 2 registered routers + the network controller
        assertThat(usages).singleElement().satisfies(usage -> {
            // Chargebee returns the quantity as a string. endpointQuantity 9 is not counted.
            assertThat(usage).containsEntry("item_price_id", "taltenor-platform-components-USD-Monthly").containsEntry("quantity", "8");
            assertThat(((Number) usage.get("usage_date")).longValue()).isEqualTo(endOfRun.getEpochSecond());
        });
    }
}
