/*
 * Runs scheduled jobs that create and remove banners for invoices that have fallen due and for
 * billing accounts left without active contracts. Each daily job pages through contracts or
 * accounts, collects invoices or contract sets from the domain services, skips items that already
 * have a matching banner, and builds a string map of attributes that the banner client turns into
 * a banner. The half-hourly state check reads this domain's banners back and deletes them once the
 * invoice has nothing due or the account has contracts again. That check relies on the attribute
 * keys written when each banner was created. Scheduled runs happen only under the sandbox, staging
 * and production profiles, and a scheduler lock keeps several instances from running the same job
 * at once.
 */
package io.taltenor.billing.config;

import io.micrometer.observation.annotation.Observed;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.banner.Banner;
import io.taltenor.billing.domain.banner.BannerServiceClient;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.invoice.Invoice;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.rules.InvoiceRulesService;
import io.taltenor.billing.service.AuthUtilService;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;
import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Configuration
@Service
@EnableScheduling
@Slf4j
@EnableSchedulerLock(defaultLockAtMostFor = "PT5M")
public class BannerSchedulingConfiguration {

    /**
     * Template identifiers sent under the TEMPLATE_ID key; each publish method picks exactly one.
     */
    private static final String INVOICE_DUE_BANNER_TEMPLATE_ID = "66582cd1-5f1b-4f28-b059-424e9290ae7a";
    private static final String INVOICE_DUE_REMINDER_BANNER_TEMPLATE_ID = "27a28d15-e738-11ed-80fd-0242ac110002";
    private static final String CONTRACT_EXPIRED_BANNER_TEMPLATE_ID = "3363fb46-e10d-494b-a9a9-be8df016651c";
    /**
     * Banner types are compared against Banner.getType() both when skipping duplicates and when
     * choosing a case in checkUpdateBannerState.
     */
    public static final String INVOICE_DUE_BANNER_TYPE = "INVOICE-DUE";
    public static final String CONTRACT_EXPIRED_BANNER_TYPE = "CONTRACT-EXPIRED";
    /**
     * Only banners whose domain equals this value are examined by checkUpdateBannerState.
     */
    public static final String BILLING_DOMAIN = "io.taltenor.billing";
    private final AccountService accountService;
    private final ContractService contractService;
    private final InvoiceService invoiceService;
    private final InvoiceRulesService invoiceRulesService;
    private final BannerServiceClient bannerServiceClient;
    private final AuthUtilService authUtilService;

    /**
     * Keys of the banner command map; the same keys are read back from a banner's key domain
     * attributes. Renaming one breaks duplicate detection and the cleanup in
     * checkUpdateBannerState.
     */
    public enum BannerConstants {
        INVOICE_NO("invoiceNo"),
        SUBSCRIPTION_ID("subscriptionId"),
        BILLING_ACCOUNT_ID("billingAccountId"),
        INVOICE_AMOUNT("invoiceAmount"),
        INVOICE_DUE_DATE("invoiceDueDate"),
        GRACE_PERIOD_DATE("gracePeriodDate"),
        GRACE_PERIOD_DAYS("gracePeriodDays"),
        TARGET_ID("targetId"),
        TEMPLATE_ID("templateId"),
        VISIBILITY_PATH("visibilityPath");

        @Getter
        private final String name;

        BannerConstants(String name) {
            this.name = name;
        }
    }

    /**
     * Plans whose contracts are scanned by both invoice jobs; adding a constant adds one more plan
     * pass per run.
     */
    private enum PLANS_WITH_VALID_INVOICES {
        ENTERPRISE("Taltenor-Enterprise");
        @Getter
        private final String planId;

        PLANS_WITH_VALID_INVOICES(String planId) {
            this.planId = planId;
        }
    }

    @Autowired
    public BannerSchedulingConfiguration(AccountService accountService,
                                         ContractService contractService,
                                         InvoiceService invoiceService,
                                         InvoiceRulesService invoiceRulesService,
                                         BannerServiceClient bannerServiceClient,
                                         AuthUtilService authUtilService) {
        this.accountService = accountService;
        this.contractService = contractService;
        this.invoiceService = invoiceService;
        this.invoiceRulesService = invoiceRulesService;
        this.bannerServiceClient = bannerServiceClient;
        this.authUtilService = authUtilService;
    }

