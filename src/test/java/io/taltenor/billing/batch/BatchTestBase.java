package io.taltenor.billing.batch;

import io.taltenor.billing.ServiceTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpMethod;

/**
 * Fixtures of the Spring Batch tests: Teams subscriptions of self-service accounts paying by bank transfer, and the runs
 * read back from the BATCH_ tables.
 */
abstract class BatchTestBase extends ServiceTest {

    /** A Teams (Taltenor-Freemium) subscription of the account, paid by bank transfer, with one billable network or none. */
    String newTeamsSubscription(String accountId, boolean withNetwork) {
        // The subscription id is read from the response body, not from the database.
        String subscriptionId = (String) createSelfServiceSubscription(FREEMIUM, accountId, newProfile(accountId, BANK_TRANSFER))
                .getBody().get("subscriptionId");
        // Without a network the subscription has no billable resource, so an upgrade of it fails
        // at its mapping step.
        if (withNetwork) {
            call(HttpMethod.POST, "/billable-resources?subscriptionId=" + subscriptionId,
                    Map.of("resourceType", "NETWORK", "resourceId", UUID.randomUUID().toString()));
        }
        return subscriptionId;
    }

    /** The contracts of the account, oldest first. */
    List<Map<String, Object>> contractsOf(String accountId) {
        // The dashed UUID text is turned into the 16 stored bytes. Status breaks ties between
        // contracts created at the same instant. "resources" counts the billable resources now on
        // each contract.
        return jdbc.queryForList("SELECT productId, productName, status, active, "
                + "(SELECT COUNT(*) FROM BillableResource r WHERE r.contractId = c.id) resources "
                + "FROM Contract c WHERE accountId = UNHEX(REPLACE(?, '-', '')) ORDER BY createdAt, status", accountId);
    }

    /** The executions of a job run with the given job parameter, oldest first: id, instance id, status. */
    List<Map<String, Object>> executions(String jobName, String parameter, String value) {
        // Each execution shows up once per matching parameter row. Ordering by execution id puts
        // the first run at index 0 and later resumes or retries after it.
        return jdbc.queryForList("SELECT e.JOB_EXECUTION_ID id, e.JOB_INSTANCE_ID instance, e.STATUS status FROM BATCH_JOB_EXECUTION e "
                + "JOIN BATCH_JOB_INSTANCE i ON i.JOB_INSTANCE_ID = e.JOB_INSTANCE_ID "
                + "JOIN BATCH_JOB_EXECUTION_PARAMS p ON p.JOB_EXECUTION_ID = e.JOB_EXECUTION_ID "
                + "WHERE i.JOB_NAME = ? AND p.PARAMETER_NAME = ? AND p.PARAMETER_VALUE = ? ORDER BY e.JOB_EXECUTION_ID", jobName, parameter, value);
    }

    /** The steps run by an execution: name -> exit code. */
    List<String> stepsRun(Object executionId) {
        // Only the steps this execution ran are listed, in run order, so a resumed execution lists
        // none of the steps skipped.
        return jdbc.queryForList("SELECT CONCAT(STEP_NAME, '=', EXIT_CODE) FROM BATCH_STEP_EXECUTION WHERE JOB_EXECUTION_ID = ? "
                + "ORDER BY STEP_EXECUTION_ID", String.class, executionId);
    }
}
