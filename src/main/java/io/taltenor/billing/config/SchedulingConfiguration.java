/*
 * Runs the billing batch jobs on fixed UTC cron schedules, each guarded by a ShedLock lock so only
 * one instance runs it at a time. Weekly status reports go straight to the reporting service, and
 * the consistency check goes straight to its process. Metering and invoicing jobs first work out
 * an epoch-millisecond window, then page through contracts five at a time. They dispatch on plan
 * id and mode strings to usage metering, overage tracking, or the invoice process. The enterprise
 * jobs run in order each month: tracking runs daily at 14:00, regular invoicing runs at 15:00 on
 * the 1st, and final invoicing of cancelled contracts runs at 15:30.
 */
package io.taltenor.billing.config;

import io.micrometer.observation.annotation.Observed;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionReportingService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.process.EnterpriseOverageInvoiceProcess;
import io.taltenor.billing.processor.consistency.BillingConsistencyCheckProcess;
import io.taltenor.billing.processor.usage.EnterpriseOverageFinalInvoicingProcess;
import io.taltenor.billing.processor.usage.EnterpriseOverageInvoicingProcess;
import io.taltenor.billing.processor.usage.EnterpriseUsageMeteringService;
import io.taltenor.billing.processor.usage.SelfServiceUsageMeteringService;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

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
import org.springframework.util.CollectionUtils;

/**
 * The default lock ceiling only applies to a lock that sets no lockAtMostFor of its own, and every
 * job here sets one.
 */
@Configuration
@EnableScheduling
@EnableSchedulerLock(defaultLockAtMostFor = "PT5M")
@Slf4j
public class SchedulingConfiguration {

    public static final String TALTENOR_FREEMIUM_PLAN_ID = "Taltenor-Freemium";
    private static final String TALTENOR_PAY_AS_YOU_GO_PLAN_ID = "Taltenor-Pay-As-You-Go";
    private static final String TALTENOR_ENTERPRISE_PLAN_ID = "Taltenor-Enterprise";
    /**
     * The three mode strings below are compared in the switch of processEnterpriseOverages, and
     * two of them are also passed on as the invoice type.
     */
    private static final String INVOICING = "INVOICING";
    private static final String FINAL_INVOICING = "FINAL_INVOICING";
    private static final String TRACKING = "TRACKING";

    /**
     * Collaborators supplied through the constructor; every invoice in this class is created
     * through overageInvoicingProcess.
     */
    private final SelfServiceSubscriptionReportingService selfServiceSubscriptionReportingService;
    private final SelfServiceUsageMeteringService selfServiceUsageMeteringService;
    private final EnterpriseUsageMeteringService enterpriseUsageMeteringService;
    private final ContractService contractService;
    private final OverageSubscriptionService overageSubscriptionService;
    private final EnterpriseOverageInvoicingProcess enterpriseOverageInvoicingProcess;
    private final EnterpriseOverageFinalInvoicingProcess enterpriseOverageFinalInvoicingProcess;
    private final BillingConsistencyCheckProcess billingConsistencyCheckProcess;
    private final EnterpriseOverageInvoiceProcess overageInvoicingProcess;

    @Autowired
    public SchedulingConfiguration(SelfServiceSubscriptionReportingService selfServiceSubscriptionReportingService,
                                   SelfServiceUsageMeteringService selfServiceUsageMeteringService,
                                   EnterpriseUsageMeteringService enterpriseUsageMeteringService,
                                   OverageSubscriptionService overageSubscriptionService,
                                   EnterpriseOverageInvoicingProcess enterpriseOverageInvoicingProcess,
                                   EnterpriseOverageFinalInvoicingProcess enterpriseOverageFinalInvoicingProcess,
                                   BillingConsistencyCheckProcess billingConsistencyCheckProcess,
                                   ContractService contractService,
                                   EnterpriseOverageInvoiceProcess overageInvoicingProcess) {
        this.selfServiceSubscriptionReportingService = selfServiceSubscriptionReportingService;
        this.selfServiceUsageMeteringService = selfServiceUsageMeteringService;
        this.enterpriseUsageMeteringService = enterpriseUsageMeteringService;
        this.overageSubscriptionService = overageSubscriptionService;
        this.enterpriseOverageInvoicingProcess = enterpriseOverageInvoicingProcess;
        this.enterpriseOverageFinalInvoicingProcess = enterpriseOverageFinalInvoicingProcess;
        this.billingConsistencyCheckProcess = billingConsistencyCheckProcess;
        this.contractService = contractService;
        this.overageInvoicingProcess = overageInvoicingProcess;
    }

