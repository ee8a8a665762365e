package io.taltenor.billing.domain.rules;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 *   Invoice rules per plan, from the settings io.taltenor.billing.invoice-rules.{planId}.
 */
@Service
public class InvoiceRulesService {

    public static final String INVOICE_RULES_PREFIX = "io.taltenor.billing.invoice-rules";

    private final Map<String, InvoiceRule> invoiceRules;

    public InvoiceRulesService(Environment environment) {
        this.invoiceRules = Binder.get(environment)
                .bind(INVOICE_RULES_PREFIX, Bindable.mapOf(String.class, InvoiceRule.class))
                .orElseGet(HashMap::new);
    }

    /** days after the due date that an unpaid invoice is still let through */
    public Optional<Integer> findOverDueInvoiceGracePeriodDays(String planId) {
        return Optional.ofNullable(invoiceRules.get(planId)).map(InvoiceRule::getOverDueInvoiceGracePeriodDays);
    }

    /** days before the due date that the payment reminder is given */
    public Optional<Integer> findInvoiceDueReminderDays(String planId) {
        return Optional.ofNullable(invoiceRules.get(planId)).map(InvoiceRule::getInvoiceDueReminderDays);
    }

    /** payment profiles left out of the invoice due banners, as "name:paymentProfileId,name:paymentProfileId" */
    public Optional<String> findProfileExclusionList(String planId) {
        return Optional.ofNullable(invoiceRules.get(planId)).map(InvoiceRule::getProfileExclusionList)
                .filter(profileExclusionList -> !profileExclusionList.isBlank());
    }

    @Data
    public static class InvoiceRule {
        private Integer overDueInvoiceGracePeriodDays;
        private Integer invoiceDueReminderDays;
        private String profileExclusionList;
    }
}