    /**
     * Builds and sends the overdue-invoice banner. The grace period comes from the plan's rules,
     * and an empty result counts as 0 days, so the grace date then equals the due date.
     */
    private void publishInvoiceDueBanner(String planId, Invoice invoice) {
        Optional<Integer> overDueInvoiceGracePeriodDays = invoiceRulesService.findOverDueInvoiceGracePeriodDays(planId);
        log.info("Invoice past due payment grace period in days : {} for billing account : {}", overDueInvoiceGracePeriodDays.orElse(0),
                invoice.getBillingAccountId());
        Map<String, String> createBannerCommand = new HashMap<>();
        createBannerCommand.put(BannerConstants.INVOICE_NO.getName(), invoice.getId());
        createBannerCommand.put(BannerConstants.SUBSCRIPTION_ID.getName(), invoice.getSubscriptionId());

        // The amount due is divided by 100 for display; for example 12345 becomes 123.45 and is
        // sent as "123.45" followed by the currency code.
        double invoiceDue = invoice.getAmountDue().intValue() / 100.0;

        createBannerCommand.put(BannerConstants.INVOICE_AMOUNT.getName(), String.format("%.2f", invoiceDue) + " " + invoice.getCurrencyCode());
        createBannerCommand.put(BannerConstants.INVOICE_DUE_DATE.getName(), "" + invoice.getDueDate());
        // Adds the grace days to the due instant; with 7 days the grace date is exactly one week
        // after the due date, printed as an ISO instant.
        createBannerCommand.put(BannerConstants.GRACE_PERIOD_DATE.getName(), invoice.getDueDate().plus(Duration.ofDays(overDueInvoiceGracePeriodDays.orElse(0))).toString());
        createBannerCommand.put(BannerConstants.GRACE_PERIOD_DAYS.getName(), "" + overDueInvoiceGracePeriodDays.orElse(0));
        createBannerCommand.put(BannerConstants.TARGET_ID.getName(), invoice.getSubscriptionId());
        createBannerCommand.put(BannerConstants.TEMPLATE_ID.getName(), INVOICE_DUE_BANNER_TEMPLATE_ID);
        // The billing account id is the one copied from the contract while collecting invoices.
        // UUID.fromString throws if it is not a valid UUID, which stops the current run.
        createBannerCommand.put(BannerConstants.VISIBILITY_PATH.getName(), authUtilService.getEnterpriseSubscriptionResourcePath(UUID.fromString(invoice.getBillingAccountId())));
        Banner banner = bannerServiceClient.createBanner(createBannerCommand);
        log.info("Create invoice due banner response : {}", banner);
    }

    /**
     * Same attributes as the due banner but without grace period fields and with the reminder
     * template.
     */
    private void publishInvoiceDueReminderBanner(String planId, Invoice invoice) {
        Map<String, String> createBannerCommand = new HashMap<>();
        createBannerCommand.put(BannerConstants.INVOICE_NO.getName(), invoice.getId());
        createBannerCommand.put(BannerConstants.SUBSCRIPTION_ID.getName(), invoice.getSubscriptionId());

        double invoiceDue = invoice.getAmountDue().intValue() / 100.0;

        createBannerCommand.put(BannerConstants.INVOICE_AMOUNT.getName(), String.format("%.2f", invoiceDue) + " " + invoice.getCurrencyCode());
        createBannerCommand.put(BannerConstants.INVOICE_DUE_DATE.getName(), "" + invoice.getDueDate());
        createBannerCommand.put(BannerConstants.TARGET_ID.getName(), invoice.getSubscriptionId());
        createBannerCommand.put(BannerConstants.TEMPLATE_ID.getName(), INVOICE_DUE_REMINDER_BANNER_TEMPLATE_ID);
        createBannerCommand.put(BannerConstants.VISIBILITY_PATH.getName(), authUtilService.getEnterpriseSubscriptionResourcePath(UUID.fromString(invoice.getBillingAccountId())));
        Banner banner = bannerServiceClient.createBanner(createBannerCommand);
        log.info("Create invoice due reminder banner response : {} for plan : {}", banner, planId);
    }

    /**
     * The map is always built, but it is sent only for accounts in Enterprise billing mode; other
     * accounts get no banner.
     */
    private void publishContractExpiredBanner(Account account) {
        Map<String, String> createBannerCommand = new HashMap<>();
        createBannerCommand.put(BannerConstants.BILLING_ACCOUNT_ID.getName(), account.getId().toString());
        createBannerCommand.put(BannerConstants.TARGET_ID.getName(), account.getId().toString());
        createBannerCommand.put(BannerConstants.TEMPLATE_ID.getName(), CONTRACT_EXPIRED_BANNER_TEMPLATE_ID);
        if (BillingMode.Enterprise.equals(account.getBillingMode())) {
            createBannerCommand.put(BannerConstants.VISIBILITY_PATH.getName(), authUtilService.getBillingAccountResourcePath(account.getId()));
            Banner banner = bannerServiceClient.createBanner(createBannerCommand);
            log.info("Create contract expired banner response : {}", banner);
        }
    }

