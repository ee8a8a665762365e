/*
 * serves usage reports for one enterprise subscription, addressed by billing period names such as
 * "MAY-2024". getUsageReport loads the contract, checks read access on its account, and turns the
 * period into a UTC month range in epoch milliseconds with buildReportTimeRange. It returns a
 * saved report when one exists, unless refresh is set or the period is the current month;
 * otherwise it loads the NetSuite item configuration and generates a new report.
 * findUsageReportQueryTimeRanges walks back month by month from the current UTC month and returns
 * the range of each month that already has a saved report.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.config.NetSuiteItemConfiguration;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.invoice.InvoiceService;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionConfigCacheRepository;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.usage.NetSuiteUsageReportingService;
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

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/enterprise-subscriptions/{subscriptionId}/usage-reports")
@Slf4j
@Validated
public class NetSuiteUsageReportController extends EnterpriseSubscriptionController {

    /**
     * cache key for the NetSuite item configuration; if no entry exists under it, generating a
     * report fails with DataNotFoundException.
     */
    private static final String NETSUITE_ITEM_CONFIG_ID = "SUITEBILLING";
    private final NetSuiteUsageReportingService netSuiteUsageReportingService;
    private final SubscriptionConfigCacheRepository subscriptionConfigCacheRepository;
    private final AuthUtilService authUtilService;
    /**
     * how many months, counting the current one, findUsageReportQueryTimeRanges checks for saved
     * reports; the default is 12.
     */
    private final Integer usageReportRetentionMonths;

    /**
     * parses periods such as "march-2024": a full English month name, a hyphen and a year, with
     * case ignored.
     */
    DateTimeFormatter formatter = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(DateTimeFormatter.ofPattern("MMMM-uuuu"))
            .toFormatter(Locale.ENGLISH);

    public NetSuiteUsageReportController (NetSuiteUsageReportingService netSuiteUsageReportingService,
                                          SubscriptionConfigCacheRepository subscriptionConfigCacheRepository,
                                          SubscriptionConfigService subscriptionConfigService,
                                          EnterpriseSubscriptionService enterpriseSubscriptionService,
                                          AccountService accountService, ContractService contractService,
                                          PaymentProfileService paymentProfileService,
                                          InvoiceService invoiceService,
                                          AuthUtilService authUtilService,
                                          @Value("${io.taltenor.billing.usage.report.retention.months:12}")
                                          Integer usageReportRetentionMonths) {
        // the superclass receives every service except the reporting service and the cache
        // repository; authUtilService is also kept here for the read checks.
        super(subscriptionConfigService, enterpriseSubscriptionService,
                accountService, contractService, paymentProfileService, invoiceService, authUtilService);
        this.netSuiteUsageReportingService = netSuiteUsageReportingService;
        this.subscriptionConfigCacheRepository = subscriptionConfigCacheRepository;
        this.authUtilService = authUtilService;
        this.usageReportRetentionMonths = usageReportRetentionMonths;
    }

    @GetMapping(produces = MediaType.APPLICATION_PDF_VALUE)
    public byte[] getUsageReport(@NotNull @PathVariable(name="subscriptionId") String enterpriseSubscriptionId,
                                 @NotNull @RequestParam("billingPeriod") String billingPeriod,
                                 @RequestParam(value="refresh", required = false, defaultValue = "false") boolean refresh) {

        // the contract is loaded before the authorization check because the account id to check
        // comes from it.
        Contract contract = getContractBySubscriptionId(enterpriseSubscriptionId, false);
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());

        ReportQueryTimeRange reportQueryTimeRange;
        try {
            // e.g. "march-2024" is upper-cased and parsed to 2024-03, then becomes
            // 2024-03-01T00:00Z and is set to 01:00; buildReportTimeRange resets the time of day,
            // so that hour has no effect on the range.
            LocalDateTime firstDayOfMonth = LocalDateTime.ofInstant(YearMonth.parse(billingPeriod.toUpperCase(Locale.ROOT),
                            formatter).atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC), ZoneId.of("UTC"))
                            .withHour(1);
            reportQueryTimeRange = buildReportTimeRange(firstDayOfMonth);
        }catch (DateTimeParseException dateTimeParseException) {
            throw new IllegalArgumentException(String.format("Not a valid billing period : %s", billingPeriod));
        }
        log.info("Usage report query time range : {}",  reportQueryTimeRange);

        // findExisting and createUsageReport both receive this upper-cased form, so requests for
        // one month that differ only in case use the same key.
        String normalizedBillingPeriod = billingPeriod.toUpperCase(Locale.ROOT);

        // the current UTC month is never served from a saved report; an earlier month goes on to
        // generation only when refresh is true or nothing is saved for it.
        if(!refresh && !isCurrentBillingPeriod(billingPeriod)) {
            log.info("Finding saved usage report for billing period : {}", billingPeriod);
            Optional<OverageReport> savedReport = netSuiteUsageReportingService.findExisting(normalizedBillingPeriod, contract);
            if(savedReport.isPresent()) {
                return savedReport.get().getData();
            }
        }

        log.info("Generating usage report for billing period : {}", billingPeriod);
        // the item configuration is loaded only on the generation path.
        NetSuiteItemConfiguration netSuiteItemConfiguration = subscriptionConfigCacheRepository.getNetSuiteItemConfig(NETSUITE_ITEM_CONFIG_ID)
                .orElseThrow(() -> new DataNotFoundException(("NetSuite item configuration not found")));

        OverageReport report = netSuiteUsageReportingService.createUsageReport(reportQueryTimeRange.getStartTime(),
                reportQueryTimeRange.getEndTime(), contract,
                normalizedBillingPeriod, netSuiteItemConfiguration);

        // a null result from the reporting service becomes DataNotFoundException and is not
        // returned as an empty body.
        if(report == null) {
            throw new DataNotFoundException(String.format("Usage report could not be generated for subscription id : %s", enterpriseSubscriptionId));
        }

        return report.getData();
    }

    /**
     * immutable pair of epoch milliseconds in UTC with getters; startTime is the first instant of
     * the month and endTime is its last millisecond.
     */
    @lombok.Value
    public static class ReportQueryTimeRange {

        private final Long startTime;
        private final Long endTime;

    }

    @GetMapping(value="/query-time-ranges", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, ReportQueryTimeRange> findUsageReportQueryTimeRanges(@NotNull @PathVariable(name="subscriptionId") String enterpriseSubscriptionId) {

        // the contract is loaded before the read check because the account id to check comes from
        // it.
        Contract contract = getContractBySubscriptionId(enterpriseSubscriptionId, true);
        authUtilService.validateEnterpriseSubscriptionRead(contract.getAccountId());

        Map<String, ReportQueryTimeRange> result = new HashMap<>();

        // e.g. 2024-05-17T13:42Z is truncated to 13:00 and then moved to 2024-05-01T01:00, the
        // first day of the current UTC month.
        LocalDateTime firstDayOfMonth = LocalDateTime.ofInstant(Instant.now().truncatedTo(ChronoUnit.HOURS),
                ZoneId.of("UTC")).withDayOfMonth(1).withHour(1);

        // the loop runs usageReportRetentionMonths times, covering the current month and the
        // months before it; a value of zero or less returns an empty map.
        for(int monthIdx = usageReportRetentionMonths; monthIdx > 0; monthIdx--) {

            ReportQueryTimeRange queryTimeRange = buildReportTimeRange(firstDayOfMonth);

            // builds the same upper-case key that getUsageReport looks up, e.g. "MAY-2024".
            String billingPeriod = firstDayOfMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                    .toUpperCase(Locale.ROOT) + "-" + firstDayOfMonth.getYear();

            Optional<OverageReport> existing = netSuiteUsageReportingService.findExisting(billingPeriod, contract);
            if(existing.isPresent()) {
                // Month.name() is the upper-case English month name, so this key matches the
                // billing period key; months with no saved report are left out of the map.
                String rangeKey = firstDayOfMonth.getMonth().name() + "-" + firstDayOfMonth.getYear();
                result.put(rangeKey, queryTimeRange);
            }

            // the day stays 1 and the hour stays 01:00, so each step lands on the first day of the
            // previous month; e.g. January 2024 becomes December 2023.
            firstDayOfMonth = firstDayOfMonth.minusMonths(1);
        }

        return result;
    }

    /**
     * the start is day 1 at 00:00 UTC and the end is the last day at LocalTime.MAX, which
     * toEpochMilli cuts to .999; e.g. February 2024 gives 1706745600000 to 1709251199999, and
     * lastDayOfMonth picks the 29th.
     */
    private ReportQueryTimeRange buildReportTimeRange(LocalDateTime firstDayOfMonth) {

        Long startEpochMs = firstDayOfMonth.withDayOfMonth(1).with(LocalTime.MIN)
                .toInstant(ZoneOffset.UTC).toEpochMilli();
        Long endEpochMs = firstDayOfMonth.with(TemporalAdjusters.lastDayOfMonth())
                .with(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();

        return new ReportQueryTimeRange(startEpochMs, endEpochMs);
    }

    /**
     * compares the given period, ignoring case, with the current UTC month written as e.g.
     * "May-2024".
     */
    private boolean isCurrentBillingPeriod(String billingPeriod) {
        int year = LocalDate.ofInstant(Instant.now(), ZoneOffset.UTC).getYear();
        String monthName = LocalDate.ofInstant(Instant.now(), ZoneOffset.UTC).getMonth().
                getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return billingPeriod.equalsIgnoreCase(monthName+"-"+year);
    }
}
