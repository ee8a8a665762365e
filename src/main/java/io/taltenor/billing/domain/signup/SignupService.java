/*
 * Creates signups with a fresh random id and finds them by account and process execution id,
 * returning matches ordered by creation time.
 */
package io.taltenor.billing.domain.signup;

import io.taltenor.billing.domain.signup.Signup.Fields;
import io.taltenor.common.util.jdbc.sql.FlatWhere;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SignupService {

    private final SignupRepository repository;

    public SignupService(final SignupRepository repository) {
        this.repository = repository;
    }

    /**
     * Each call generates a new UUID, so two calls with the same account and process id store two
     * separate signups.
     */
    public Signup create(final UUID billingAccountId, final String processExecId) {
        return this.repository.create(Fields.id, UUID.randomUUID(), Fields.accountId, billingAccountId,
                Fields.processExecId, processExecId);
    }

    public List<Signup> find(final FindSignup findSignup) {
        // An empty process execution id is turned into null, so "" and null are treated the same,
        // and results are sorted oldest first into an unmodifiable list.
        return this.repository.find(FlatWhere.all(Fields.accountId, findSignup.getBillingAccountId(),
                        Fields.processExecId, StringUtils.hasLength(findSignup.getProcessExecId()) ? findSignup.getProcessExecId() : null))
                .stream()
                .sorted(Comparator.comparing(Signup::getCreatedAt))
                .toList();
    }
}