    /**
     * The SpEL cron gives "0 0 13 * * *" (13:00 UTC daily) under the listed profiles and "-"
     * otherwise, which disables the trigger. The lock holds at least 15 minutes so another
     * instance firing at the same moment skips the run.
     */
    @Observed(name = "invoice-due-banners")
    @Scheduled(cron = "#{environment.matchesProfiles('sandbox', 'staging', 'production') ? '0 0 13 * * *' : '-'}", zone = "UTC")
    @SchedulerLock(name = "CheckInvoiceDueDaily", lockAtLeastFor = "PT15M", lockAtMostFor = "PT45M")
    @Profile({"sandbox", "staging", "production"})
    public void createInvoiceDueBanner() {
        // Truncating to the hour does not change the day, so the window below always runs from
        // 00:00:00.000 to 23:59:59.999 of the current UTC day.
        final LocalDateTime localDate = LocalDateTime.ofInstant(
                Instant.now().truncatedTo(ChronoUnit.HOURS),
                ZoneId.of("UTC"));

        // LocalTime.MAX has nanosecond precision, and toEpochMilli drops the nanoseconds, so the
        // upper bound ends at .999 milliseconds.
        for (PLANS_WITH_VALID_INVOICES plan : PLANS_WITH_VALID_INVOICES.values())
            findInvoicesDueAndCreateBanner(localDate.with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli(),
                    localDate.with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli(),
                    plan.getPlanId());
    }

    /**
     * Scans every contract of the plan in pages of five and publishes a due banner for each
     * invoice that has an amount due, is due inside the inclusive window, and has no banner for
     * the same invoice number.
     */
    public void findInvoicesDueAndCreateBanner(Long fromTimeEpochMs, Long toTimeEpochMs, String planId) {
        log.info("Tracking invoice that turned due for - [Plan id : {}] [From time : {}] [To time :{}]",
                planId,
                Instant.ofEpochMilli(fromTimeEpochMs),
                Instant.ofEpochMilli(toTimeEpochMs));
        // Contracts whose provider id appears in this list are skipped entirely.
        List<String> excludeProfileList = getProfileExclusionList(planId);
        int page = 0;
        int size = 5;
        while (true) {
            log.info("Finding active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]", planId, page, size);
            // The loop stops after the page marked last, or at the first null or empty page. An
            // empty page after earlier pages also logs the not-found warning.
            Page<Contract> contracts = contractService.listContracts(planId, false, PageRequest.of(page, size));
            if (Objects.nonNull(contracts) && !CollectionUtils.isEmpty(contracts.getContent())) {
                log.info("Active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ] : {}", planId, page, size,
                        contracts.getContent());
                // Each contract's product id fetches up to 100 invoices. Each invoice is rebuilt
                // with the contract's account id so the publish step can derive the visibility
                // path. The bounds are widened by 1 ms because isAfter and isBefore are strict, so
                // invoices due exactly at either end are included.
                contracts.stream()
                        .filter(contract -> !excludeProfileList.contains(contract.getProviderId()))
                        .flatMap(contract -> {
                            List<Invoice> invoices = invoiceService.find(contract.getProductId(), 100);
                            return invoices.stream().map(invoice -> invoice.toBuilder().billingAccountId(contract.getAccountId().toString()).build());
                        })
                        .filter(invoice -> invoice.getAmountDue().intValue() > 0)
                        .filter(invoice -> invoice.getDueDate().isAfter(Instant.ofEpochMilli(fromTimeEpochMs - 1))
                                && invoice.getDueDate().isBefore(Instant.ofEpochMilli(toTimeEpochMs + 1)))
                        .filter(invoice -> {
                            // A banner counts as a duplicate only if it is listed for the
                            // subscription, has the INVOICE-DUE type and carries the same invoice
                            // number. A banner for an older invoice does not block a new one.
                            log.info("Check if an active invoice due banner exists for invoice id : {}", invoice.getId());
                            return bannerServiceClient
                                    .findBanner(Collections.singletonList(invoice.getSubscriptionId()))
                                    .stream()
                                    .noneMatch(banner -> INVOICE_DUE_BANNER_TYPE.equals(banner.getType()) && invoice.getId().equals(banner.getKeyDomainAttributes().get(BannerSchedulingConfiguration.BannerConstants.INVOICE_NO.getName())));
                        })
                        .forEach(invoice -> publishInvoiceDueBanner(planId, invoice));
                // The page counter is advanced before the isLast check, so it is ready for the
                // next request.
                page++;
                if (contracts.isLast()) {
                    return;
                }
            } else {
                log.warn("Active contracts not found for the plan : {}", planId);
                return;
            }
        }
    }

