/*
 * Tests the billing consistency check endpoint, which compares each billing account with its
 * contracts and logs each mismatch without changing data. Three accounts are set up: one with no
 * contract, one whose active contract has provider SUITEBILLING, and an Enterprise account with a
 * CHARGEBEE contract that must not be logged. Captured output supplies the log lines, and
 * snapshots of one contract row taken before and after show that nothing was written.
 */
package io.taltenor.billing.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Billing consistency check: every billing account is checked against its contracts, each disagreement is logged, nothing
 * is changed.
 */
@ExtendWith(OutputCaptureExtension.class)
class BillingConsistencyCheckTest extends JobsTestBase {

    @Test
    void operatorEndpointLogsEachDisagreementAndChangesNothing(CapturedOutput output) {
        String withoutContract = newAccount("SelfService");
        String wrongProvider = newAccount("SelfService");
        String wrongContract = newContract(wrongProvider, "SUITEBILLING", null, "NO_SUBSCRIPTION");
        String consistent = newAccount("Enterprise");
        newContract(consistent, "CHARGEBEE", null, "NO_SUBSCRIPTION");
        Map<String, Object> before = contractRow(wrongContract);

        // The endpoint answers 202 Accepted, and the assertions that follow expect the log lines
        // to be present already when the response returns.
        var response = call(HttpMethod.POST, "/billing-consistency-check", null);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
        assertThat(output.getOut())
                .contains("billing account : " + withoutContract + " (billing mode : SelfService, active : true) is active but has no active contract")
                .contains("billing account : " + wrongProvider + " (billing mode : SelfService, active : true) has the active contract : "
                        + wrongContract + " with provider : SUITEBILLING")
                .doesNotContain("billing account : " + consistent + " (");
        // updatedAt is read as text in both snapshots, so any write to the row, even one that only
        // touches its timestamp, makes the two maps differ.
        assertThat(contractRow(wrongContract)).isEqualTo(before);
    }

    private Map<String, Object> contractRow(String contractId) {
        return jdbc.queryForMap("SELECT provider, providerId, productId, productName, status, active, "
                + "CAST(updatedAt AS CHAR) AS updatedAt FROM Contract WHERE id = UNHEX(?)", contractId.replace("-", ""));
    }
}
