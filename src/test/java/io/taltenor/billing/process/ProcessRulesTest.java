package io.taltenor.billing.process;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.service.ProcessStatusPollingService;
import io.taltenor.processing.tracking.ProcessStepStatus;

import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;

/**
 * The process engine's rules as the processes use them: a step that fails ends its process, and the process that ran it as a
 * subprocess, in error through their exception handlers, and the later steps don't run; a skipped step goes on, so a skipped
 * contract doesn't stop the others; the answer of a process stops waiting after the polling wait.
 */
@ExtendWith(OutputCaptureExtension.class)
class ProcessRulesTest extends ProcessTestBase {

    @Autowired
    private ProcessStatusPollingService processStatusPollingService;

    @Test
    void aFailingStepEndsItsProcessInErrorThroughTheExceptionHandler(CapturedOutput output) throws InterruptedException {
        YearMonth lastMonth = YearMonth.from(LocalDate.now(ZoneOffset.UTC)).minusMonths(1);
        String accountId = newAccount("Enterprise");
        newProfile(accountId, BANK_TRANSFER);
        String subscriptionId = enterpriseSubscription(accountId);
        // No days are given, so the overage subscription exists but the 7 is never recorded.
        endpointOverages(subscriptionId, 7);
        Object contractId = contractOfSubscription(subscriptionId).get("id");

        // no overages recorded: the submit step fails
        call(HttpMethod.POST, "/create-enterprise-overage-invoices?planId=" + ENTERPRISE + "&lastDayOfMonthEpochMs="
                + epochMsAtNoon(lastMonth.atEndOfMonth()) + "&contractId=" + contractId, null);

        // The outer process logs this from its exception handler once the inner
        // GenerateInvoiceProcess has failed. Both run in the background.
        await(() -> output.getOut().contains("Enterprise overage invoicing failed for the accountId: " + accountId + " and contractId: " + contractId));
        // The inner process's failure is logged, and neither the invoice step nor the outer
        // success step ran after it.
        assertThat(output.getOut()).contains("Overage invoicing failed for the contractId: " + contractId + " and invoice type: INVOICING")
                .doesNotContain("Overage invoice generated for contract id : " + contractId)
                .doesNotContain("Enterprise overage invoicing finished successfully for the accountId: " + accountId);
        // The failure comes before the report and invoice steps, so nothing of them is left
        // behind.
        assertThat(keptOverageReports(subscriptionId)).isEmpty();
        assertThat(invoiceLines("subscription_id[is]=" + subscriptionId)).noneMatch(line -> line.startsWith(ENDPOINT_OVERAGE_PRICE + " x "));
    }

    @Test
    void aSkippedContractDoesNotStopTheOthers() {
        String accountId = newAccount("Enterprise");
        String profileId = newProfile(accountId, CARD);
        String trial = (String) createSelfServiceSubscription("Taltenor-Trial", accountId, profileId).getBody().get("subscriptionId");
        String enterprise = enterpriseSubscription(accountId);

        // Off-boarding still answers COMPLETED when some of its steps were skipped.
        assertThat(call(HttpMethod.PUT, "/off-boarding/" + accountId, null).getBody()).containsEntry("status", "COMPLETED");

        // both subscription steps of the trial contract are skipped: it is only deactivated
        assertThat(contractOfSubscription(trial)).containsEntry("status", "CANCELLED_UNMET_VALUE").containsEntry("active", false);
        // The trial's steps were skipped, so its Chargebee subscription is left active.
        assertThat(chargebee("/subscriptions/" + trial, "subscription")).containsEntry("status", "active");
        // the enterprise contract skips the self-service step, has its subscription cancelled and keeps the card
        assertThat(contractOfSubscription(enterprise)).containsEntry("status", "CANCELLED_UNMET_VALUE").containsEntry("active", false);
        assertThat(chargebee("/subscriptions/" + enterprise, "subscription")).containsEntry("status", "cancelled");
        // The payment source stays on the customer after off-boarding.
        assertThat(chargebee("/customers/" + profileId, "customer").get("primary_payment_source_id")).isNotNull();
    }

    @Test
    void pollingGivesUpAfterItsWait() throws Exception {
        // nanoTime measures elapsed time without being moved by wall-clock changes.
        long start = System.nanoTime();

        // A random id matches no process, so polling never sees an end state and gives ERROR after
        // its wait.
        assertThat(processStatusPollingService.waitForProcessStatus(UUID.randomUUID()).get()).isEqualTo(ProcessStepStatus.ERROR);
        // Bounds the wait: not before 10 s, and at most 5 s of slack after that.
        assertThat(Duration.ofNanos(System.nanoTime() - start)).isBetween(Duration.ofSeconds(10), Duration.ofSeconds(15));
    }
}