    /**
     * The cron expression resolves to "-" outside the production profile, and Spring treats "-" as
     * a disabled trigger. lockAtLeastFor keeps the lock held for five minutes even after a fast
     * run, so a second instance firing on the same tick is skipped.
     */
    @Observed(name="self-service-subscription-freemium-weekly-status")
    @Scheduled(cron = "#{environment.matchesProfiles('production') ? '0 0 6 * * MON' : '-'}", zone="UTC")
    @SchedulerLock(name = "FreemiumWeeklyStatus",
            lockAtLeastFor = "PT5M", lockAtMostFor = "PT15M")
    @Profile("production")
    public void selfServiceSubscriptionFreemiumWeeklyStatus() {
        log.info("Scheduled Job 'FreemiumWeeklyStatus' run started");
        selfServiceSubscriptionReportingService.sendWeeklyStatusReport(TALTENOR_FREEMIUM_PLAN_ID, Instant.now());
        log.info("Scheduled Job 'FreemiumWeeklyStatus' run completed");
    }

    /**
     * This runs half an hour after the Freemium report under its own lock name, so the two reports
     * never contend for one lock.
     */
    @Observed(name="self-service-subscription-PAYG-weekly-status")
    @Scheduled(cron = "#{environment.matchesProfiles('production') ? '0 30 6 * * MON' : '-'}", zone="UTC")
    @SchedulerLock(name = "PayAsYouGoWeeklyStatus",
            lockAtLeastFor = "PT5M", lockAtMostFor = "PT15M")
    @Profile("production")
    public void selfServiceSubscriptionPAYGWeeklyStatus() {
        log.info("Scheduled Job 'PayAsYouGoWeeklyStatus' run started");
        selfServiceSubscriptionReportingService.sendWeeklyStatusReport(TALTENOR_PAY_AS_YOU_GO_PLAN_ID, Instant.now());
        log.info("Scheduled Job 'PayAsYouGoWeeklyStatus' run completed");
    }

