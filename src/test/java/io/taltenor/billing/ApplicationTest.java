/*
 * Smoke test of the whole service: the health endpoint must answer 200 with status UP, and the
 * database must hold the batch job sequence.
 */
package io.taltenor.billing;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ApplicationTest extends ServiceTest {

    @Test
    @SuppressWarnings("rawtypes")
    void startsAgainstMariaDbAndAnswers() {
        ResponseEntity<Map> health = rest.getForEntity("/actuator/health", Map.class);

        assertThat(health.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(health.getBody()).containsEntry("status", "UP");
        // BATCH_JOB_SEQ must exist and hold exactly one row; if the table is missing, the query
        // throws and the test fails.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM BATCH_JOB_SEQ", Integer.class)).isEqualTo(1);
    }
}
