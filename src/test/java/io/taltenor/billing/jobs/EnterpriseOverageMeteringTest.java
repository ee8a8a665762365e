/*
 * Tests the enterprise overage metering job through both its operator endpoint and its daily
 * scheduled method, by reading the MeteredOverage rows written for each overage subscription.
 * Before each test a new enterprise subscription is created with one network billed under it, and
 * usage samples are placed inside yesterday's UTC day. The entitlement comes from
 * enterpriseSubscription, with 10 endpoints and 3 gateways. The tests expect the overage to be the
 * day's average registered quantity minus the entitlement and minus any exemptionQuantity.
 */
package io.taltenor.billing.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.config.SchedulingConfiguration;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Enterprise overage metering: yesterday's average component usage of the networks billed under an enterprise
 * subscription, above what the subscription entitles, is recorded as metered overages of its overage subscriptions.
 */
class EnterpriseOverageMeteringTest extends JobsTestBase {

    @Autowired
    SchedulingConfiguration scheduling;

    /** the UTC day before today, whose usage the daily metering looks at */
    final Instant yesterday = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.DAYS);
    /**
     * Both ids are set anew by the setup method before each test, so the tests share no
     * subscription or network.
     */
    String subscriptionId;
    String networkId;

    @BeforeEach
    void enterpriseSubscriptionWithANetwork() {
        subscriptionId = enterpriseSubscription(newAccount("Enterprise"));
        // The version v2 picks which core network endpoint the network is created on.
        networkId = billedNetwork(subscriptionId, "v2");
    }

    @Test
    void operatorEndpointRecordsUsageAboveEntitlementAsOverage() {
        String endpointOverage = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of());
        // Samples of 13 and 15 registered endpoints average 14; endpointQuantity 20 plays no part,
        // since the expected overage follows the registered count only.
        componentUsage(networkId, yesterday.plus(1, ChronoUnit.HOURS), "registeredEndpointQuantity", 13, "endpointQuantity", 20);
        componentUsage(networkId, yesterday.plus(2, ChronoUnit.HOURS), "registeredEndpointQuantity", 15, "endpointQuantity", 20);

        // The run is given the plan, a time five hours into yesterday, after both samples, and
        // this subscription's contract id.
        var response = call(HttpMethod.POST, "/enterprise-overage-metering?planId=" + ENTERPRISE + "&minTimeOfDayEpochMs="
                + yesterday.plus(5, ChronoUnit.HOURS).toEpochMilli() + "&contractId=" + contractOfSubscription(subscriptionId).get("id"), null);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // registered endpoints on average 14, 10 entitled: 4 over, posted at the end of the day
        assertThat(overages(endpointOverage)).containsExactly(Map.of("meteredItemPriceId", ENDPOINT_OVERAGE_PRICE,
                "meteredQuantity", 4.0, "postingDate", yesterday.plus(1, ChronoUnit.DAYS).minusSeconds(1).toString()));
    }

    @Test
    void dailyScheduleMetersYesterdaysUsage() {
        String gatewayOverage = newOverageSubscription(subscriptionId, "gateway", 2.5, Map.of());
        // A single sample of 5 registered routers against 3 entitled gateways gives the overage of
        // 2 checked below; routerQuantity 6 plays no part.
        componentUsage(networkId, yesterday.plus(3, ChronoUnit.HOURS), "registeredRouterQuantity", 5, "routerQuantity", 6);

        // The daily lock is released so that the direct call of the scheduled method runs rather
        // than being skipped.
        releaseLock("EnterpriseSubscriptionOverageMeteringDaily");
        scheduling.postEnterpriseSubscriptionOverages();

        assertThat(overages(gatewayOverage)).extracting(row -> row.get("meteredQuantity")).containsExactly(2.0);
    }

    @Test
    void usageWithinEntitlementOrExemptionRecordsNoOverage() {
        String gatewayOverage = newOverageSubscription(subscriptionId, "gateway", 2.5, Map.of());
        // An exemptionQuantity of 2 raises the endpoint threshold from 10 to 12.
        String endpointOverage = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of("exemptionQuantity", 2));
        componentUsage(networkId, yesterday.plus(1, ChronoUnit.HOURS), "registeredRouterQuantity", 3, "registeredEndpointQuantity", 12);

        call(HttpMethod.POST, "/enterprise-overage-metering?planId=" + ENTERPRISE + "&minTimeOfDayEpochMs=" + yesterday.toEpochMilli()
                + "&contractId=" + contractOfSubscription(subscriptionId).get("id"), null);

        // 3 gateways of 3 entitled; 12 endpoints of 10 entitled, 2 more exempted
        assertThat(overages(gatewayOverage)).isEmpty();
        assertThat(overages(endpointOverage)).isEmpty();
    }

    private List<Map<String, Object>> overages(String overageSubscriptionId) {
        // The posting date is formatted as UTC with a trailing Z, so it compares as a string with
        // Instant.toString, for instance the last second of yesterday ending in 23:59:59Z.
        return jdbc.queryForList("SELECT meteredItemPriceId, meteredQuantity, DATE_FORMAT(postingDate, '%Y-%m-%dT%H:%i:%sZ') AS postingDate FROM MeteredOverage"
                + " WHERE overageSubscriptionId = UNHEX(REPLACE(?, '-', ''))", overageSubscriptionId);
    }
}
