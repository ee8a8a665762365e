/*
 * Exposes HTTP endpoints for the monthly usage reports and daily usage of enterprise
 * subscriptions. Four of the five endpoints resolve the subscription to a Contract through
 * SubscriptionUsageService and then check read access on that contract's account with
 * AuthUtilService before doing any other work. The billing-account listing instead first requires
 * the account to exist with Enterprise billing mode. Billing periods arrive as MONTHNAME-YYYY
 * strings, are parsed with the shared case-insensitive formatter, and buildReportTimeRange turns
 * them into whole-month UTC epoch-millisecond ranges. Upload builds a PDF and passes it to
 * UsageReportStorageService, recording a failure if storage throws, while the other endpoints read
 * back through the storage, report, PDF-generator and daily-usage services.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.config.NetSuiteItemConfiguration;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.subscription.SubscriptionConfigCacheRepository;
import io.taltenor.billing.domain.usage.report.ReportAvailableDate;
import io.taltenor.billing.domain.usage.report.SubscriptionUsageService;
import io.taltenor.billing.domain.usage.report.UsageReport;
import io.taltenor.billing.domain.usage.report.UsageReportService;
import io.taltenor.billing.domain.usage.report.UsageReportStorageService;
import io.taltenor.billing.domain.usage.tracking.DailyUsageQueryService;
import io.taltenor.billing.domain.usage.tracking.DailyUsageResponse;
import io.taltenor.billing.processor.usage.UsageReportPdfGenerator;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.common.util.openapi.ApiDefaultResponses;
import io.taltenor.common.util.rest.errors.ResourceNotFoundException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * REST API for enterprise subscription usage insights and monthly usage reports.
 */
@ApiDefaultResponses
@Tag(name = "Enterprise Subscription Usage Reports", description = "Usage reporting for enterprise (NetSuite-backed) subscriptions, including monthly PDF "
+ "report generation/upload and daily usage queries")
@RestController
@Validated

@Slf4j
public class EnterpriseSubscriptionUsageReportController {

    /**
     * Key for the NetSuite item configuration in the subscription config cache; uploads abort with
     * DataNotFoundException when no entry exists under it.
     */
    private static final String NETSUITE_ITEM_CONFIG_ID = "SUITEBILLING";

    private final UsageReportPdfGenerator usageReportPdfGenerator;
    private final SubscriptionConfigCacheRepository subscriptionConfigCacheRepository;
    private final AccountService accountService;
    private final AuthUtilService authUtilService;
    private final UsageReportStorageService usageReportStorageService;
    private final UsageReportService usageReportService;
    private final SubscriptionUsageService subscriptionUsageService;
    private final DailyUsageQueryService dailyUsageQueryService;
    /**
     * Number of months, counting the current one, that findUsageReportQueryTimeRanges walks back
     * through; with the default of 12 and a current month of August 2026, it checks August 2026
     * back to September 2025.
     */
    private final Integer usageReportRetentionMonths;

    /**
     * Spring supplies every collaborator, and the retention count comes from a property that falls
     * back to 12 months when it is not set.
     */
    public EnterpriseSubscriptionUsageReportController(UsageReportPdfGenerator usageReportPdfGenerator,
                                                       SubscriptionConfigCacheRepository subscriptionConfigCacheRepository,
                                                       AccountService accountService,
                                                       AuthUtilService authUtilService,
                                                       UsageReportStorageService usageReportStorageService,
                                                       UsageReportService usageReportService,
                                                       SubscriptionUsageService subscriptionUsageService,
                                                       DailyUsageQueryService dailyUsageQueryService,
                                                       @Value("${io.taltenor.billing.usage.report.retention.months:12}") Integer usageReportRetentionMonths) {
        this.usageReportPdfGenerator = usageReportPdfGenerator;
        this.subscriptionConfigCacheRepository = subscriptionConfigCacheRepository;
        this.accountService = accountService;
        this.authUtilService = authUtilService;
        this.usageReportStorageService = usageReportStorageService;
        this.usageReportService = usageReportService;
        this.subscriptionUsageService = subscriptionUsageService;
        this.dailyUsageQueryService = dailyUsageQueryService;
        this.usageReportRetentionMonths = usageReportRetentionMonths;
    }

