/*
 * Serves enterprise-subscription overage reports as PDF bytes, and a JSON map of recent months
 * that have overages. Each endpoint resolves the subscription's contract through the inherited
 * getContractBySubscriptionId and runs the enterprise read check on its account before doing any
 * report work. A month name is turned into a UTC millisecond range covering the whole calendar
 * month. Past months come from a saved report unless refresh is set or none exists. The current
 * month, refreshes and explicit epoch ranges always generate a new report.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.usage.EnterpriseOverageReportingService;
import io.taltenor.billing.service.AuthUtilService;
import io.taltenor.billing.util.DataNotFoundException;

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
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/enterprise-subscriptions/{subscriptionId}/overage-reports")
@Validated
public class EnterpriseOverageReportingController extends EnterpriseSubscriptionController {

    private final EnterpriseOverageReportingService enterpriseOverageReportingService;

    private final AuthUtilService authUtilService;

    /**
     * Number of months the query-time-ranges endpoint scans, current month included; defaults to
     * 12 when the property is unset.
     */
    private final Integer overageReportRetentionMonths;

    /**
     * Parses full English month name plus year, e.g. "march-2024", ignoring case; a short name
     * such as "mar-2024" fails to parse.
     */
    DateTimeFormatter formatter = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(DateTimeFormatter.ofPattern("MMMM-uuuu"))
            .toFormatter(Locale.ENGLISH);

    @Autowired
    public EnterpriseOverageReportingController(
            EnterpriseOverageReportingService enterpriseOverageReportingService,
            SubscriptionConfigService subscriptionConfigService,
            EnterpriseSubscriptionService enterpriseSubscriptionService,
            AccountService accountService,
            ContractService contractService,
            PaymentProfileService paymentProfileService,
            InvoiceService invoiceService,
            AuthUtilService authUtilService,
            @Value("${io.taltenor.billing.overage.report.retention.months:12}") Integer overageReportRetentionMonths) {
        super(subscriptionConfigService, enterpriseSubscriptionService, accountService, contractService, paymentProfileService, invoiceService, authUtilService);
        this.enterpriseOverageReportingService = enterpriseOverageReportingService;
        this.authUtilService = authUtilService;
        this.overageReportRetentionMonths = overageReportRetentionMonths;
    }

    /**
     * Requests with a version=v2 header are routed here; GETs without it go to the epoch-range
     * overload.
     */
    @GetMapping(headers = "version=v2", produces = MediaType.APPLICATION_PDF_VALUE)
    public byte[] getOverageReport(
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
            @NotNull @RequestParam("billingPeriod") String billingPeriod,
            @RequestParam(value = "refresh", required = false, defaultValue = "false") boolean refresh) {
        Contract enterpriseSubscriptionContract = getContractBySubscriptionId(enterpriseSubscriptionId, true);
        // Authorisation runs before the billing period is parsed, so an unauthorised caller is
        // refused even with a malformed period.
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());
        ReportQueryTimeRange reportQueryTimeRange;
        try {
            // E.g. "march-2024" parses to 2024-03, then becomes 2024-03-01T00:00 UTC and is set to
            // 01:00. Only the month matters, because buildReportTimeRange resets the day and time.
            LocalDateTime firstDayHourOneOfMonth = LocalDateTime.ofInstant(YearMonth.parse(billingPeriod.toUpperCase(Locale.ROOT), formatter)
                    .atDay(1)
                    .atStartOfDay()
                    .toInstant(ZoneOffset.UTC), ZoneId.of("UTC")).withHour(1);
            reportQueryTimeRange = buildReportTimeRange(firstDayHourOneOfMonth);
        } catch (DateTimeParseException e) {
            // The parse error is replaced by IllegalArgumentException quoting the text exactly as
            // the caller sent it.
            throw new IllegalArgumentException(String.format("Not a valid billing period : %s", billingPeriod));
        }

        log.info("Overage report query time range : {}", reportQueryTimeRange);
        // A saved report is tried only for past months without refresh; it is looked up by the raw
        // billingPeriod text. When nothing is saved, control falls through to generation.
        if (!refresh && !isCurrentBillingPeriod(billingPeriod)) {
            log.info("Finding saved report for the billing period : {}", billingPeriod);
            Optional<OverageReport> savedOverageReport =
                    enterpriseOverageReportingService.findOverageReport(billingPeriod, enterpriseSubscriptionContract);

            if (savedOverageReport.isPresent()) {
                return savedOverageReport.get().getData();
            }
        }

        log.info("Generating report for the billing period : {}", billingPeriod);
        return getOverageReport(enterpriseSubscriptionId, reportQueryTimeRange.getStartTime(),
                reportQueryTimeRange.getEndTime(), enterpriseSubscriptionContract);
    }

    /**
     * GETs without the version header are served here: the caller gives the range directly in
     * epoch milliseconds, and a report is always generated, never read from storage.
     */
    @GetMapping(produces = MediaType.APPLICATION_PDF_VALUE)
    public byte[] getOverageReport(
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
            @NotNull @RequestParam("fromEpochMs") Long fromEpochMs,
            @NotNull @RequestParam("toEpochMs") Long toEpochMs) {
        Contract enterpriseSubscriptionContract =
                getContractBySubscriptionId(enterpriseSubscriptionId, true);
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());
        return getOverageReport(enterpriseSubscriptionId, fromEpochMs, toEpochMs, enterpriseSubscriptionContract);
    }

    /**
     * Shared generation step for both endpoints; a null result from the service becomes
     * DataNotFoundException naming the subscription id.
     */
    private byte[] getOverageReport(String enterpriseSubscriptionId,
                                    Long fromEpochMs,
                                    Long toEpochMs,
                                    Contract enterpriseSubscriptionContract) {
        OverageReport overageReport =
                enterpriseOverageReportingService.createOverageReport(
                        fromEpochMs,
                        toEpochMs,
                        enterpriseSubscriptionContract);

        if (overageReport == null) {
            throw new DataNotFoundException(
                    String.format("Overages not found for subscription id : %s", enterpriseSubscriptionId));
        }

        return overageReport.getData();
    }


    /**
     * Keys are Month.name() plus year, e.g. "MARCH-2024", so they are upper case unlike the
     * billingPeriod that isCurrentBillingPeriod compares against. HashMap gives no month order,
     * and months without overage are left out.
     */
    @GetMapping(value = "/query-time-ranges", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, ReportQueryTimeRange> findMeteredOverageReportQueryTimeRange(
            @NotNull @PathVariable(name = "subscriptionId") String enterpriseSubscriptionId,
            @RequestParam(value = "overageSubscriptionId", required = false) UUID overageSubscriptionId) {
        Contract enterpriseSubscriptionContract =
                getContractBySubscriptionId(enterpriseSubscriptionId, true);
        authUtilService.validateEnterpriseSubscriptionRead(enterpriseSubscriptionContract.getAccountId());
        Map<String, ReportQueryTimeRange> reportQueryTimeRange = new HashMap<>();
        // E.g. now 2024-05-17T09:42Z truncates to 09:00 and moves to 2024-05-01T01:00, the start
        // point of the walk back.
        LocalDateTime firstDayHourOneOfMonth = LocalDateTime.ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS),
                ZoneId.of("UTC")).withDayOfMonth(1).withHour(1);

        // With the default of 12 the loop covers the current month and the 11 before it; a value
        // of zero or less returns an empty map.
        for (int monthIdx = overageReportRetentionMonths; monthIdx > 0; monthIdx--) {
            ReportQueryTimeRange queryTimeRange = buildReportTimeRange(firstDayHourOneOfMonth);
            log.info("Report query time range : {}", queryTimeRange);
            if (enterpriseOverageReportingService.hasOverage(
                    queryTimeRange.getStartTime(), queryTimeRange.getEndTime(), enterpriseSubscriptionContract)) {
                String rangeKey = firstDayHourOneOfMonth.getMonth().name() + "-" + firstDayHourOneOfMonth.getYear();
                reportQueryTimeRange.put(rangeKey, queryTimeRange);
            }
            // Moving back from day 1 always lands on day 1 of the previous month, so every pass
            // stays at a month start.
            firstDayHourOneOfMonth = firstDayHourOneOfMonth.minusMonths(1);
        }
        return reportQueryTimeRange;
    }

    /**
     * Start is day 1 at 00:00 UTC and end is the last day at LocalTime.MAX, cut to milliseconds by
     * toEpochMilli. E.g. February 2024 gives 2024-02-01T00:00:00.000Z to 2024-02-29T23:59:59.999Z.
     * The hour of the argument has no effect.
     */
    private ReportQueryTimeRange buildReportTimeRange(LocalDateTime firstDayHourOneOfMonth) {
        Long firstDayHourMinOfMonthEpoch = firstDayHourOneOfMonth
                .withDayOfMonth(1)
                .with(LocalTime.MIN)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();

        Long lastDayHourMaxOfMonthEpoch = firstDayHourOneOfMonth
                .with(TemporalAdjusters.lastDayOfMonth())
                .with(LocalTime.MAX)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();

        return new ReportQueryTimeRange(firstDayHourMinOfMonthEpoch, lastDayHourMaxOfMonthEpoch);
    }

    /**
     * Builds the current UTC period, e.g. "May-2024", and compares it with the caller's text
     * ignoring case, so "MAY-2024" also counts as current.
     */
    private boolean isCurrentBillingPeriod(String billingPeriod) {
        int year = LocalDate.ofInstant(Instant.now(), ZoneOffset.UTC).getYear();
        String monthName = LocalDate.ofInstant(Instant.now(), ZoneOffset.UTC)
                .getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return billingPeriod.equalsIgnoreCase(monthName + "-" + year);
    }

    @lombok.Value
    public static class ReportQueryTimeRange {
        private final Long startTime;
        private final Long endTime;
    }
}
