package io.taltenor.billing.batch;

import static org.assertj.core.api.Assertions.assertThat;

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

    private static final String OVERAGE_PRICE = "Taltenor-Enterprise-Endpoint-Overage-USD-Monthly";
    private static final YearMonth LAST_MONTH = YearMonth.now(ZoneOffset.UTC).minusMonths(1);
    private static final long LAST_DAY_OF_LAST_MONTH = epochMsAtNoon(LAST_MONTH.atEndOfMonth());

    @Test
    void aMonthsOveragesAreInvoicedReportedAndMailed(CapturedOutput output) {
        String accountId = newAccount("Enterprise");
        String subscriptionId = newEnterpriseSubscription(accountId, System.currentTimeMillis());
        String overageSubscriptionId = newEndpointOverageSubscription(subscriptionId, accountId);
        overage(subscriptionId, overageSubscriptionId, 7, LAST_MONTH.atDay(3) + "T23:59:59Z");
        overage(subscriptionId, overageSubscriptionId, 7, LAST_MONTH.atDay(4) + "T23:59:59Z");
        String contractId = contractIdOf(subscriptionId);

        assertThat(invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, false)).isEqualTo(HttpStatus.OK);

        List<Map<String, Object>> runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).hasSize(1);
        Map status = call(HttpMethod.GET, "/process-executions/enterprise-overage-invoicing/" + runs.get(0).get("id")
                + "?billingAccountId=" + accountId, null).getBody();
        assertThat(status).containsEntry("processStatus", "COMPLETED");
        assertThat((List<Map>) status.get("stepExecutions")).extracting(step -> step.get("stepName") + "=" + step.get("stepExitCode"))
                .containsExactly("validContractCheck=COMPLETED", "checkActiveOverageSubscriptions=COMPLETED",
                        "submitOverageForInvoicing=COMPLETED", "generateInvoiceForOverages=COMPLETED",
                        "createOverageReport=COMPLETED", "sendOverageReportEmail=COMPLETED");
        assertThat(invoiceLines(customerOf(subscriptionId))).contains(OVERAGE_PRICE + " x 7 = 1750");
        assertThat(keptReports(contractId)).containsExactly(LAST_MONTH.getMonth() + "-" + LAST_MONTH.getYear());
        assertThat(output.getOut()).contains("Email that would have been sent", "ada-" + accountId + "@example.com", "OverageReport_");
    }

    @Test
    void theOveragesOfAContractCancelledOnTheNextMonthsFirstDayGetAFinalInvoice() {
        LocalDate yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        String accountId = newAccount("Enterprise");
        String subscriptionId = newEnterpriseSubscription(accountId, epochMsAtNoon(yesterday.withDayOfMonth(1)) - 12 * 3600_000L);
        String overageSubscriptionId = newEndpointOverageSubscription(subscriptionId, accountId);
        overage(subscriptionId, overageSubscriptionId, 5, yesterday + "T12:00:00Z");
        call(HttpMethod.PUT, "/enterprise-subscriptions/" + subscriptionId + "/states",
                Map.of("targetState", "CANCELLED", "cancelMode", "IMMEDIATE", "initiateRefund", false));
        String contractId = contractIdOf(subscriptionId);

        // the month ending yesterday: its final invoicing takes the contracts cancelled today
        assertThat(invoice("/enterprise-overage-final-invoicing", epochMsAtNoon(yesterday), null, false)).isEqualTo(HttpStatus.OK);

        List<Map<String, Object>> runs = executions("enterprise-overage-final-invoicing", "contractId", contractId);
        assertThat(runs).extracting(run -> run.get("status")).containsExactly("COMPLETED");
        assertThat(stepsRun(runs.get(0).get("id"))).containsExactly("isCancelledContractCheck=COMPLETED",
                "checkActiveOverageSubscriptions=COMPLETED", "submitOverageForFinalInvoicing=COMPLETED",
                "createOverageReport=COMPLETED", "sendOverageReportEmail=COMPLETED");
        assertThat(invoiceLines(customerOf(subscriptionId))).contains(OVERAGE_PRICE + " x 5 = 1250");
        assertThat(keptReports(contractId)).containsExactly(yesterday.getMonth() + "-" + yesterday.getYear());
    }

    @Test
    void aFailedStepLeavesTheRunFailed_aRepeatedRequestResumesIt_andARetryRunsItAnew() {
        String accountId = newAccount("Enterprise");
        String subscriptionId = newEnterpriseSubscription(accountId, System.currentTimeMillis());
        String overageSubscriptionId = newEndpointOverageSubscription(subscriptionId, accountId);
        String contractId = contractIdOf(subscriptionId);

        // no overages in the month: nothing to submit
        invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, false);

        List<Map<String, Object>> runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).extracting(run -> run.get("status")).containsExactly("FAILED");
        Map status = call(HttpMethod.GET, "/process-executions/enterprise-overage-invoicing/" + runs.get(0).get("id")
                + "?billingAccountId=" + accountId, null).getBody();
        assertThat(status).containsEntry("processStatus", "FAILED");
        assertThat((List<Map>) status.get("stepExecutions")).extracting(step -> step.get("stepName") + "=" + step.get("stepExitCode"))
                .containsExactly("validContractCheck=COMPLETED", "checkActiveOverageSubscriptions=COMPLETED", "submitOverageForInvoicing=FAILED");
        assertThat((String) ((List<Map>) status.get("stepExecutions")).get(2).get("stepExitMsg"))
                .startsWith("Failed to submit overage for contract id : " + contractId);

        overage(subscriptionId, overageSubscriptionId, 3, LAST_MONTH.atDay(5) + "T23:59:59Z");
        invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, false);

        runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).hasSize(2);
        assertThat(runs.get(1).get("instance")).isEqualTo(runs.get(0).get("instance"));
        assertThat(stepsRun(runs.get(1).get("id"))).doesNotContain("validContractCheck=COMPLETED", "checkActiveOverageSubscriptions=COMPLETED");

        invoice("/enterprise-overage-invoices", LAST_DAY_OF_LAST_MONTH, contractId, true);

        runs = executions("enterprise-overage-invoicing", "contractId", contractId);
        assertThat(runs).hasSize(3);
        assertThat(runs.get(2).get("instance")).isNotEqualTo(runs.get(0).get("instance"));
        assertThat(runs.get(2).get("status")).isEqualTo("COMPLETED");
        assertThat(invoiceLines(customerOf(subscriptionId))).contains(OVERAGE_PRICE + " x 3 = 750");
    }

    private HttpStatus invoice(String path, long lastDayOfMonthEpochMs, String contractId, boolean retry) {
        return (HttpStatus) call(HttpMethod.POST, path + "?planId=Taltenor-Enterprise&lastDayOfMonthEpochMs=" + lastDayOfMonthEpochMs
                + (contractId != null ? "&contractId=" + contractId : "") + "&retry=" + retry, null, String.class).getStatusCode();
    }

    private String customerOf(String subscriptionId) {
        return (String) chargebee("/subscriptions/" + subscriptionId, "subscription").get("customer_id");
    }

    private List<String> keptReports(String contractId) {
        return jdbc.queryForList("SELECT billingPeriod FROM OverageReport WHERE contractId = UNHEX(REPLACE(?, '-', '')) AND deletedAt IS NULL",
                String.class, contractId);
    }

    private static long epochMsAtNoon(LocalDate day) {
        return day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
