package io.taltenor.billing.process;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ServiceTest;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.http.HttpStatus;

/**
 * Fixtures of the process tests: enterprise subscriptions started last month, with endpoint overages on given days, and a
 * wait for the processes that run in the background.
 */
abstract class ProcessTestBase extends ServiceTest {

    /** An enterprise subscription of the account (10 endpoints), started on the first day of last month. */
    String enterpriseSubscription(String accountId) {
        // 00:00 UTC on the 1st of last month, so overage days in last month and this month all lie
        // after the start.
        long startDate = LocalDate.now(ZoneOffset.UTC).minusMonths(1).withDayOfMonth(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        return newEnterpriseSubscription(accountId, startDate, Map.of("endpoint", 10));
    }

    /** An endpoint overage subscription (2.50 a unit) of the enterprise subscription, and the given overages on the given days. */
    void endpointOverages(String subscriptionId, double quantity, LocalDate... days) {
        // 2.5 per unit above the 10 included endpoints. Map.of() gives no further settings.
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of());
        for (LocalDate day : days) {
            // 23:59:59 UTC, the last second of the day, so each overage falls on that day in UTC.
            // With no days, nothing is recorded.
            assertThat(recordOverage(subscriptionId, overageSubscriptionId, quantity, day.atTime(23, 59, 59).toInstant(ZoneOffset.UTC))
                    .getStatusCode()).isEqualTo(HttpStatus.OK);
        }
    }

    /** An enterprise account paying by bank transfer, its subscription and the given endpoint overages; returns the subscription id. */
    String enterpriseSubscriptionWithEndpointOverages(double quantity, LocalDate... days) {
        String accountId = newAccount("Enterprise");
        newProfile(accountId, BANK_TRANSFER);
        String subscriptionId = enterpriseSubscription(accountId);
        endpointOverages(subscriptionId, quantity, days);
        return subscriptionId;
    }

    /** The processes after the entry step run in the background: waits (at most 30 s) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so one that already holds returns at once.
        // After that it polls every 200 ms and fails by assertion once the deadline has passed.
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            assertThat(System.nanoTime()).as("condition not met within 30 s").isLessThan(deadline);
            Thread.sleep(200);
        }
    }
}
