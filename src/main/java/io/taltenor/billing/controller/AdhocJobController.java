/*
 * Exposes POST endpoints that start billing jobs by hand: overage invoicing, final invoicing for
 * cancelled contracts, daily overage metering, overdue-invoice and expired-contract banners, and a
 * billing consistency check. Most overage endpoints first check the plan id against the nested
 * plan enum, then ask AuthUtilService to authorize the caller. They turn one epoch timestamp into
 * a UTC month or day window and walk contracts from ContractService in pages of five. Each page
 * goes either contract by contract to a process's createAndExecute with a string parameter map, or
 * as a whole list to EnterpriseOverageInvoiceProcess through a builder context.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.config.BannerSchedulingConfiguration;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.process.EnterpriseOverageInvoiceProcess;
import io.taltenor.billing.processor.consistency.BillingConsistencyCheckProcess;
import io.taltenor.billing.processor.usage.EnterpriseOverageFinalInvoicingProcess;
import io.taltenor.billing.processor.usage.EnterpriseOverageInvoicingProcess;
import io.taltenor.billing.processor.usage.EnterpriseUsageMeteringService;
import io.taltenor.billing.service.AuthUtilService;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
public class AdhocJobController {

    /**
     * SLF4J message templates shared by several endpoints; each {} is filled by the matching log
     * argument, in order.
     */
    private static final String FIRST_DAY_OF_MONTH = "First day of month in epoch : {}";
    private static final String LAST_DAY_OF_MONTH = "last day of month in epoch : {}";
    private static final String ACTIVE_CONTRACTS = "Finding active contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]";
    private static final String ACTIVE_CONTRACT_NOT_FOUND = "Active contracts not found for the plan : {}";
    private static final String REPORTING_ERROR = "Error executing overage invoice and reporting process";
    /**
     * Collaborators are injected once through the constructor and never reassigned, so every
     * request to this controller uses the same instances.
     */
    private final BillingConsistencyCheckProcess billingConsistencyCheckProcess;
    private final EnterpriseOverageInvoicingProcess enterpriseOverageInvoicingProcess;
    private final EnterpriseOverageFinalInvoicingProcess enterpriseOverageFinalInvoicingProcess;
    private final EnterpriseUsageMeteringService enterpriseUsageMeteringService;
    private final ContractService contractService;
    private final AuthUtilService authUtilService;
    private final BannerSchedulingConfiguration bannerSchedulingConfiguration;

    private final EnterpriseOverageInvoiceProcess overageInvoiceProcess;

    /**
     * Spring calls this constructor with one bean per parameter; the parameter order differs from
     * the field order, but each field is set by name.
     */
    @Autowired
    public AdhocJobController(ContractService contractService, EnterpriseOverageInvoicingProcess enterpriseOverageInvoicingProcess, EnterpriseOverageFinalInvoicingProcess enterpriseOverageFinalInvoicingProcess, EnterpriseUsageMeteringService enterpriseUsageMeteringService, BillingConsistencyCheckProcess billingConsistencyCheckProcess, AuthUtilService authUtilService, BannerSchedulingConfiguration bannerSchedulingConfiguration, EnterpriseOverageInvoiceProcess overageInvoiceProcess) {
        this.contractService = contractService;
        this.enterpriseOverageInvoicingProcess = enterpriseOverageInvoicingProcess;
        this.enterpriseOverageFinalInvoicingProcess = enterpriseOverageFinalInvoicingProcess;
        this.enterpriseUsageMeteringService = enterpriseUsageMeteringService;
        this.billingConsistencyCheckProcess = billingConsistencyCheckProcess;
        this.authUtilService = authUtilService;
        this.bannerSchedulingConfiguration = bannerSchedulingConfiguration;
        this.overageInvoiceProcess = overageInvoiceProcess;
    }

    /**
     * Invoices the overage for one month, either for a single contract or for every contract the
     * listing returns for the plan, one contract at a time. The two parameters without
     * required=false must be present or Spring rejects the request. A missing retry binds to false
     * because it is a primitive boolean.
     */
    @PostMapping(value = "/enterprise-overage-invoices", produces = "application/json")
    public void submitOverageForInvoicing(@NotNull @RequestParam(value = "planId") String planId, @NotNull @RequestParam(value = "lastDayOfMonthEpochMs") Long lastDayOfMonthEpochMs, @RequestParam(value = "contractId", required = false) UUID contractId, @RequestParam(value = "retry", required = false) boolean retry) {

        // The plan id is checked before the caller is authorized, so an unknown plan produces
        // IllegalArgumentException even for a caller who would fail authorization.
        if (ENTERPRISE_PLANS.getByPlanId(planId) == null) {
            throw new IllegalArgumentException(String.format("%s is not a valid enterprise plan id", planId));
        }

        this.authUtilService.validateEnterpriseSubscriptionReadAll();

        // The input only sets the month and the last day. For an input at noon UTC on the 31st,
        // first becomes the 1st at 00:00:00.000 and last becomes the 31st at 23:59:59.999, because
        // LocalTime.MAX's nanoseconds are cut to milliseconds. An input on the 15th would end the
        // range on the 15th.
        LocalDateTime lastDayOfMonth = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDayOfMonthEpochMs), ZoneId.of("UTC"));
        Long firstDayOfMonthEpoch = lastDayOfMonth.withDayOfMonth(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        Long lastDayOfMonthEpoch = lastDayOfMonth.with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();

        log.info(FIRST_DAY_OF_MONTH, firstDayOfMonthEpoch);
        log.info(LAST_DAY_OF_MONTH, lastDayOfMonthEpoch);

        // Stays null when contractId is given, so the while condition is false after the first
        // pass and the single contract is handled once.
        Page<Contract> contracts = null;
        int page = 0;
        int size = 5;
        do {
            // A HashSet collapses contracts that are equal under Contract's equals, and it gives
            // no fixed processing order within a page.
            Set<Contract> contractsToProcess = new HashSet<>();
            if (contractId != null) {
                this.contractService.getContractById(contractId).ifPresent(contractsToProcess::add);
            } else {
                log.info(ACTIVE_CONTRACTS, planId, page, size);
                contracts = this.contractService.listContracts(planId, false, PageRequest.of(page, size));

                // An empty or null page ends paging here without the not-found warning below.
                if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                    break;
                }
                contractsToProcess.addAll(contracts.getContent());
            }

            // Reached empty only when the given contractId matched no contract, since an empty
            // page has already left the loop.
            if (CollectionUtils.isEmpty(contractsToProcess)) {
                log.warn(ACTIVE_CONTRACT_NOT_FOUND, planId);
                break;
            }

            contractsToProcess.forEach(contract -> {
                Map<String, String> params = new HashMap<>();
                // The same four string keys and epoch-millisecond values are what the invoicing
                // process receives for every contract; the month bounds are computed once and
                // reused.
                params.put("billingAccountId", contract.getAccountId().toString());
                params.put("contractId", contract.getId().toString());
                params.put("fromTimeEpochMs", String.valueOf(firstDayOfMonthEpoch));
                params.put("toTimeEpochMs", String.valueOf(lastDayOfMonthEpoch));

                // Catching per contract means one failing contract is logged and the remaining
                // contracts and pages still run.
                try {
                    Map<String, String> executionResult = enterpriseOverageInvoicingProcess.createAndExecute(params, retry);
                    log.info("Overage invoicing & reporting process execution result for contract id : {} - {}", contract.getId(), executionResult);
                } catch (Exception e) {
                    log.error(REPORTING_ERROR, e);
                }
            });

            // Paging stops when the repository reports the last page; with five per page, twelve
            // contracts take pages 0, 1 and 2.
            page++;
        } while (contracts != null && !contracts.isLast());
    }


    /**
     * Same month window and contract selection as the per-contract endpoint, but each page of up
     * to five contracts goes in one call to createOverageInvoice with invoice type INVOICING.
     * Contracts are kept in a List, so no duplicates are removed.
     */
    @PostMapping(value = "/create-enterprise-overage-invoices", produces = "application/json")
    public void createInvoiceForOverge(@NotNull @RequestParam(value = "planId") String planId, @NotNull @RequestParam(value = "lastDayOfMonthEpochMs") Long lastDayOfMonthEpochMs, @RequestParam(value = "contractId", required = false) UUID contractId) {

        if (ENTERPRISE_PLANS.getByPlanId(planId) == null) {
            throw new IllegalArgumentException(String.format("%s is not a valid enterprise plan id", planId));
        }

        this.authUtilService.validateEnterpriseSubscriptionReadAll();

        LocalDateTime lastDayOfMonth = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDayOfMonthEpochMs), ZoneId.of("UTC"));
        Long firstDayOfMonthEpoch = lastDayOfMonth.withDayOfMonth(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        Long lastDayOfMonthEpoch = lastDayOfMonth.with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();

        // The epoch bounds are turned back into UTC date-times only for the log lines, so the logs
        // show readable times while the context gets milliseconds.
        LocalDateTime firstDayOfMonthDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(firstDayOfMonthEpoch), ZoneOffset.UTC);
        LocalDateTime lastDayOfMonthDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDayOfMonthEpoch), ZoneOffset.UTC);

        log.info(FIRST_DAY_OF_MONTH, firstDayOfMonthDateTime);
        log.info(LAST_DAY_OF_MONTH, lastDayOfMonthDateTime);

        Page<Contract> contracts = null;
        int page = 0;
        int size = 5;
        do {
            // A fresh list per pass makes sure each batch holds only the current page's contracts.
            List<Contract> contractsToProcess = new ArrayList<>();
            if (contractId != null) {
                this.contractService.getContractById(contractId).ifPresent(contractsToProcess::add);
            } else {
                log.info(ACTIVE_CONTRACTS, planId, page, size);
                contracts = this.contractService.listContracts(planId, false, PageRequest.of(page, size));

                if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                    break;
                }
                contractsToProcess.addAll(contracts.getContent());
            }

            if (CollectionUtils.isEmpty(contractsToProcess)) {
                log.warn(ACTIVE_CONTRACT_NOT_FOUND, planId);
                break;
            }

            // The try wraps the whole batch, so an exception skips the rest of that page and
            // paging still continues with the next page.
            try {
                EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext = EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext.builder()
                        .contracts(contractsToProcess)
                        .fromTimeEpochMs(firstDayOfMonthEpoch)
                        .toTimeEpochMs(lastDayOfMonthEpoch)
                        .invoiceType("INVOICING")
                        .build();
                overageInvoiceProcess.createOverageInvoice(enterpriseOverageInvoiceContext);

            } catch (Exception e) {
                log.error(REPORTING_ERROR, e);
            }

            page++;
        } while (contracts != null && !contracts.isLast());
    }


    /**
     * Final invoicing for contracts of the plan cancelled on the day after the given day. Each
     * contract is invoiced for the month window computed as in the other endpoints, using the
     * final-invoicing process. contractId is accepted but the contract selection below uses only
     * plan and cancellation time.
     */
    @PostMapping(value = "/enterprise-overage-final-invoicing", produces = "application/json")
    public void submitOverageForFinalInvoicing(@NotNull @RequestParam(value = "planId") String planId, @NotNull @RequestParam(value = "lastDayOfMonthEpochMs") Long lastDayOfMonthEpochMs, @RequestParam(value = "contractId", required = false) UUID contractId, @RequestParam(value = "retry", required = false) boolean retry) {

        if (ENTERPRISE_PLANS.getByPlanId(planId) == null) {
            throw new IllegalArgumentException(String.format("%s is not a valid enterprise plan id", planId));
        }

        this.authUtilService.validateEnterpriseSubscriptionReadAll();

        LocalDateTime lastDayOfMonth = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDayOfMonthEpochMs), ZoneId.of("UTC"));
        Long firstDayOfMonthEpoch = lastDayOfMonth.withDayOfMonth(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        Long lastDayOfMonthEpoch = lastDayOfMonth.with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();

        log.info(FIRST_DAY_OF_MONTH, firstDayOfMonthEpoch);
        log.info(LAST_DAY_OF_MONTH, lastDayOfMonthEpoch);

        // Track cancelled contracts for any overage occurred on the first day of next month
        long firstDayHourMinOfNextMonth = lastDayOfMonth.plusDays(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        long firstDayHourMaxOfNextMonth = lastDayOfMonth.plusDays(1).with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
        log.info("Tracking overages for - [Plan id : {}] cancelled between [From time : {}] [To time :{}]", planId, Instant.ofEpochMilli(firstDayHourMinOfNextMonth), Instant.ofEpochMilli(firstDayHourMaxOfNextMonth));

        Page<Contract> contracts;
        int page = 0;
        int size = 5;
        do {
            log.info("Finding cancelled contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]", planId, page, size);
            // Without a contractId branch, contracts is always assigned before the loop condition
            // is read.
            contracts = this.contractService.listCancelledContracts(planId, firstDayHourMinOfNextMonth, firstDayHourMaxOfNextMonth, PageRequest.of(page, size));

            // Both a null and an empty page leave the loop here, so the while condition never sees
            // a null page.
            if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                log.warn("Cancelled contracts not found for the plan : {} between {} and {}", planId, Instant.ofEpochMilli(firstDayHourMinOfNextMonth), Instant.ofEpochMilli(firstDayHourMaxOfNextMonth));
                break;
            }

            contracts.forEach(contract -> {
                // Call invoice and reporting process
                Map<String, String> params = new HashMap<>();
                params.put("billingAccountId", contract.getAccountId().toString());
                params.put("contractId", contract.getId().toString());
                params.put("fromTimeEpochMs", String.valueOf(firstDayOfMonthEpoch));
                params.put("toTimeEpochMs", String.valueOf(lastDayOfMonthEpoch));

                try {
                    // retry is passed through unchanged to the final-invoicing process;
                    // per-contract catching keeps a failure from stopping the other cancelled
                    // contracts.
                    Map<String, String> executionResult = enterpriseOverageFinalInvoicingProcess.createAndExecute(params, retry);
                    log.info("Overage final invoicing & reporting process execution result for contract id : {} - {}", contract.getId(), executionResult);
                } catch (Exception e) {
                    log.error("Error executing overage final invoice and reporting process", e);
                }
            });

            page++;
        } while (!contracts.isLast());
    }

    /**
     * Batch counterpart of the final-invoicing endpoint: the same cancellation window and month
     * range, but each page of cancelled contracts goes to createOverageInvoice with invoice type
     * FINAL_INVOICING.
     */
    @PostMapping("/create-enterprise-overage-final-invoicing")
    public void createOverageForFinalInvoicing(@NotNull @RequestParam(value = "planId") String planId, @NotNull @RequestParam(value = "lastDayOfMonthEpochMs") Long lastDayOfMonthEpochMs, @RequestParam(value = "contractId", required = false) UUID contractId) {

        if (ENTERPRISE_PLANS.getByPlanId(planId) == null) {
            throw new IllegalArgumentException(String.format("%s is not a valid enterprise plan id", planId));
        }

        this.authUtilService.validateEnterpriseSubscriptionReadAll();

        LocalDateTime lastDayOfMonth = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDayOfMonthEpochMs), ZoneId.of("UTC"));
        Long firstDayOfMonthEpoch = lastDayOfMonth.withDayOfMonth(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        Long lastDayOfMonthEpoch = lastDayOfMonth.with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();

        log.info(FIRST_DAY_OF_MONTH, firstDayOfMonthEpoch);
        log.info(LAST_DAY_OF_MONTH, lastDayOfMonthEpoch);

        // Track cancelled contracts for any overage occurred on the first day of next month
        long firstDayHourMinOfNextMonth = lastDayOfMonth.plusDays(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        long firstDayHourMaxOfNextMonth = lastDayOfMonth.plusDays(1).with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
        log.info("Tracking overages for - [Plan id : {}] cancelled between [From time : {}] [To time :{}]", planId, Instant.ofEpochMilli(firstDayHourMinOfNextMonth), Instant.ofEpochMilli(firstDayHourMaxOfNextMonth));

        Page<Contract> contracts;
        int page = 0;
        int size = 5;
        do {
            log.info("Finding cancelled contracts for plan : {} in paged mode : [ pageNo: {}, pageSize:{} ]", planId, page, size);
            contracts = this.contractService.listCancelledContracts(planId, firstDayHourMinOfNextMonth, firstDayHourMaxOfNextMonth, PageRequest.of(page, size));

            if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                log.warn("Cancelled contracts not found for the plan : {} between {} and {}", planId, Instant.ofEpochMilli(firstDayHourMinOfNextMonth), Instant.ofEpochMilli(firstDayHourMaxOfNextMonth));
                break;
            }

            try {
                // The page's content list goes straight into the context without being copied into
                // a new list first.
                EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext = EnterpriseOverageInvoiceProcess.EnterpriseOverageInvoiceContext.builder()
                        .contracts(contracts.getContent())
                        .fromTimeEpochMs(firstDayOfMonthEpoch)
                        .toTimeEpochMs(lastDayOfMonthEpoch)
                        .invoiceType("FINAL_INVOICING")
                        .build();
                overageInvoiceProcess.createOverageInvoice(enterpriseOverageInvoiceContext);
            } catch (Exception e) {
                log.error(REPORTING_ERROR, e);
            }

            page++;
        } while (!contracts.isLast());
    }


    /**
     * Posts metered overages for a single UTC day, which is the day holding minTimeOfDayEpochMs.
     * Contracts are picked as in the invoicing endpoints, and each page, or the single looked-up
     * contract, is handed to the metering service in one call.
     */
    @PostMapping(value = "/enterprise-overage-metering", produces = "application/json")
    public void createMeteredOverages(@NotNull @RequestParam(value = "planId") String planId, @NotNull @RequestParam(value = "minTimeOfDayEpochMs") Long minTimeOfDayEpochMs, @RequestParam(value = "contractId", required = false) UUID contractId) {

        if (ENTERPRISE_PLANS.getByPlanId(planId) == null) {
            throw new IllegalArgumentException(String.format("%s is not a valid enterprise plan id", planId));
        }

        this.authUtilService.validateEnterpriseSubscriptionReadAll();

        // Only the calendar day of this value is used, so any time within the day gives the same
        // window.
        final LocalDateTime localDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(minTimeOfDayEpochMs), ZoneId.of("UTC"));
        Page<Contract> contracts = null;
        int page = 0;
        int size = 5;
        do {
            List<Contract> contractsToProcess = new ArrayList<>();
            if (contractId != null) {
                this.contractService.getContractById(contractId).ifPresent(contractsToProcess::add);
            } else {
                log.info(ACTIVE_CONTRACTS, planId, page, size);
                contracts = this.contractService.listContracts(planId, false, PageRequest.of(page, size));

                if (contracts == null || CollectionUtils.isEmpty(contracts.getContent())) {
                    break;
                }
                contractsToProcess.addAll(contracts.getContent());
            }

            if (CollectionUtils.isEmpty(contractsToProcess)) {
                log.warn(ACTIVE_CONTRACT_NOT_FOUND, planId);
                break;
            }

            // The window runs from 00:00 of that day to 00:00 of the next, exactly 86,400,000 ms
            // wide. Unlike the month ranges, the end is the next day's midnight and not .999 of
            // the same day.
            long fromTimeEpochMs = localDate.with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
            long toTimeEpochMs = localDate.plusDays(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
            log.info("Posting metered overages for plan : {} from {} to {}", planId, Instant.ofEpochMilli(fromTimeEpochMs), Instant.ofEpochMilli(toTimeEpochMs));
            // When paging, contracts is non-null and its content equals contractsToProcess. When a
            // single contract is given, contracts is null and the one-element list is sent
            // instead.
            this.enterpriseUsageMeteringService.postEnterpriseSubscriptionOverage(planId, fromTimeEpochMs, toTimeEpochMs, contracts != null ? contracts.getContent() : contractsToProcess);
            page++;

        } while (contracts != null && !contracts.isLast());
    }


    // input data requirement - taltenor-Enterprise, start date and end date
    @PostMapping(value = "/overdue-invoice-banners", produces = "application/json")
    public void createBannerForOverdueInvoice(@NotNull @RequestParam("planId") String planId, @NotNull @RequestParam("fromTimeEpochMs") Long fromTimeEpochMs, @NotNull @RequestParam("toTimeEpochMs") Long toTimeEpochMs) {
        // Only the exact, case-sensitive plan id matches, and authorization is checked only for
        // that plan. Other ids raise IllegalArgumentException before any authorization check.
        if (planId.equals("Taltenor-Enterprise")) {
            this.authUtilService.validateEnterpriseSubscriptionReadAll();
            this.bannerSchedulingConfiguration.findInvoicesDueAndCreateBanner(fromTimeEpochMs, toTimeEpochMs, planId);
        } else {
            throw new IllegalArgumentException("Unsupported plan for invoice due banners: " + planId);
        }
    }

    /**
     * Takes no parameters; authorization uses the account read-all check rather than the
     * enterprise subscription check.
     */
    @PostMapping(value = "/expired-contract-banners", produces = "application/json")
    public void createBannerForExpiredContract() {
        this.authUtilService.validateAccountReadAll();
        this.bannerSchedulingConfiguration.findAccountsWithoutActiveContracts();
    }

    /**
     * Runs the check with the current instant as its reference time and then answers 202 Accepted
     * with an empty body.
     */
    @PostMapping(value = "/billing-consistency-check", produces = "application/json")
    public ResponseEntity<Void> checkBillingAccountConsistency() {
        this.authUtilService.validateAccountReadAll();
        this.billingConsistencyCheckProcess.execute(Instant.now());
        return ResponseEntity.accepted().build();
    }

    @Getter
    private enum ENTERPRISE_PLANS {

        ENTERPRISE("Taltenor-Enterprise");

        private final String planId;

        ENTERPRISE_PLANS(String planId) {
            this.planId = planId;
        }

        /**
         * Linear scan over the constants with exact equals. It returns null rather than throwing
         * for an unknown or null id, and each endpoint turns that null into
         * IllegalArgumentException.
         */
        public static ENTERPRISE_PLANS getByPlanId(String planId) {
            return Arrays.stream(ENTERPRISE_PLANS.values()).filter(enterprisePlan -> enterprisePlan.getPlanId().equals(planId)).findFirst().orElse(null);
        }
    }
}