    /**
     * Checks invoices against the current instant; converting through a UTC offset leaves the
     * millisecond value unchanged.
     */
    @Observed(name = "invoice-due-reminder-banners")
    public void createInvoiceDueReminderBanner() {
        for (PLANS_WITH_VALID_INVOICES plan : PLANS_WITH_VALID_INVOICES.values())
            findInvoicesCreateInvoiceDueReminderBanner(Instant.now().atOffset(ZoneOffset.UTC).toInstant().toEpochMilli(),
                    plan.getPlanId());
    }

    /**
     * Finds posted invoices due exactly the plan's reminder days ahead and publishes a reminder
     * banner for each. No exclusion list and no existing-banner check apply here.
     */
    public void findInvoicesCreateInvoiceDueReminderBanner(Long currentTimeEpochMs,
                                                           String planId) {
        // An empty reminder setting means 0 days, so the window becomes today.
        Optional<Integer> invoiceDueReminderDays = invoiceRulesService.findInvoiceDueReminderDays(planId);
        final LocalDateTime localDate = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(currentTimeEpochMs).truncatedTo(ChronoUnit.HOURS),
                ZoneId.of("UTC"));

        // Example: with 3 reminder days, a run at any hour of day D covers due instants from
        // 00:00:00.000 to 23:59:59.999 UTC on day D+3.
        long fromTimeEpochMs = localDate.with(LocalTime.MIN).plusDays(invoiceDueReminderDays.orElse(0)).toInstant(ZoneOffset.UTC).toEpochMilli();
        long toTimeEpochMs = localDate.with(LocalTime.MAX).plusDays(invoiceDueReminderDays.orElse(0)).toInstant(ZoneOffset.UTC).toEpochMilli();