    @Operation(operationId = "upload-enterprise-usage-report", summary = "Generate And Upload Enterprise Usage Report", description = ""
    + "Generates the usage report PDF for an enterprise subscription and billing period (always regenerated, not read from a previously saved\n"
    + "report) and uploads it to durable storage, recording the resulting usage report entry. If the upload fails, a failure record is saved instead.\n")
    @ApiResponse(responseCode = "201", description = "The uploaded usage report record")
    @PostMapping(value = "/enterprise-subscriptions/{subscriptionId}/usage-reports/{period}/upload")
    public ResponseEntity<UsageReport> uploadUsageReport(
            @Parameter(description = "Identifier of the enterprise subscription")
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
            @Parameter(description = "Billing period the report should be generated for, formatted as MONTHNAME-YYYY (e.g. AUGUST-2026)")
            @NotNull @PathVariable(name = "period") String billingPeriod) {
        Contract contract = subscriptionUsageService.getContractBySubscriptionId(enterpriseSubscriptionId, false);
        // Access is checked against the contract's account before the period string is looked at,
        // so authorization runs even for a malformed period.
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());
        final YearMonth yearMonth;
        try {
            // The period is upper-cased and then parsed with the case-insensitive English
            // full-month formatter, so "august-2026" and "AUGUST-2026" both give 2026-08; any
            // parse failure becomes an IllegalArgumentException that carries the original text.
            yearMonth = YearMonth.parse(billingPeriod.toUpperCase(Locale.ROOT), formatter);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(String.format("Not a valid billing period: %s", billingPeriod));
        }
        // The point passed in lies on the 1st of the month at 01:00 UTC, but buildReportTimeRange
        // resets both the day and the time, so only the year and month affect the range:
        // AUGUST-2026 yields 2026-08-01T00:00:00.000Z through 2026-08-31T23:59:59.999Z.
        ReportQueryTimeRange reportQueryTimeRange = buildReportTimeRange(LocalDateTime.ofInstant(yearMonth.atDay(1).atStartOfDay()
                .toInstant(ZoneOffset.UTC), ZoneId.of("UTC")).withHour(1));
        // The NetSuite item configuration is needed by the PDF generator; when it is missing, the
        // request fails before any PDF work starts.
        NetSuiteItemConfiguration netSuiteItemConfiguration = this.subscriptionConfigCacheRepository.getNetSuiteItemConfig(NETSUITE_ITEM_CONFIG_ID)
                .orElseThrow(() -> new DataNotFoundException("NetSuite item configuration not found"));
        // The report is always generated fresh from the month's millisecond range, the contract
        // and the upper-cased period label; no previously stored report is reused.
        byte[] pdfBytes = this.usageReportPdfGenerator.generatePdfBytes(reportQueryTimeRange.getStartTime(), reportQueryTimeRange.getEndTime(), contract,
                billingPeriod.toUpperCase(Locale.ROOT), netSuiteItemConfiguration);
        // A null or zero-length PDF stops the request here, before storage is touched, so no
        // report and no failure record are written.
        if (ArrayUtils.isEmpty(pdfBytes)) {
            throw new DataNotFoundException(String.format("Usage report could not be generated for subscription id: %s", enterpriseSubscriptionId));
        }
        // Any exception from the upload is recorded as a failure for that contract, year and
        // month, then turned into a 500 response with the same message; if recordFailure itself
        // throws, that exception propagates instead.
        try {
            UsageReport report = this.usageReportStorageService.uploadReport(contract, yearMonth.getYear(), yearMonth.getMonthValue(), pdfBytes);
            return ResponseEntity.status(HttpStatus.CREATED).body(report);
        } catch (Exception e) {
            this.usageReportStorageService.recordFailure(contract, yearMonth.getYear(), yearMonth.getMonthValue(), e.getMessage());
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to upload usage report: " + e.getMessage());
        }
    }

    @Operation(operationId = "get-enterprise-usage-report", summary = "Download Enterprise Usage Report", description = ""
    + "Downloads the most recently successfully uploaded usage report PDF for an enterprise subscription and billing period.")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "The usage report PDF"),
        @ApiResponse(responseCode = "404", description = "No uploaded usage report exists for the given subscription and billing period")
    })
    @GetMapping("/enterprise-subscriptions/{subscriptionId}/usage-reports/{period}")
    public ResponseEntity<byte[]> getUsageReport(
            @Parameter(description = "Identifier of the enterprise subscription")
            @NotNull @PathVariable(name = "subscriptionId") String productId,
            @Parameter(description = "Billing period the report was generated for, formatted as MONTHNAME-YYYY (e.g. AUGUST-2026)")
            @NotNull @PathVariable String period) {
        // The path variable is the subscription id despite the parameter name, and that same raw
        // id is passed to the storage lookup together with the contract's account id.
        Contract contract = subscriptionUsageService.getContractBySubscriptionId(productId, true);
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());
        final YearMonth yearMonth;
        try {
            yearMonth = YearMonth.parse(period.toUpperCase(Locale.ROOT), formatter);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(String.format("Not a valid billing period: %s", period));
        }
        // The storage service builds the whole response, including its status, headers and PDF
        // body, for the latest upload of that year and month.
        return usageReportStorageService.downloadLatestPdf(productId, yearMonth.getYear(), yearMonth.getMonthValue(), contract.getAccountId());
    }

    @Operation(operationId = "list-enterprise-usage-report-query-time-ranges", summary = "List Usage Report Query Time Ranges", description = ""
    + "Returns the start/end query time range (epoch milliseconds) for each billing period, within the configured retention window,\n"
    + "that has an existing usage report for the given enterprise subscription. Periods without an existing report are omitted.\n")
    @ApiResponse(responseCode = "200", description = "A map of billing period (e.g. AUGUST-2026) to its query time range")
    @GetMapping("/enterprise-subscriptions/{subscriptionId}/usage-reports/query-time-ranges")
    public Map<String, ReportQueryTimeRange> findUsageReportQueryTimeRanges(
            @Parameter(description = "Identifier of the enterprise subscription")
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId) {
        Contract contract = subscriptionUsageService.getContractBySubscriptionId(enterpriseSubscriptionId, true);
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());
        Map<String, ReportQueryTimeRange> result = new HashMap<>();
        // Starts at the current UTC month: the time is truncated to the hour, the day is set to
        // the 1st and the hour to 01:00. Because every step stays on day 1, the minusMonths calls
        // below never need day clamping.
        LocalDateTime firstDayOfMonth = LocalDateTime.ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS), ZoneId.of("UTC")).withDayOfMonth(1).withHour(1);
        // Runs exactly usageReportRetentionMonths times, newest month first; a value of zero or
        // less returns an empty map.
        for (int monthIdx = this.usageReportRetentionMonths; monthIdx > 0; monthIdx--) {
            ReportQueryTimeRange queryTimeRange = buildReportTimeRange(firstDayOfMonth);
            // Produces a label such as "AUGUST-2026", the same shape that the upload endpoint
            // passes to the PDF generator, so it can find the stored report for that month.
            String billingPeriod = firstDayOfMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toUpperCase(Locale.ROOT) + "-"
                    + firstDayOfMonth.getYear();
            Optional<OverageReport> existing = usageReportPdfGenerator.findExisting(billingPeriod, contract);
            if (existing.isPresent()) {
                // Month.name() also gives the upper-case English name, so the map key equals the
                // lookup label; the result is a HashMap, so the order of entries in the response
                // is not defined.
                String rangeKey = firstDayOfMonth.getMonth().name() + "-" + firstDayOfMonth.getYear();
                result.put(rangeKey, queryTimeRange);
            }
            firstDayOfMonth = firstDayOfMonth.minusMonths(1);
        }
        return result;
    }

    @Operation(operationId = "list-enterprise-usage-reports-by-billing-account", summary = "List Usage Reports By Billing Account", description = ""
    + "Lists, per enterprise subscription under the given billing account, the billing periods for which a usage report is available,\n"
    + "restricted to periods generated within the given date range.\n")
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "A list of available usage report periods grouped by subscription"),
        @ApiResponse(responseCode = "404", description = "No enterprise billing account exists for the given billing account id")
    })
    @GetMapping(value = "/enterprise-subscriptions/usage-reports/{billingAccountId}", produces = "application/json")
    public List<ReportAvailableDate> getUsageReportsByBillingAccount(
            @Parameter(description = "Identifier of the (enterprise) billing account")
            @NotNull @PathVariable(name = "billingAccountId") UUID billingAccountId,
            @Parameter(description = "Only include reports generated on or after this date (MM/dd/yyyy)")
            @NotNull @RequestParam(value = "generatedDateAfter", required = true)
            @DateTimeFormat(pattern = "MM/dd/yyyy") LocalDate generatedDateAfter,
            @Parameter(description = "Only include reports generated on or before this date (MM/dd/yyyy)")
            @NotNull @RequestParam(value = "generatedDateBefore", required = true)
            @DateTimeFormat(pattern = "MM/dd/yyyy") LocalDate generatedDateBefore) {
        // A missing account and an account whose billing mode is not Enterprise both produce the
        // same 404.
        Optional<Account> accountById = this.accountService.getAccountById(billingAccountId)
            .filter(account -> account.getBillingMode().equals(BillingMode.Enterprise));
        if (accountById.isEmpty()) {
            throw new ResourceNotFoundException(billingAccountId);
        }
        authUtilService.validateEnterpriseSubscriptionRead(billingAccountId);
        // Both dates are reduced to their year and month, so 08/15/2026 and 08/01/2026 select the
        // same period bound.
        return usageReportService.getUsageReportsByBillingAccount(billingAccountId, YearMonth.from(generatedDateAfter), YearMonth.from(generatedDateBefore));
    }

    @Operation(operationId = "list-enterprise-subscription-daily-usages", summary = "List Daily Usages", description = ""
    + "Returns the daily usage entries recorded for an enterprise subscription within a billing period, optionally filtered to a single metered item.")
    @ApiResponse(responseCode = "200", description = "The daily usage entries for the billing period")
    @GetMapping(value = "/enterprise-subscriptions/{subscriptionId}/daily-usages", produces = "application/json")
    public DailyUsageResponse getDailyUsages(
            @Parameter(description = "Identifier of the enterprise subscription")
            @NotNull @PathVariable String subscriptionId,
            @Parameter(description = "Billing period to fetch daily usages for, formatted as MONTHNAME-YYYY (e.g. AUGUST-2026)")
            @NotNull @RequestParam String billingPeriod,
            @Parameter(description = "Metered item to filter daily usages by; when omitted, usages for all metered items are returned")
            @RequestParam(required = false) String meteredItem) {
        Contract contract = subscriptionUsageService.getContractBySubscriptionId(subscriptionId, false);
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());
        // The billing period is passed on as the raw string without being parsed here, and
        // meteredItem may be null, which means all metered items.
        return dailyUsageQueryService.getDailyUsages(contract.getId(), subscriptionId, billingPeriod, meteredItem);
    }

    /**
     * Instance field shared by all endpoints; DateTimeFormatter is immutable, so concurrent
     * requests can use it. It parses full English month names with a proleptic year, for example
     * "MMMM-uuuu" matches "FEBRUARY-2028".
     */
    DateTimeFormatter formatter = new DateTimeFormatterBuilder().parseCaseInsensitive().append(DateTimeFormatter.ofPattern("MMMM-uuuu")).toFormatter(Locale.ENGLISH);

    /**
     * Only the year and month of the argument matter. The start is the 1st at 00:00 UTC, and the
     * end is the last day at LocalTime.MAX, which toEpochMilli truncates to .999; for February
     * 2028 the end is 2028-02-29T23:59:59.999Z. Both bounds are inclusive.
     */
    private ReportQueryTimeRange buildReportTimeRange(LocalDateTime firstDayOfMonth) {
        Long startEpochMs = firstDayOfMonth.withDayOfMonth(1).with(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        Long endEpochMs = firstDayOfMonth.with(TemporalAdjusters.lastDayOfMonth()).with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
        return new ReportQueryTimeRange(startEpochMs, endEpochMs);
    }

    /**
     * Lombok makes the fields private and final and generates getters, an all-args constructor,
     * equals and hashCode; instances are returned as values of the query-time-range map.
     */
    @lombok.Value
    public static class ReportQueryTimeRange {
        Long startTime;
        Long endTime;
    }
}
