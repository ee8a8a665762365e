/*
 * Answers a query for one contract's daily usages in a calendar month. It parses the billing
 * period, turns it into a UTC time range, fetches the matching rows from the repository, and
 * returns them sorted as response entries.
 */
package io.taltenor.billing.domain.usage.tracking;

import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DailyUsageQueryService {

    /**
     * Accepts the full English month name in any letter case, followed by a year, so "August-2026"
     * and "AUGUST-2026" both parse to 2026-08.
     */
    private static final DateTimeFormatter BILLING_PERIOD_FORMATTER = new DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .append(DateTimeFormatter.ofPattern("MMMM-uuuu"))
            .toFormatter(Locale.ENGLISH);

    private final DailyUsageRepository dailyUsageRepository;

    public DailyUsageQueryService(DailyUsageRepository dailyUsageRepository) {
        this.dailyUsageRepository = dailyUsageRepository;
    }

    /**
     * Daily usages recorded for a contract in a billing period (MONTHNAME-YYYY, e.g. AUGUST-2026), optionally for one metered item.
     */
    public DailyUsageResponse getDailyUsages(@NotNull UUID contractId, @NotNull String subscriptionId, @NotNull String billingPeriod, String meteredItem) {
        final YearMonth yearMonth;
        // An unparseable period, such as "2026-08" or "AUG-2026", becomes an
        // IllegalArgumentException that carries the rejected text.
        try {
            yearMonth = YearMonth.parse(billingPeriod, BILLING_PERIOD_FORMATTER);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(String.format("Not a valid billing period: %s", billingPeriod));
        }
        // The range covers the whole month in UTC and includes both ends. For AUGUST-2026 it runs
        // from 2026-08-01T00:00Z to 2026-08-31T23:59:59.999999999Z, matching the gteq and lteq
        // bounds below.
        final Instant fromTime = yearMonth.atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC);
        final Instant toTime = yearMonth.atEndOfMonth().atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC);

        // a null metered item puts no condition on it
        final WhereClause whereClause = FlatWhere.all(DailyUsage.Fields.contractId, contractId,
                DailyUsage.Fields.postingDate, Operators.gteq(fromTime),
                DailyUsage.Fields.postingDate, Operators.lteq(toTime),
                DailyUsage.Fields.meteredItem, meteredItem);

        // Rows are ordered in memory by posting date, then by metered item within a date. Only
        // four fields of each row are copied into its entry.
        final List<DailyUsageEntry> dailyUsageEntries = dailyUsageRepository.find(whereClause).stream()
                .sorted(Comparator.comparing(DailyUsage::getPostingDate).thenComparing(DailyUsage::getMeteredItem))
                .map(dailyUsage -> DailyUsageEntry.builder()
                        .postingDate(dailyUsage.getPostingDate())
                        .meteredItem(dailyUsage.getMeteredItem())
                        .meteredQuantity(dailyUsage.getMeteredQuantity())
                        .notes(dailyUsage.getNotes())
                        .build())
                .toList();
        log.debug("Found {} daily usages for contract id : {} in billing period : {}", dailyUsageEntries.size(), contractId, billingPeriod);

        // The period comes back in upper-case canonical form, so an input of "august-2026" is
        // returned as "AUGUST-2026". The subscription id takes no part in the query and is only
        // passed through to the response.
        return new DailyUsageResponse(subscriptionId, yearMonth.getMonth().name() + "-" + yearMonth.getYear(), meteredItem, dailyUsageEntries);
    }
}
