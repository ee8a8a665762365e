/*
 * Serves HTTP endpoints that create and look up signup records linking a billing account to a
 * process execution id. Storage and search are handled by SignupService, and permission checks by
 * AuthUtilService. Creation needs create permission. A lookup needs at least one filter, and every
 * account in the results must pass a read check before the list is returned.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.signup.FindSignup;
import io.taltenor.billing.domain.signup.Signup;
import io.taltenor.billing.domain.signup.SignupService;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
public class SignupController {

    private final SignupService signupService;
    private final AuthUtilService authUtilService;

    @Autowired
    public SignupController(SignupService signupService, AuthUtilService authUtilService) {
        this.signupService = signupService;
        this.authUtilService = authUtilService;
    }

    /**
     * The create check takes no account argument and runs before the service call.
     */
    @PostMapping(value = "/signups", produces = MediaType.APPLICATION_JSON_VALUE)
    public Signup createSignup(@Valid @RequestBody CreateSignupCommand createSignupCommand) {
        authUtilService.validateAccountCreate();
        return signupService.create(createSignupCommand.getBillingAccountId(), createSignupCommand.getProcessExecId());
    }

    @GetMapping(value = "/signups", produces = MediaType.APPLICATION_JSON_VALUE)
    public List<Signup> findSignup(@Valid FindSignup.BeanBuilder findBuilder) {
        // With neither filter given, the request is refused as not found instead of searching all
        // signups.
        if (findBuilder.getBillingAccountId() == null && !StringUtils.hasLength(findBuilder.getProcessExecId())) {
            throw new DataNotFoundException("Signup(s) not found");
        }

        // The requested account is checked up front only when supplied; lookups by process
        // execution id alone are checked after the search.
        if (findBuilder.getBillingAccountId() != null) {
            authUtilService.validateAccountRead(findBuilder.getBillingAccountId());
        }

        List<Signup> signups = signupService.find(findBuilder.build());
        // An empty result becomes DataNotFoundException, so this endpoint never returns an empty
        // list.
        if (CollectionUtils.isEmpty(signups)) {
            throw new DataNotFoundException(String.format("Signup(s) not found for billing account id : %s , process execution id : %s", findBuilder.getBillingAccountId(), findBuilder.getProcessExecId()));
        } else {
            // Each signup's own account must pass the read check, which covers searches by process
            // execution id that could match other accounts.
            signups.forEach(signup -> authUtilService.validateAccountRead(signup.getAccountId()));
        }
        return signups;
    }

    @Value
    public static class CreateSignupCommand {
        @NotNull
        private UUID billingAccountId;
        @NotNull
        private String processExecId;
    }
}