        log.info("Tracking invoice that will turn due for - [Plan id : {}] [From time : {}] [To time :{}]",
                planId,
                Instant.ofEpochMilli(fromTimeEpochMs),
                Instant.ofEpochMilli(toTimeEpochMs));
        int page = 0;
        int size = 5;
        while (true) {
            log.info("Finding active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]", planId, page, size);
            Page<Contract> contracts = contractService.listContracts(planId, false, PageRequest.of(page, size));
            if (Objects.nonNull(contracts) && !CollectionUtils.isEmpty(contracts.getContent())) {
                log.info("Active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ] : {}", planId, page, size,
                        contracts.getContent());
                // Invoices are rebuilt with the contract's account id as in the due scan. Only
                // invoices whose status string equals the POSTED status name are kept, and the
                // same inclusive millisecond bounds apply.
                contracts.stream()
                        .flatMap(contract -> {
                            List<Invoice> invoices = invoiceService.find(contract.getProductId(), 100);
                            return invoices.stream().map(invoice -> invoice.toBuilder().billingAccountId(contract.getAccountId().toString()).build());
                        })
                        .filter(invoice -> com.chargebee.models.Invoice.Status.POSTED.name().equals(invoice.getStatus()))
                        .filter(invoice -> invoice.getDueDate().isAfter(Instant.ofEpochMilli(fromTimeEpochMs - 1))
                                && invoice.getDueDate().isBefore(Instant.ofEpochMilli(toTimeEpochMs + 1)))
                        .forEach(invoice -> publishInvoiceDueReminderBanner(planId, invoice));
                page++;
                if (contracts.isLast()) {
                    return;
                }
            } else {
                log.warn("Active contracts not found for the plan : {}", planId);
                return;
            }
        }
    }

    /**
     * Runs at 14:00 UTC daily under the listed profiles, an hour after the invoice job, under its
     * own lock name.
     */
    @Observed(name = "expired-contract-banners")
    @Scheduled(cron = "#{environment.matchesProfiles('sandbox', 'staging', 'production') ? '0 0 14 * * *' : '-'}", zone = "UTC")
    @SchedulerLock(name = "CheckExpiredContractsDaily", lockAtLeastFor = "PT15M", lockAtMostFor = "PT45M")
    @Profile({"sandbox", "staging", "production"})
    public void createExpiredContractBanner() {
        findAccountsWithoutActiveContracts();
    }

    /**
     * Pages through accounts ten at a time and publishes a contract expired banner for each active
     * account with no contracts returned. The do-while always requests page 0, even when no
     * accounts exist.
     */
    public void findAccountsWithoutActiveContracts() {
        int page = 0;
        int size = 10;
        Page<Account> accounts;
        do {
            // The returned page is also filtered on isActive, so only accounts that the service
            // returns and that report themselves active are considered.
            accounts = accountService.listAccounts(true, PageRequest.of(page, size));
            accounts.stream()
                    .filter(Account::isActive)
                    .map(account -> {
                        // An empty or null set maps the account through; otherwise it becomes null
                        // and is dropped by the next filter.
                        Set<Contract> contractsByAccountId = contractService.findContract(account.getId(), true);
                        if (CollectionUtils.isEmpty(contractsByAccountId)) {
                            return account;
                        }
                        return null;
                    })
                    .filter(Objects::nonNull)
                    .filter(account -> {
                        // Any CONTRACT-EXPIRED banner targeted at the account suppresses a new
                        // one, whatever its attributes.
                        log.info("Check if an active contract expired banner exists for billing account : {}", account.getId());
                        return bannerServiceClient
                                .findBanner(Collections.singletonList(account.getId().toString()))
                                .stream()
                                .noneMatch(banner -> CONTRACT_EXPIRED_BANNER_TYPE.equals(banner.getType()));
                    })
                    .forEach(this::publishContractExpiredBanner);
            // The page counter is advanced inside the loop; the do-while exits when the page just
            // processed is the last.
            page++;
        } while (!accounts.isLast());
    }

    /**
     * Every 30 minutes under the listed profiles, this removes banners whose condition no longer
     * holds.
     */
    @Observed(name = "check-update-banner-state")
    @Scheduled(cron = "#{environment.matchesProfiles('sandbox', 'staging', 'production') ? '0 */30 * * * ?' : '-'}", zone = "UTC")
    @SchedulerLock(name = "CheckUpdateBannerState", lockAtLeastFor = "PT10M", lockAtMostFor = "PT20M")
    @Profile({"sandbox", "staging", "production"})
    public void checkUpdateBannerState() {
        // Banners are requested with an empty target list, then narrowed to this domain before
        // choosing by type.
        bannerServiceClient.findBanner(Collections.emptyList()).stream().filter(banner -> BILLING_DOMAIN.equals(banner.getDomain()))
                .forEach(banner -> {
                    switch (banner.getType()) {
                        case INVOICE_DUE_BANNER_TYPE -> {
                            // The invoice is located by the subscription id and invoice number
                            // stored when the due banner was published.
                            Invoice invoice = invoiceService.get(
                                    banner.getKeyDomainAttributes().get(BannerConstants.SUBSCRIPTION_ID.getName()),
                                    banner.getKeyDomainAttributes().get(BannerConstants.INVOICE_NO.getName()));
                            // A missing invoice leaves the banner in place; only a found invoice
                            // with zero due removes it.
                            if (Objects.nonNull(invoice) && invoice.getAmountDue().intValue() == 0) {
                                bannerServiceClient.deleteBanner(banner.getId());
                            }
                        }
                        case CONTRACT_EXPIRED_BANNER_TYPE -> {
                                // The account id stored under BILLING_ACCOUNT_ID must be a valid
                                // UUID, or UUID.fromString throws and ends the whole pass.
                                Set<Contract> contractsByAccountId = contractService.findContract(
                                        UUID.fromString(banner.getKeyDomainAttributes().get(BannerConstants.BILLING_ACCOUNT_ID.getName())), true);
                                // Any contract now found for the account means the expired state
                                // has ended, so the banner is deleted.
                                if (!CollectionUtils.isEmpty(contractsByAccountId)) {
                                    bannerServiceClient.deleteBanner(banner.getId());
                                }
                        }
                        // Arrow cases do not fall through, so only unmatched types reach this
                        // warning.
                        default -> log.warn("Banner type : {} not supported", banner.getType());
                    }
                });
    }

    /**
     * The rule value is read as comma-separated entries, and the part after the first colon of
     * each is kept. For example "a:p1,b:p2" yields [p1, p2]. An absent rule yields an empty list,
     * so nothing is excluded.
     */
    private List<String> getProfileExclusionList(String planId) {
        Optional<String> profileExclusion = invoiceRulesService.findProfileExclusionList(planId);
        return profileExclusion.isPresent() ? Arrays.stream(profileExclusion.get().split(",")).map(data -> data.split(":")[1]).collect(Collectors.toList()) : List.of();
    }

}
