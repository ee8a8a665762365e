/*
 * Drives the enterprise overage batch jobs through their HTTP triggers and checks each run three
 * ways: the process-executions endpoint or the BATCH_ tables for status and steps, the provider's
 * invoice lines for amounts, and the kept reports and captured output for the report and mail.
 * Each test builds its own enterprise account, an endpoint subscription paid by bank transfer and
 * an overage subscription, then records usage inside the month being invoiced. Runs are found
 * again through their contractId job parameter, so the order of executions for a contract shows
 * whether a request resumed an instance or started a new one.
 */
package io.taltenor.billing.batch;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * POST /enterprise-overage-invoices and /enterprise-overage-final-invoicing: the Spring Batch runs that invoice a month's
 * overages of an enterprise contract in Chargebee, make and keep the overage report and e-mail it (logged, as no mail server
 * is set outside production and staging).
 */
@ExtendWith(OutputCaptureExtension.class)
@SuppressWarnings({"rawtypes", "unchecked"})
class EnterpriseOverageInvoicingTest extends BatchTestBase {

    // Last month in UTC; its last day at noon, in epoch ms, is what the monthly tests send as
    // lastDayOfMonthEpochMs.
    private static final YearMonth LAST_MONTH = YearMonth.now(ZoneOffset.UTC).minusMonths(1);
    private static final long LAST_DAY_OF_LAST_MONTH = epochMsAtNoon(LAST_MONTH.atEndOfMonth());

    @Test
    void aMonthsOveragesAreInvoicedReportedAndMailed(CapturedOutput output) {
        String accountId = newAccount("Enterprise");
        String subscriptionId = newEndpointSubscription(accountId, System.currentTimeMillis());
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of());
        // endOfDay puts each record at 23:59:59 UTC, still inside the day and month being
        // invoiced.
        recordOverage(subscriptionId, overageSubscriptionId, 7, endOfDay(LAST_MONTH.atDay(3)));
        recordOverage(subscriptionId, overageSubscriptionId, 7, endOfDay(LAST_MONTH.atDay(4)));
        String contractId = contractIdOf(subscriptionId);

