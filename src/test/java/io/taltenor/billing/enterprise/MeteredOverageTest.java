/*
 * Tests how enterprise metered overages are recorded, listed, submitted for invoicing and
 * migrated, and how their journal entries are recorded and listed. Each test makes a subscription
 * and one or more overage subscriptions with newOverageSubscription, given the subscription, an
 * item, a unit price and options. It then posts quantities on given days and checks the API
 * answer, the MeteredOverage or MeteredOverageJournal rows and, after a submission, the unbilled
 * charges Chargebee holds. One POST path does both invoicing and migration, chosen by the Mode
 * header. Submissions always cover the FROM..TO window.
 */
package io.taltenor.billing.enterprise;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * /enterprise-subscriptions/{subscriptionId}/metered-overages (record, list, submit with Mode=Invoicing, migrate with
 * Mode=Migration) and /metered-overage-journals (record, list).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class MeteredOverageTest extends EnterpriseTestBase {

    // Three days in a row, all inside the month that FROM and TO bound.
    static final Instant DAY_1 = Instant.parse("2026-11-02T10:00:00Z");
    static final Instant DAY_2 = Instant.parse("2026-11-03T10:00:00Z");
    static final Instant DAY_3 = Instant.parse("2026-11-04T10:00:00Z");
    static final long FROM = Instant.parse("2026-11-01T00:00:00Z").toEpochMilli();
    // TO is the last second of that month, so a submitted charge's date_to equals TO / 1000.
    static final long TO = Instant.parse("2026-11-30T23:59:59Z").toEpochMilli();

    @Test
    void recordKeepsTheOverageWithTheItemPriceOfItsOverageSubscription() {
        String subscriptionId = newSubscription();
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());

        ResponseEntity<Map> recorded = recordOverage(subscriptionId, overageSubscriptionId, 7, DAY_1);

        assertThat(recorded.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The price is the network overage price of the overage subscription, and the quantity 7
        // comes back as the double 7.0.
        assertThat(recorded.getBody()).containsEntry("overageSubscriptionId", overageSubscriptionId)
                .containsEntry("meteredItemPriceId", NETWORK_OVERAGE_PRICE).containsEntry("meteredQuantity", 7.0)
                .containsEntry("postingDate", DAY_1.toString());
        // The returned id is a UUID string, matched against the binary id column by removing the
        // dashes and applying UNHEX.
        assertThat(jdbc.queryForMap("SELECT meteredItemPriceId, meteredQuantity FROM MeteredOverage WHERE id = UNHEX(REPLACE(?, '-', ''))",
                recorded.getBody().get("id"))).containsEntry("meteredItemPriceId", NETWORK_OVERAGE_PRICE).containsEntry("meteredQuantity", 7.0);
    }

    @Test
    void recordRefusesAnOverageSubscriptionOfAnotherSubscription() {
        String subscriptionId = newSubscription();
        String otherOverageSubscriptionId = newOverageSubscription(newSubscription(), "network", 2.5, Map.of());

        // An overage subscription that belongs to another subscription answers 404 and writes no
        // row.
        assertThat(recordOverage(subscriptionId, otherOverageSubscriptionId, 7, DAY_1).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM MeteredOverage WHERE overageSubscriptionId = UNHEX(REPLACE(?, '-', ''))",
                Integer.class, otherOverageSubscriptionId)).isZero();
    }

    @Test
    void listsTheOveragesOfATimeRangeByPostingDateAndOfOneOverageSubscription() {
        String subscriptionId = newSubscription();
        String network = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());
        String endpoint = newOverageSubscription(subscriptionId, "endpoint", 1.0, Map.of());
        recordOverage(subscriptionId, network, 4, DAY_2);
        recordOverage(subscriptionId, endpoint, 8, DAY_1);
        recordOverage(subscriptionId, network, 5, DAY_3);
        // The window ends exactly at DAY_2, and the record posted at that instant is listed, so
        // the upper bound is inclusive; DAY_3 falls outside.
        String path = "/enterprise-subscriptions/" + subscriptionId + "/metered-overages?fromEpochMs=" + FROM
                + "&toEpochMs=" + DAY_2.toEpochMilli();

        List<Map> inRange = call(HttpMethod.GET, path, null, List.class).getBody();
        List<Map> ofNetwork = call(HttpMethod.GET, path + "&overageSubscriptionId=" + network, null, List.class).getBody();

        // The list is ordered by posting date, not by the order of recording: the endpoint record
        // from DAY_1 was posted second but comes first.
        assertThat(inRange).extracting(o -> o.get("postingDate"), o -> o.get("meteredQuantity"))
                .containsExactly(tuple(DAY_1.toString(), 8.0), tuple(DAY_2.toString(), 4.0));
        // The filter applies within the same window, so only network's DAY_2 record is left.
        assertThat(ofNetwork).extracting(o -> o.get("overageSubscriptionId"), o -> o.get("meteredQuantity")).containsExactly(tuple(network, 4.0));
    }

    @Test
    void submitInvoicingAddsTheVolumePricedOveragesAsUnbilledChargesOfTheSubscription() {
        String subscriptionId = newSubscription();
        // With minUsageDays 1, the highest single day counts; the volume pricing table comes from
        // OverageSubscriptionTest.
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "network", 2.5, Map.of("minUsageDays", 1,
                "volumePricing", OverageSubscriptionTest.VOLUME_PRICING));
        recordOverage(subscriptionId, overageSubscriptionId, 7, DAY_1);
        recordOverage(subscriptionId, overageSubscriptionId, 4, DAY_2);

        ResponseEntity<List> submitted = submit(subscriptionId);

        // the highest day (7) falls in the 0-10 range: billed in blocks of 5 at 20.0 a block, i.e. 10 units at 4.0
        assertThat(submitted.getStatusCode()).isEqualTo(HttpStatus.OK);
        List<Map<String, Object>> charges = unbilledCharges(subscriptionId);
        assertThat(charges).extracting(c -> c.get("entity_id"), c -> c.get("quantity"), c -> c.get("unit_amount_in_decimal"), c -> c.get("amount"),
                        c -> c.get("date_from"), c -> c.get("date_to"))
                .containsExactly(tuple(NETWORK_OVERAGE_PRICE, 10, "4.0", 4000, (int) (FROM / 1000), (int) (TO / 1000)));
        // The submission answer lists each charge it created, with referenceId equal to the id of
        // the Chargebee unbilled charge.
        assertThat((List<Map>) submitted.getBody()).extracting(r -> r.get("meteredItemPriceId"), r -> r.get("referenceId"),
                r -> r.get("meteredQuantity"), r -> r.get("amount")).containsExactly(tuple(NETWORK_OVERAGE_PRICE, charges.get(0).get("id"), 10, 4000));
    }

    @Test
    void submittedAmountsFollowTheRecordedQuantitiesAndTheUnitPrice() {
        String subscriptionId = newSubscription();
        // networks: the highest quantity reached on at least 2 days (5), at 2.5 a unit
        String network = newOverageSubscription(subscriptionId, "network", 2.5, Map.of("minUsageDays", 2));
        recordOverage(subscriptionId, network, 3, DAY_1);
        recordOverage(subscriptionId, network, 6, DAY_2);
        // Days at 5 or more are 6 and 5 (two days), while only one day reaches 6, so 5 is billed.
        recordOverage(subscriptionId, network, 5, DAY_3);
        // data: the sum (80) less the entitled quantity (60), at 0.5 a GB
        String dataGb = newOverageSubscription(subscriptionId, "dataGb", 0.5, Map.of("entitledQuantity", 60));
        recordOverage(subscriptionId, dataGb, 30, DAY_1);
        recordOverage(subscriptionId, dataGb, 50, DAY_2);

        assertThat(submit(subscriptionId).getStatusCode()).isEqualTo(HttpStatus.OK);

        // In hundredths: 5 × 2.5 = 12.5 gives 1250, and 20 × 0.5 = 10.0 gives 1000.
        assertThat(unbilledCharges(subscriptionId)).extracting(c -> c.get("entity_id"), c -> c.get("quantity"), c -> c.get("amount"))
                .containsExactlyInAnyOrder(tuple(NETWORK_OVERAGE_PRICE, 5, 1250), tuple(DATA_GB_OVERAGE_PRICE, 20, 1000));
    }

    @Test
    void migrateCopiesThisMonthsOveragesToTheNewOverageSubscriptionOfTheItem() {
        String subscriptionId = newSubscription();
        String overageSubscriptionsPath = "/enterprise-subscriptions/" + subscriptionId + "/overage-subscriptions/";
        String source = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());
        // Migration takes the current month's overages, so these records are put at 10 and 34
        // hours after the start of this UTC month, not on the fixed DAY constants.
        Instant monthStart = YearMonth.now(ZoneOffset.UTC).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC);
        recordOverage(subscriptionId, source, 7, monthStart.plus(Duration.ofHours(10)));
        recordOverage(subscriptionId, source, 4, monthStart.plus(Duration.ofHours(34)));
        // The source is cancelled before a second network overage subscription is made to receive
        // its overages.
        call(HttpMethod.PUT, overageSubscriptionsPath + source, Map.of("status", "CANCELLED"));
        String target = newOverageSubscription(subscriptionId, "network", 3.0, Map.of());

        // The same metered-overages path, with Mode Migration, copies the source's overages to the
        // target.
        ResponseEntity<List> migrated = callWithHeader(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overages",
                Map.of("sourceOverageSubscriptionId", source, "targetOverageSubscriptionId", target, "migrationStrategy", "UNBILLED_OVERAGES"),
                "Mode", "Migration", List.class);

        // Each copy carries the target's id and keeps its original quantity.
        assertThat((List<Map>) migrated.getBody()).extracting(o -> o.get("overageSubscriptionId"), o -> o.get("meteredQuantity"))
                .containsExactlyInAnyOrder(tuple(target, 7.0), tuple(target, 4.0));
        // The copies are stored under the target and keep their posting dates, so ordering by date
        // gives 7 and then 4.
        assertThat(jdbc.queryForList("SELECT meteredQuantity FROM MeteredOverage WHERE overageSubscriptionId = UNHEX(REPLACE(?, '-', ''))"
                + " ORDER BY postingDate", Double.class, target)).containsExactly(7.0, 4.0);
    }

    @Test
    void recordsAJournalEntryOfASubmission() {
        String subscriptionId = newSubscription();
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());

        ResponseEntity<Map> recorded = recordJournal(subscriptionId, overageSubscriptionId, NETWORK_OVERAGE_PRICE, DAY_1, DAY_3);

        assertThat(recorded.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The quantity 10 and amount 4000 sent by recordJournal come back as integers, along with
        // the provider and status.
        assertThat(recorded.getBody()).containsEntry("overageSubscriptionId", overageSubscriptionId).containsEntry("meteredQuantity", 10)
                .containsEntry("meteredAmount", 4000).containsEntry("billingProvider", "CHARGEBEE").containsEntry("status", "SUCCESS");
        assertThat(jdbc.queryForMap("SELECT meteredItemPriceId, providerReference, status FROM MeteredOverageJournal WHERE id = UNHEX(REPLACE(?, '-', ''))",
                recorded.getBody().get("id"))).containsEntry("meteredItemPriceId", NETWORK_OVERAGE_PRICE)
                .containsEntry("providerReference", "li_test").containsEntry("status", "SUCCESS");
    }

    @Test
    void listsTheJournalEntriesWithinATimeRangeAndOfOneOverageSubscription() {
        String subscriptionId = newSubscription();
        String network = newOverageSubscription(subscriptionId, "network", 2.5, Map.of());
        String endpoint = newOverageSubscription(subscriptionId, "endpoint", 1.0, Map.of());
        String inside = (String) recordJournal(subscriptionId, network, NETWORK_OVERAGE_PRICE, DAY_1, DAY_2).getBody().get("id");
        String ofEndpoint = (String) recordJournal(subscriptionId, endpoint, ENDPOINT_OVERAGE_PRICE, DAY_1, DAY_2).getBody().get("id");
        // This entry starts inside the window but ends after TO, and the listings below leave it
        // out.
        recordJournal(subscriptionId, network, NETWORK_OVERAGE_PRICE, DAY_1, Instant.parse("2026-12-02T00:00:00Z"));
        String path = "/enterprise-subscriptions/" + subscriptionId + "/metered-overage-journals?fromEpochMs=" + FROM + "&toEpochMs=" + TO;

        List<Map> inRange = call(HttpMethod.GET, path, null, List.class).getBody();
        List<Map> ofNetwork = call(HttpMethod.GET, path + "&overageSubscriptionId=" + network, null, List.class).getBody();

        // Entries of every overage subscription are listed when no filter is given.
        assertThat(inRange).extracting(j -> j.get("id")).containsExactlyInAnyOrder(inside, ofEndpoint);
        // Filtering by overage subscription removes the endpoint entry.
        assertThat(ofNetwork).extracting(j -> j.get("id")).containsExactly(inside);
    }

    // Submits the whole FROM..TO window with Mode Invoicing and no body, returning the list of
    // created charges.
    ResponseEntity<List> submit(String subscriptionId) {
        return callWithHeader(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overages?fromEpochMs=" + FROM
                + "&toEpochMs=" + TO, null, "Mode", "Invoicing", List.class);
    }

    // Posts a journal entry with quantity 10, amount 4000, provider CHARGEBEE, reference li_test
    // and status SUCCESS; only the subscriptions, the price and the time bounds vary.
    ResponseEntity<Map> recordJournal(String subscriptionId, String overageSubscriptionId, String price, Instant from, Instant to) {
        return call(HttpMethod.POST, "/enterprise-subscriptions/" + subscriptionId + "/metered-overage-journals", Map.of(
                "overageSubscriptionId", overageSubscriptionId, "meteredItemPriceId", price, "meteredQuantity", 10, "meteredAmount", 4000,
                "fromTime", from.toString(), "toTime", to.toString(), "billingProvider", "CHARGEBEE", "providerReference", "li_test",
                "status", "SUCCESS"));
    }
}
