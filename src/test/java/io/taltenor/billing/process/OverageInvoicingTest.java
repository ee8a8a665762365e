/*
 * Each test builds an enterprise subscription with endpoint overages through ProcessTestBase. It
 * then starts invoicing either over HTTP or by calling a SchedulingConfiguration schedule method
 * directly. It polls with await until a kept overage report appears, because the processes
 * continue in the background after the call returns. Finally it checks the Chargebee invoice
 * lines. Report periods are the month's enum name, a hyphen and the year.
 */
package io.taltenor.billing.process;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Map;

import io.taltenor.billing.config.SchedulingConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * POST /create-enterprise-overage-invoices and /create-enterprise-overage-final-invoicing, and the monthly schedules of
 * SchedulingConfiguration: EnterpriseOverageInvoiceProcess runs
 * GenerateInvoiceProcess for each contract with overage subscriptions: the month's overages are submitted to Chargebee and
 * invoiced, and the overage report is made, kept and e-mailed (log only here).
 */
class OverageInvoicingTest extends ProcessTestBase {

    /**
     * A UTC date, matching the UTC instants at which ProcessTestBase records overages.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

    @Autowired
    private SchedulingConfiguration schedulingConfiguration;

    @Test
    void overagesOfAMonthAreInvoicedAndTheirReportIsKept() throws InterruptedException {
        YearMonth lastMonth = YearMonth.from(TODAY).minusMonths(1);
        // 7 units on both the 3rd and the 4th of last month.
        String subscriptionId = enterpriseSubscriptionWithEndpointOverages(7, lastMonth.atDay(3), lastMonth.atDay(4));
        Object contractId = contractOfSubscription(subscriptionId).get("id");

        // Noon of the month's last day serves as the month's end, and contractId keeps the run to
        // this one contract.
        assertThat(call(HttpMethod.POST, "/create-enterprise-overage-invoices?planId=" + ENTERPRISE + "&lastDayOfMonthEpochMs="
                + epochMsAtNoon(lastMonth.atEndOfMonth()) + "&contractId=" + contractId, null).getStatusCode()).isEqualTo(HttpStatus.OK);

        await(() -> !keptOverageReports(subscriptionId).isEmpty());
        assertThat(keptOverageReports(subscriptionId)).containsExactly(lastMonth.getMonth() + "-" + lastMonth.getYear());
        // Two days of 7 are invoiced as 7 units, not 14; 1750 is 7 units at 2.50 in hundredths.
        assertThat(invoiceLines("subscription_id[is]=" + subscriptionId)).contains(ENDPOINT_OVERAGE_PRICE + " x 7 = 1750");
        // queryForMap needs exactly one journal row for the contract.
        assertThat(jdbc.queryForMap("SELECT j.meteredQuantity, j.meteredAmount, j.status FROM MeteredOverageJournal j "
                + "JOIN OverageSubscription o ON o.id = j.overageSubscriptionId WHERE o.contractId = UUID_TO_BIN(?)", contractId))
                .isEqualTo(Map.of("meteredQuantity", 7, "meteredAmount", 1750, "status", "SUCCESS"));
    }

    @Test
    void overagesOfAContractCancelledTodayGetAFinalInvoice() throws InterruptedException {
        LocalDate yesterday = TODAY.minusDays(1);
        String subscriptionId = enterpriseSubscriptionWithEndpointOverages(5, yesterday);
        // Cancelled immediately today, after an overage recorded yesterday.
        call(HttpMethod.PUT, "/enterprise-subscriptions/" + subscriptionId + "/states",
                Map.of("targetState", "CANCELLED", "cancelMode", "IMMEDIATE", "initiateRefund", false));

        // No contractId is passed; yesterday's noon marks the end of the period.
        assertThat(call(HttpMethod.POST, "/create-enterprise-overage-final-invoicing?planId=" + ENTERPRISE + "&lastDayOfMonthEpochMs="
                + epochMsAtNoon(yesterday), null).getStatusCode()).isEqualTo(HttpStatus.OK);

        await(() -> !keptOverageReports(subscriptionId).isEmpty());
        assertThat(keptOverageReports(subscriptionId)).containsExactly(yesterday.getMonth() + "-" + yesterday.getYear());
        // The final invoice is found by the contract's providerId as customer rather than by
        // subscription id.
        assertThat(invoiceLines("customer_id[is]=" + contractOfSubscription(subscriptionId).get("providerId")))
                .contains(ENDPOINT_OVERAGE_PRICE + " x 5 = 1250");
    }

    @Test
    void monthlyScheduleInvoicesTheOveragesOfTheMonthUpToYesterday() throws InterruptedException {
        LocalDate yesterday = TODAY.minusDays(1);
        String subscriptionId = enterpriseSubscriptionWithEndpointOverages(6, yesterday);

        // The lock named after the schedule is released first so the direct call below can take
        // it.
        releaseLock("EnterpriseSubscriptionOverageMonthlySubmit");
        // Runs the schedule body now instead of waiting for its time.
        schedulingConfiguration.submitEnterpriseSubscriptionOveragesForInvoicing();

        await(() -> !keptOverageReports(subscriptionId).isEmpty());
        // The report is kept for the month that contains yesterday.
        assertThat(keptOverageReports(subscriptionId)).containsExactly(yesterday.getMonth() + "-" + yesterday.getYear());
        assertThat(invoiceLines("subscription_id[is]=" + subscriptionId)).contains(ENDPOINT_OVERAGE_PRICE + " x 6 = 1500");
    }

    @Test
    void monthlyScheduleGivesTheContractsCancelledTodayAFinalInvoice() throws InterruptedException {
        LocalDate yesterday = TODAY.minusDays(1);
        String subscriptionId = enterpriseSubscriptionWithEndpointOverages(3, yesterday);
        call(HttpMethod.PUT, "/enterprise-subscriptions/" + subscriptionId + "/states",
                Map.of("targetState", "CANCELLED", "cancelMode", "IMMEDIATE", "initiateRefund", false));

        releaseLock("CancelledEnterpriseSubscriptionOverageMonthlySubmit");
        schedulingConfiguration.submitEnterpriseCancelledSubscriptionOveragesForInvoicing();

        await(() -> !keptOverageReports(subscriptionId).isEmpty());
        // 3 units at 2.50 gives 750 in hundredths.
        assertThat(invoiceLines("customer_id[is]=" + contractOfSubscription(subscriptionId).get("providerId")))
                .contains(ENDPOINT_OVERAGE_PRICE + " x 3 = 750");
    }
}