        // Passing contractId limits the run to this contract; retry false lets a repeated request
        // resume a failed instance.
        assertThat(invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, false)).isEqualTo(HttpStatus.OK);

        List<Map<String, Object>> runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).hasSize(1);
        Map status = call(HttpMethod.GET, "/process-executions/enterprise-overage-invoicing/" + runs.get(0).get("id")
                + "?billingAccountId=" + accountId, null).getBody();
        assertThat(status).containsEntry("processStatus", "COMPLETED");
        // Every step of the monthly job must complete in this order; the final-invoicing job below
        // starts with isCancelledContractCheck and has no separate invoice-generation step.
        assertThat((List<Map>) status.get("stepExecutions")).extracting(step -> step.get("stepName") + "=" + step.get("stepExitCode"))
                .containsExactly("validContractCheck=COMPLETED", "checkActiveOverageSubscriptions=COMPLETED",
                        "submitOverageForInvoicing=COMPLETED", "generateInvoiceForOverages=COMPLETED",
                        "createOverageReport=COMPLETED", "sendOverageReportEmail=COMPLETED");
        // The line is matched as text: price constant, quantity and total; 1750 for 7 here, 1250
        // for 5 and 750 for 3 in the other tests all come to 250 per unit.
        assertThat(invoiceLinesOfCustomer(subscriptionId)).contains(ENDPOINT_OVERAGE_PRICE + " x 7 = 1750");
        // The report key is the upper-case month name from Month.toString, a dash and the year.
        assertThat(keptOverageReports(subscriptionId)).containsExactly(LAST_MONTH.getMonth() + "-" + LAST_MONTH.getYear());
        // The logged mail must name the account's address and something starting with
        // OverageReport_.
        assertThat(output.getOut()).contains("Email that would have been sent", "ada-" + accountId + "@example.com", "OverageReport_");
    }

    @Test
    void theOveragesOfAContractCancelledOnTheNextMonthsFirstDayGetAFinalInvoice() {
        LocalDate yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        String accountId = newAccount("Enterprise");
        // Noon on the first day of yesterday's month minus 12 hours is that day's midnight UTC, so
        // the subscription covers the whole month up to yesterday.
        String subscriptionId = newEndpointSubscription(accountId, epochMsAtNoon(yesterday.withDayOfMonth(1)) - 12 * 3600_000L);
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of());
        // Usage of 5 at noon yesterday, the day passed below as the month's last day.
        recordOverage(subscriptionId, overageSubscriptionId, 5, yesterday.atTime(12, 0).toInstant(ZoneOffset.UTC));
        // Cancelling immediately today makes this a contract cancelled on the day after the
        // invoiced period.
        call(HttpMethod.PUT, "/enterprise-subscriptions/" + subscriptionId + "/states",
                Map.of("targetState", "CANCELLED", "cancelMode", "IMMEDIATE", "initiateRefund", false));
        String contractId = contractIdOf(subscriptionId);

        // the month ending yesterday: its final invoicing takes the contracts cancelled today
        assertThat(invoice("/enterprise-overage-final-invoicing", epochMsAtNoon(yesterday), null, false)).isEqualTo(HttpStatus.OK);

        // The request named no contract, yet a run is found under this contract's id, so the
        // endpoint fills that parameter from the contracts it selects.
        List<Map<String, Object>> runs = executions("enterprise-overage-final-invoicing", "contractId", contractId);
        assertThat(runs).extracting(run -> run.get("status")).containsExactly("COMPLETED");
        assertThat(stepsRun(runs.get(0).get("id"))).containsExactly("isCancelledContractCheck=COMPLETED",
                "checkActiveOverageSubscriptions=COMPLETED", "submitOverageForFinalInvoicing=COMPLETED",
                "createOverageReport=COMPLETED", "sendOverageReportEmail=COMPLETED");
        assertThat(invoiceLinesOfCustomer(subscriptionId)).contains(ENDPOINT_OVERAGE_PRICE + " x 5 = 1250");
        assertThat(keptOverageReports(subscriptionId)).containsExactly(yesterday.getMonth() + "-" + yesterday.getYear());
    }

    @Test
    void aFailedStepLeavesTheRunFailed_aRepeatedRequestResumesIt_andARetryRunsItAnew() {
        String accountId = newAccount("Enterprise");
        String subscriptionId = newEndpointSubscription(accountId, System.currentTimeMillis());
        String overageSubscriptionId = newOverageSubscription(subscriptionId, "endpoint", 2.5, Map.of());
        String contractId = contractIdOf(subscriptionId);

        // no overages in the month: nothing to submit
        invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, false);

        List<Map<String, Object>> runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        // Without usage the submit step fails, the job stops there and the run is left FAILED.
        assertThat(runs).extracting(run -> run.get("status")).containsExactly("FAILED");
        Map status = call(HttpMethod.GET, "/process-executions/enterprise-overage-invoicing/" + runs.get(0).get("id")
                + "?billingAccountId=" + accountId, null).getBody();
        assertThat(status).containsEntry("processStatus", "FAILED");
        assertThat((List<Map>) status.get("stepExecutions")).extracting(step -> step.get("stepName") + "=" + step.get("stepExitCode"))
                .containsExactly("validContractCheck=COMPLETED", "checkActiveOverageSubscriptions=COMPLETED", "submitOverageForInvoicing=FAILED");
        // The third step is the failed submit; its exit message is matched by prefix only.
        assertThat((String) ((List<Map>) status.get("stepExecutions")).get(2).get("stepExitMsg"))
                .startsWith("Failed to submit overage for contract id : " + contractId);

        // With usage recorded, the same request with unchanged parameters and retry false can now
        // succeed.
        recordOverage(subscriptionId, overageSubscriptionId, 3, endOfDay(LAST_MONTH.atDay(5)));
        invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, false);

        // the repeated request resumes the run: it skips the steps done and runs the failed one again
        runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).hasSize(2);
        // The second execution belongs to the first one's instance, as Spring Batch restarts a
        // failed instance launched with identical identifying parameters.
        assertThat(runs.get(1).get("instance")).isEqualTo(runs.get(0).get("instance"));
        assertThat(runs.get(1).get("status")).isEqualTo("COMPLETED");
        assertThat(stepsRun(runs.get(1).get("id"))).containsExactly("submitOverageForInvoicing=COMPLETED",
                "generateInvoiceForOverages=COMPLETED", "createOverageReport=COMPLETED", "sendOverageReportEmail=COMPLETED");

        // With retry true a new instance starts, as the differing instance id proves, even though
        // the earlier one completed.
        invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, true);

        runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).hasSize(3);
        assertThat(runs.get(2).get("instance")).isNotEqualTo(runs.get(0).get("instance"));
        assertThat(runs.get(2).get("status")).isEqualTo("COMPLETED");
        // The fresh run invoices the 3 units recorded, giving 750.
        assertThat(invoiceLinesOfCustomer(subscriptionId)).contains(ENDPOINT_OVERAGE_PRICE + " x 3 = 750");
    }

    /** An enterprise subscription (10 endpoints) of the account, paid by bank transfer. */
    private String newEndpointSubscription(String accountId, long startDate) {
        // The profile is created before the subscription and its result is not passed on; the
        // subscription gets only account, start and the endpoint quantity.
        newProfile(accountId, BANK_TRANSFER);
        return newEnterpriseSubscription(accountId, startDate, Map.of("endpoint", 10));
    }

    // Reads the contract tied to the subscription and returns its id, the value the batch runs
    // carry as their contractId parameter.
    private String contractIdOf(String subscriptionId) {
        return (String) contractOfSubscription(subscriptionId).get("id");
    }

    private static Instant endOfDay(LocalDate day) {
        // Last second of the day in UTC, so a record stamped with it still falls on that day and
        // in that month.
        return day.atTime(23, 59, 59).toInstant(ZoneOffset.UTC);
    }

    // Posts to the given job endpoint with the enterprise plan, the month end and the retry flag,
    // adding contractId only when not null, and returns just the status; with null the query has
    // no contractId at all.
    private HttpStatus invoice(String path, long lastDayOfMonthEpochMs, String contractId, boolean retry) {
        return (HttpStatus) call(HttpMethod.POST, path + "?planId=" + ENTERPRISE + "&lastDayOfMonthEpochMs=" + lastDayOfMonthEpochMs
                + (contractId != null ? "&contractId=" + contractId : "") + "&retry=" + retry, null, String.class).getStatusCode();
    }

    /** the invoice lines of the customer of the subscription */
    private List<String> invoiceLinesOfCustomer(String subscriptionId) {
        // Finds the subscription's customer at the provider and filters invoice lines by that
        // customer id with the provider's customer_id[is] filter syntax.
        return invoiceLines("customer_id[is]=" + chargebee("/subscriptions/" + subscriptionId, "subscription").get("customer_id"));
    }
}
