/*
 * Turns the repository's flat date rows into one ReportAvailableDate per account and subscription,
 * either for a single product or for one account over a month range. Both methods group rows in
 * query order into a LinkedHashMap, so the SQL sort decides both the group order and the label
 * order. Each period is formatted as an upper-case month name followed by the year.
 */
package io.taltenor.billing.domain.usage.report;

import java.time.Month;
import java.time.YearMonth;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UsageReportService {

    private final UsageReportRepository usageReportRepository;

    public UsageReportService(UsageReportRepository usageReportRepository) {
        this.usageReportRepository = usageReportRepository;
    }

    /**
     * A row with year 2024 and month 3 becomes "MARCH-2024"; Month.of throws DateTimeException for
     * a month outside 1 to 12.
     */
    public List<ReportAvailableDate> getAvailableReportDates(String subscriptionId) {
        return usageReportRepository.findAvailableReportDates(subscriptionId).stream()
            .collect(Collectors.groupingBy(
                r -> new GroupKey(r.accountId(), r.subscriptionId()),
                LinkedHashMap::new,
                Collectors.mapping(r -> Month.of(r.month()).name() + "-" + r.year(), Collectors.toList())
            ))
            .entrySet().stream()
            .map(e -> new ReportAvailableDate(e.getKey().accountId(), e.getKey().subscriptionId(), e.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * YearMonth 2024-03 becomes 202403, and both ends of the range are inclusive in the query.
     */
    public List<ReportAvailableDate> getUsageReportsByBillingAccount(UUID accountId, YearMonth from, YearMonth to) {
        // periods are encoded as yyyyMM to match the repository's range filter
        int fromPeriod = from.getYear() * 100 + from.getMonthValue();
        int toPeriod = to.getYear() * 100 + to.getMonthValue();
        return usageReportRepository.findAvailableReportDatesByAccount(accountId, fromPeriod, toPeriod).stream()
            .collect(Collectors.groupingBy(
                r -> new GroupKey(r.accountId(), r.subscriptionId()),
                LinkedHashMap::new,
                Collectors.mapping(r -> Month.of(r.month()).name() + "-" + r.year(), Collectors.toList())
            ))
            .entrySet().stream()
            .map(e -> new ReportAvailableDate(e.getKey().accountId(), e.getKey().subscriptionId(), e.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * Record equality on both fields makes rows with the same account and subscription share one
     * group.
     */
    private record GroupKey(UUID accountId, String subscriptionId) {}
}