    /**
     * The daily PAYG job runs at midnight UTC in every profile. It passes the combined mode
     * "TRACKING-INVOICING", but the PAYG branch of execute never reads the mode.
     */
    @Observed(name="post-selfservice-subscription-network-component-usage")
    @Scheduled(cron = "0 0 0 * * *", zone="UTC")
    @SchedulerLock(name = "PayAsYouGoUsageMeteringDaily",
            lockAtLeastFor = "PT15M", lockAtMostFor = "PT45M")
    public void postSelfServiceSubscriptionNetworkComponentUsage() {
        log.info("Scheduled Job 'PayAsYouGoUsageMeteringDaily' run started");
        // Truncating to the hour strips the minutes and seconds of scheduler jitter. A run firing
        // at 00:00:03 becomes 00:00:00 of the same day.
        LocalDateTime localDate = LocalDateTime.
                ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS), ZoneId.of("UTC"));

        // The window is the 24 hours ending at the truncated hour. For a run on day D at 00:00,
        // from is D-1 00:00 and to is D 00:00, both as epoch milliseconds in UTC.
        execute(localDate.minus(1, ChronoUnit.DAYS)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli(), localDate.toInstant(ZoneOffset.UTC).toEpochMilli(), TALTENOR_PAY_AS_YOU_GO_PLAN_ID,
                TRACKING+"-"+INVOICING);

        log.info("Scheduled Job 'PayAsYouGoUsageMeteringDaily' run completed");
    }

    /**
     * Enterprise overage tracking runs at 14:00 UTC, one hour before the monthly invoicing job on
     * the 1st.
     */
    @Observed(name="post-enterprise-subscription-overages")
    @Scheduled(cron = "0 0 14 * * *", zone="UTC")
    @SchedulerLock(name = "EnterpriseSubscriptionOverageMeteringDaily",
            lockAtLeastFor = "PT15M", lockAtMostFor = "PT45M")
    public void postEnterpriseSubscriptionOverages() {
        log.info("Scheduled Job 'EnterpriseSubscriptionOverageMeteringDaily' run started");
        LocalDateTime localDate = LocalDateTime.
                ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS), ZoneId.of("UTC"));
        // Both ends are snapped to midnight with LocalTime.MIN, so the window is the previous
        // whole UTC day whatever hour the job runs. A 14:00 run on day D covers D-1 00:00 up to D
        // 00:00.
        execute(localDate.minus(1, ChronoUnit.DAYS).with(LocalTime.MIN)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli(), localDate.with(LocalTime.MIN)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli(), TALTENOR_ENTERPRISE_PLAN_ID,
                TRACKING);
        log.info("Scheduled Job 'EnterpriseSubscriptionOverageMeteringDaily' run completed");
    }

    @Observed(name="submit-enterprise-subscription-overages-for-invoicing")
    @Scheduled(cron = "0 0 15 1 1/1 *", zone="UTC") // Scheduled on 1st day every month at 15:00:00
    @SchedulerLock(name = "EnterpriseSubscriptionOverageMonthlySubmit",
            lockAtLeastFor = "PT15M", lockAtMostFor = "PT45M")
    public void submitEnterpriseSubscriptionOveragesForInvoicing() {
        log.info("Scheduled Job 'EnterpriseSubscriptionOverageMonthlySubmit' run started");
        //Invoicing for overage subscriptions one hour after tracking start
        LocalDateTime firstDayHourTwoOfMonth = LocalDateTime.
                ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS), ZoneId.of("UTC"));
        // For a run on the 1st at 15:00, minusDays(1) lands on the last day of the previous month,
        // withDayOfMonth(1) moves back to its first day, and MIN gives 00:00 of that day.
        Long firstDayHourMinOfPreviousMonthEpoch = firstDayHourTwoOfMonth
                .minusDays(1) // Intentionally removing 1 day to get last day of previous month
                .withDayOfMonth(1) // Now we are within previous month and calculating min, max time of the month
                .with(LocalTime.MIN) // 00:00:00
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        // LocalTime.MAX carries nanoseconds, but toEpochMilli truncates them, so the upper bound
        // becomes 23:59:59.999 of the previous month's last day. That makes an inclusive end
        // rather than the next month's midnight.
        Long lastDayHourMaxOfPreviousMonthEpoch = firstDayHourTwoOfMonth
                .minusDays(1) // Intentionally removing 1 day to get last day of previous month
                .with(LocalTime.MAX) // 23:59:59.999999999
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        // INVOICING routes every page through generateRegularInvoice for the whole previous month.
        execute(firstDayHourMinOfPreviousMonthEpoch,lastDayHourMaxOfPreviousMonthEpoch,
                TALTENOR_ENTERPRISE_PLAN_ID,INVOICING);
        log.info("Scheduled Job 'EnterpriseSubscriptionOverageMonthlySubmit' run completed");
    }

    @Observed(name="submit-cancelled-enterprise-subscription-overages-for-invoicing")
    @Scheduled(cron = "0 30 15 1 1/1 *", zone="UTC") // Scheduled on 1st day every month at 15:30:00
    @SchedulerLock(name = "CancelledEnterpriseSubscriptionOverageMonthlySubmit",
            lockAtLeastFor = "PT15M", lockAtMostFor = "PT30M")
    public void submitEnterpriseCancelledSubscriptionOveragesForInvoicing() {
        log.info("Scheduled Job 'CancelledEnterpriseSubscriptionOverageMonthlySubmit' run started");
        //Invoicing for cancelled overage subscriptions within the current month
        LocalDateTime firstDayHourTwoThirtyOfMonth = LocalDateTime.
                ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS), ZoneId.of("UTC"));
        // These two bounds span the current run day, 00:00 to 23:59:59.999 UTC. They select which
        // contracts count as cancelled, not which usage is billed.
        Long firstDayHourMinOfMonth = firstDayHourTwoThirtyOfMonth
                .with(LocalTime.MIN) // 00:00:00
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        Long firstDayHourMaxOfMonth = firstDayHourTwoThirtyOfMonth
                .with(LocalTime.MAX) // 23:59:59.999999999
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        // The billing window is the previous calendar month, built the same way as in the monthly
        // submit job. So contracts cancelled today are finally invoiced for last month's overages.
        Long firstDayHourMinOfPreviousMonthEpoch = firstDayHourTwoThirtyOfMonth
                .minusDays(1) // Intentionally removing 1 day to get last day of previous month
                .withDayOfMonth(1) // Now we are within previous month and calculating min, max time of the month
                .with(LocalTime.MIN) // 00:00:00
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        Long lastDayHourMaxOfPreviousMonthEpoch = firstDayHourTwoThirtyOfMonth
                .minusDays(1) // Intentionally removing 1 day to get last day of previous month
                .with(LocalTime.MAX) // 23:59:59.999999999
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        log.info("Tracking overages for - [Plan id : {}] cancelled between [From time : {}] [To time :{}]", TALTENOR_ENTERPRISE_PLAN_ID,
                Instant.ofEpochMilli(firstDayHourMinOfMonth), Instant.ofEpochMilli(firstDayHourMaxOfMonth));
        // Pages are zero-based and five contracts wide. Each page is invoiced before the next one
        // is fetched.
        int page = 0;
        int size = 5;
        while (true) {
            log.info("Finding active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]", TALTENOR_ENTERPRISE_PLAN_ID, page, size);
            Page<Contract> contracts = contractService.listCancelledContracts(TALTENOR_ENTERPRISE_PLAN_ID,
                    firstDayHourMinOfMonth, firstDayHourMaxOfMonth, PageRequest.of(page, size));
            // A null page or an empty page ends the loop. If that happens on page zero, no invoice
            // is created and the completion message is not logged.
            if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                log.warn("Cancelled contracts not found for the plan : {} between {} and {}", TALTENOR_ENTERPRISE_PLAN_ID,
                        Instant.ofEpochMilli(firstDayHourMinOfMonth), Instant.ofEpochMilli(firstDayHourMaxOfMonth));
                break;
            }
            else {
                // Post Cancelled Enterprise Subscription overages for invoicing
                processEnterpriseOverages(firstDayHourMinOfPreviousMonthEpoch,lastDayHourMaxOfPreviousMonthEpoch,
                        TALTENOR_ENTERPRISE_PLAN_ID,FINAL_INVOICING,contracts);
                // The page index is advanced before the isLast check, so the loop stops on the
                // final non-empty page without an extra empty query.
                page++;
                if (contracts.isLast()) {
                    log.info("Scheduled Job 'CancelledEnterpriseSubscriptionOverageMonthlySubmit' run completed");
                    break;
                }
            }
        }
    }

    /**
     * The consistency check runs daily at 03:00 UTC and gets the current instant as its reference
     * time.
     */
    @Observed(name="billing-account-contracts-consistency-check")
    @Scheduled(cron = "0 0 3 * * *", zone="UTC")
    @SchedulerLock(name = "CheckBillingAccountContractConsistency",
            lockAtLeastFor = "PT15M", lockAtMostFor = "PT45M")
    public void checkBillingAccountContractConsistency() {
        log.info("Scheduled Job 'CheckBillingAccountContractConsistency' run started");
        billingConsistencyCheckProcess.execute(Instant.now());
        log.info("Scheduled Job 'CheckBillingAccountContractConsistency' run completed");
    }

    /**
     * Pages through the contracts that listContracts returns for the plan, five at a time, and
     * hands each page to the handler for that plan. The loop ends on a null or empty page or after
     * the page marked last.
     */
    private void execute(Long fromTimeEpochMs, Long toTimeEpochMs, String planId, String mode) {
        log.info("Tracking overages for - [Plan id : {}] [From time : {}] [To time :{}]", planId,
                Instant.ofEpochMilli(fromTimeEpochMs), Instant.ofEpochMilli(toTimeEpochMs));
        int page = 0;
        int size = 5;
        while (true) {
            log.info("Finding active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]", planId, page, size);
            Page<Contract> contracts = contractService.listContracts(planId, false, PageRequest.of(page, size));
            if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                log.warn("Active contracts not found for the plan : {}", planId);
                break;
            }
            else {
                // Only the Enterprise and PAYG plan ids have handlers. Any other plan id is still
                // paged through but does nothing per page.
                switch (planId) {
                    case TALTENOR_ENTERPRISE_PLAN_ID:
                        // Enterprise pages also need the mode to pick tracking, regular invoicing
                        // or final invoicing.
                        processEnterpriseOverages(fromTimeEpochMs,toTimeEpochMs,planId,mode,contracts);
                        break;
                    case TALTENOR_PAY_AS_YOU_GO_PLAN_ID:
                        selfServiceUsageMeteringService.postSelfServiceSubscriptionNetworkComponentUsage(planId,
                                fromTimeEpochMs,toTimeEpochMs,contracts.getContent());
                        break;
                    default:
                }
                page++;
                if (contracts.isLast()) {
                    break;
                }
            }
        }
    }

    /**
     * Chooses the enterprise action from the mode string; any other mode does nothing for the
     * page. TRACKING posts usage for the page's contracts, and both invoicing modes build an
     * invoice context from the same window and contracts.
     */
    private void processEnterpriseOverages(Long fromTimeEpochMs, Long toTimeEpochMs, String planId, String mode,
                                           Page<Contract> contracts) {
        switch (mode) {
            case TRACKING:
                enterpriseUsageMeteringService.postEnterpriseSubscriptionOverage(planId,
                        fromTimeEpochMs,toTimeEpochMs,contracts.getContent());
                break;
            case INVOICING:
                generateRegularInvoice(fromTimeEpochMs,toTimeEpochMs,contracts,false);
                break;
            case FINAL_INVOICING:
                generateFinalInvoice(fromTimeEpochMs,toTimeEpochMs,contracts,true);
                break;
            default:
        }
    }

    /**
     * The invoice type is fixed to INVOICING here; the boolean argument is not read.
     */
    private void generateRegularInvoice(Long fromTimeEpochMs, Long toTimeEpochMs, Page<Contract> contracts, boolean isFinalInvoicing) {
        // Create overage invoice context
        EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext =
                EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext.builder()
                        .fromTimeEpochMs(fromTimeEpochMs)
                        .toTimeEpochMs(toTimeEpochMs)
                        .invoiceType(INVOICING)
                        .contracts(contracts.getContent())
                        .build();
        overageInvoicingProcess.createOverageInvoice(enterpriseOverageInvoiceContext);
    }

    /**
     * The invoice type is fixed to FINAL_INVOICING here; the boolean argument is not read.
     */
    private void generateFinalInvoice(Long fromTimeEpochMs, Long toTimeEpochMs,
                                      Page<Contract> contracts, boolean isFinalInvoicing) {
        // Create final overage invoice context
        EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext =
                EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext.builder()
                        .fromTimeEpochMs(fromTimeEpochMs)
                        .toTimeEpochMs(toTimeEpochMs)
                        .invoiceType(FINAL_INVOICING)
                        .contracts((contracts.getContent()))
                        .build();
        overageInvoicingProcess.createOverageInvoice(enterpriseOverageInvoiceContext);
    }
}
