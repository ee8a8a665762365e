/*
 * Exercises the /signups endpoint over HTTP through the inherited call helper, and reads the
 * database directly through jdbc. One test posts a signup and then finds the same record by
 * account id, by process execution id and by SQL. The other checks that lookups without a filter,
 * or with no match, answer 404, and that a body lacking the process execution id answers 400.
 */
package io.taltenor.billing.batch;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ServiceTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * /signups: a signup records the billing account and the process execution that onboarded it, and is found by either.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SignupTest extends ServiceTest {

    @Test
    void aSignupIsRecordedAndFoundByAccountOrByProcessExecution() {
        String accountId = UUID.randomUUID().toString();
        String processExecId = "exec-" + UUID.randomUUID();

        // The request names the account billingAccountId, but the returned record names it
        // accountId, as the next assertion checks.
        Map signup = call(HttpMethod.POST, "/signups", Map.of("billingAccountId", accountId, "processExecId", processExecId)).getBody();

        assertThat(signup).containsEntry("accountId", accountId).containsEntry("processExecId", processExecId).containsKeys("id", "createdAt");
        // containsExactly compares the single listed element with the whole POST response, so the
        // lookup must return the same values, id and createdAt included.
        assertThat(call(HttpMethod.GET, "/signups?billingAccountId=" + accountId, null, List.class).getBody()).containsExactly(signup);
        assertThat(call(HttpMethod.GET, "/signups?processExecId=" + processExecId, null, List.class).getBody()).containsExactly(signup);
        // The accountId column holds the UUID as bytes: REPLACE strips the dashes and UNHEX turns
        // the 32 hex digits into 16 bytes.
        assertThat(jdbc.queryForObject("SELECT processExecId FROM Signup WHERE accountId = UNHEX(REPLACE(?, '-', ''))", String.class, accountId))
                .isEqualTo(processExecId);
    }

    @Test
    void aSignupIsNotFoundWithoutAccountOrProcessExecution_norRecordedWithoutBoth() {
        ResponseEntity<Map> neither = call(HttpMethod.GET, "/signups", null);
        // A random account has no signup, so an empty result answers 404 rather than an empty
        // list.
        ResponseEntity<Map> none = call(HttpMethod.GET, "/signups?billingAccountId=" + UUID.randomUUID(), null);
        // The body carries only the account, with no processExecId.
        ResponseEntity<Map> incomplete = call(HttpMethod.POST, "/signups", Map.of("billingAccountId", UUID.randomUUID()));

        assertThat(neither.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(neither.getBody().get("errors").toString()).contains("Signup(s) not found");
        assertThat(none.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(incomplete.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }
}
