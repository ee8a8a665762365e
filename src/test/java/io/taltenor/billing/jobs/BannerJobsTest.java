/*
 * Tests the banner jobs against the banner endpoints served at STANDIN: a due-invoice banner for
 * each unpaid enterprise invoice due in a time window, a contract-expired banner for each
 * enterprise account without an active contract, and the scheduled cleanup in
 * BannerSchedulingConfiguration. Banners are read back per target id through banners from the base
 * class. The cleanup test seeds banners directly and calls checkUpdateBannerState twice, releasing
 * its named lock before each call. Paying the invoice between the two runs removes the reason for
 * its banner.
 */
package io.taltenor.billing.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.config.BannerSchedulingConfiguration;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Banners of the banner service (the stand-in): invoice due banners for the unpaid enterprise invoices due in a time
 * window, contract expired banners for the enterprise accounts without an active contract, and the cleanup that removes
 * the banners whose reason is gone.
 */
@SuppressWarnings("unchecked")
class BannerJobsTest extends JobsTestBase {
    /**
     * The seeded banners carry these template ids, one for each banner kind, so the cleanup sees
     * them as the kinds the jobs would publish.
     */
    static final String INVOICE_DUE_TEMPLATE = "66582cd1-5f1b-4f28-b059-424e9290ae7a";
    static final String CONTRACT_EXPIRED_TEMPLATE = "3363fb46-e10d-494b-a9a9-be8df016651c";

    @Autowired
    BannerSchedulingConfiguration bannerScheduling;

    @Test
    void overdueInvoiceBannerIsPublishedOnceForAnUnpaidInvoiceDueInTheWindow() {
        String subscriptionId = enterpriseSubscription(newAccount("Enterprise"));
        Map<String, Object> invoice = chargebeeList("/invoices?subscription_id[is]=" + subscriptionId, "invoice").get(0);
        // The window runs from the start of the current UTC day to one millisecond before the next
        // day, in epoch milliseconds; the test relies on the new subscription's first invoice
        // falling due inside it.
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        String path = "/overdue-invoice-banners?planId=" + ENTERPRISE + "&fromTimeEpochMs=" + today.toEpochMilli()
                + "&toTimeEpochMs=" + (today.plus(1, ChronoUnit.DAYS).toEpochMilli() - 1);

        // The job is posted twice on purpose; finding a single banner afterward shows that a
        // second run does not publish a duplicate.
        call(HttpMethod.POST, path, null);
        call(HttpMethod.POST, path, null);

        assertThat(banners(subscriptionId)).singleElement().satisfies(banner -> {
            assertThat(banner).containsEntry("type", "INVOICE-DUE");
            // The grace period is the string "15", and the grace date is the invoice due_date,
            // given in epoch seconds, plus 15 days in ISO-8601 form; a due date at midnight of a
            // day D yields midnight of D plus 15 days.
            assertThat((Map<String, Object>) banner.get("keyDomainAttributes")).containsEntry("invoiceNo", invoice.get("id"))
                    .containsEntry("gracePeriodDays", "15")
                    .containsEntry("gracePeriodDate", Instant.ofEpochSecond(((Number) invoice.get("due_date")).longValue()).plus(15, ChronoUnit.DAYS).toString());
        });
    }

    @Test
    void expiredContractBannerOnlyForAnEnterpriseAccountWithoutActiveContract() {
        String withoutContract = newAccount("Enterprise");
        String withContract = newAccount("Enterprise");
        // Only the second account gets a contract, with provider CHARGEBEE and no subscription,
        // and that alone is expected to keep a banner off it.
        newContract(withContract, "CHARGEBEE", null, "NO_SUBSCRIPTION");

        call(HttpMethod.POST, "/expired-contract-banners", null);

        assertThat(banners(withoutContract)).singleElement().satisfies(banner -> assertThat(banner).containsEntry("type", "CONTRACT-EXPIRED"));
        assertThat(banners(withContract)).isEmpty();
    }

    @Test
    void cleanupRemovesTheBannersOfPaidInvoicesAndOfAccountsWithAnActiveContract() {
        String accountId = newAccount("Enterprise");
        String subscriptionId = enterpriseSubscription(accountId);
        String invoiceId = (String) chargebeeList("/invoices?subscription_id[is]=" + subscriptionId, "invoice").get(0).get("id");
        String withoutContract = newAccount("Enterprise");
        // Three banners are seeded directly: an invoice-due banner on the still unpaid invoice, a
        // contract-expired banner on the account that has a contract through
        // enterpriseSubscription, and a contract-expired banner on the account without one.
        banner(Map.of("templateId", INVOICE_DUE_TEMPLATE, "invoiceNo", invoiceId, "subscriptionId", subscriptionId, "targetId", subscriptionId));
        banner(Map.of("templateId", CONTRACT_EXPIRED_TEMPLATE, "billingAccountId", accountId, "targetId", accountId));
        banner(Map.of("templateId", CONTRACT_EXPIRED_TEMPLATE, "billingAccountId", withoutContract, "targetId", withoutContract));

        // The lock is released before each direct call so the scheduled method does its work
        // rather than finding the lock held.
        releaseLock("CheckUpdateBannerState");
        bannerScheduling.checkUpdateBannerState();

        // After the first run only the contract-expired banner of the account with a contract is
        // gone; the unpaid invoice and the account without a contract keep theirs.
        assertThat(banners(subscriptionId)).hasSize(1);
        assertThat(banners(accountId)).isEmpty();
        assertThat(banners(withoutContract)).hasSize(1);

        // Recording a payment makes the invoice-due banner stale, so the second run is expected to
        // delete it.
        payInvoice(invoiceId);
        releaseLock("CheckUpdateBannerState");
        bannerScheduling.checkUpdateBannerState();

        assertThat(banners(subscriptionId)).isEmpty();
    }

    /**
     * Seeds a banner by posting its body as JSON, so the cleanup can be tested without running the
     * publishing jobs first.
     */
    private void banner(Map<String, Object> createBanner) {
        standinPost("/banner/banners", createBanner);
    }

    private void payInvoice(String invoiceId) {
        // Calls the record_payment invoice endpoint with basic auth, the key as user and an empty
        // password, and a form-encoded body naming bank_transfer as the payment method.
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("test_local_key", "");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("transaction[payment_method]", "bank_transfer");
        standin.postForEntity(STANDIN + "/api/v2/invoices/" + invoiceId + "/record_payment", new HttpEntity<>(form, headers), Map.class);
    }
}
