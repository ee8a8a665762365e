/*
 * Reconciles billed subscription usage from NetSuite against usage summed from the local contract
 * daily usage store, and looks up the contract behind a subscription. getSubscriptionUsage fetches
 * one subscription's NetSuite records for a date range and folds them into one SubscriptionUsage
 * by matching item names against ITEM_MAP. logUsage sums the DB usage for the month of the given
 * date and fetches the previous month's NetSuite records. It groups those records per
 * subscription, compares each item through checkItemDiff against usageDiffLimit, and logs one
 * warning report of all mismatches. getContractBySubscriptionId returns the first matching
 * contract and rejects accounts whose billing mode is not Enterprise.
 */
package io.taltenor.billing.domain.usage.report;

import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.external.netsuite.client.NetSuiteApiClient;
import io.taltenor.billing.external.netsuite.domain.UsageRecord;
import io.taltenor.billing.external.netsuite.domain.UsageRecordResponse;
import io.taltenor.billing.util.DataNotFoundException;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class SubscriptionUsageService {

    private static final String DATA ="data";
    private static final String ROUTER = "router";
    private static final String ENDPOINT = "endpoint";
    private static final String NETWORK = "network";

    //Minimum DB usage per item that is still reported when NetSuite shows no usage
    private static final Map<String, Double> ITEM_MIN_THRESHOLD = Map.of(
            DATA, 0.001,
            ROUTER, 1.0,
            ENDPOINT, 1.0,
            NETWORK, 1.0
    );

    /**
     * Used both to format request dates for NetSuite and to parse the month/day/year usage dates
     * it returns.
     */
    private final static DateTimeFormatter NS_DATE_FORMAT = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    /**
     * A percentage: checkItemDiff compares it against a difference expressed out of 100, and the
     * report prints it with a percent sign.
     */
    @Value("${io.taltenor.billing.usage.difference.threshold}")
    private double usageDiffLimit;

    private final ContractService contractService;
    private final AccountService accountService;
    private final NetSuiteApiClient netSuiteApiClient;
    private final ContractDailyUsageRepository contractDailyUsageRepository;

    /**
     * Map.of has no defined iteration order, so if an item name contains more than one key, which
     * setter findFirst picks is unspecified. Quantities are passed to the setter once per record;
     * nothing here adds them up.
     */
    private static final Map<String, BiConsumer<SubscriptionUsage, Double>> ITEM_MAP = Map.of(
            DATA,
            (sub, val) -> sub.setData(val),

            ROUTER,
            (sub, val) -> sub.setRouter(val),

            ENDPOINT,
            (sub, val) -> sub.setEndpoint(val),

            NETWORK,
            (sub, val) -> sub.setNetwork(val)
    );

    public SubscriptionUsage getSubscriptionUsage(String subscriptionId, LocalDate startDate, LocalDate endDate) {
        UsageRecordResponse usageRecordResponse = netSuiteApiClient.findUsageDetailsBySubscription(
                subscriptionId,
                startDate.format(NS_DATE_FORMAT),
                endDate.format(NS_DATE_FORMAT)
        );
        // A missing response or item list yields a usage carrying only the subscription id, with
        // every item left unset.
        if (usageRecordResponse == null || usageRecordResponse.getItems() == null) {
            return SubscriptionUsage.builder().subscriptionId(subscriptionId).build();
        }

        List<UsageRecord> usageRecordItems = usageRecordResponse.getItems();
        SubscriptionUsage subscriptionUsage = SubscriptionUsage.builder()
                .subscriptionId(subscriptionId)
                .build();

        // Customer name and usage date are set again by every record, so the values from the last
        // record in the list remain.
        usageRecordItems.stream().forEach(usageRecord -> {
            subscriptionUsage.setCustomerName(usageRecord.getCustomerName());

            if (usageRecord.getUsageDate() != null) {
                // Re-renders the NetSuite month/day/year text in ISO year-month-day form; any
                // other date layout makes parse throw.
                subscriptionUsage.setUsageDate(LocalDate
                        .parse(usageRecord.getUsageDate(), NS_DATE_FORMAT)
                        .toString());
            }

            // Lowercasing makes the key match case-insensitive; a null name becomes an empty
            // string, which contains no key, so that record changes no item.
            String itemName = usageRecord.getItemName() != null
                    ? usageRecord.getItemName().toLowerCase()
                    : "";
            double val = usageRecord.getUsageQuantity();

            // Substring match: an item named "Cellular Data Plan" lowercases to text containing
            // "data", so its quantity goes to setData.
            ITEM_MAP.entrySet().stream().filter(entry -> itemName.contains(entry.getKey()))
                    .findFirst().ifPresent(entry -> entry.getValue().accept(subscriptionUsage, val));
        });

        return subscriptionUsage;
    }

    /**
     * The two sides cover different months: the DB side is the month containing date, and the
     * NetSuite side is the month before it.
     */
    public void logUsage(LocalDate date) {
        // minusMonths clamps the day (a 31st can become a 28th), which is harmless because only
        // the month and year are used below.
        LocalDate prevMonthDate = date.minusMonths(1);

        //current month usages from db contract daily usage
        Instant currStartDate = date.withDayOfMonth(1).atStartOfDay(ZoneOffset.UTC).toInstant();
        // The window ends at 23:59:59 UTC on the last day of the month, so both bounds are UTC
        // instants.
        Instant currEndDate = date.withDayOfMonth(date.lengthOfMonth())
                .atTime(23, 59, 59)
                .atZone(ZoneOffset.UTC)
                .toInstant();
        List<ContractUsageSummary> contractUsageSummaries = contractDailyUsageRepository.findUsageSummary(currStartDate, currEndDate);
        log.info("contractUsageSummaries count={}",contractUsageSummaries.size());

        // previous month usages from netsuite
        String prevStartDate = prevMonthDate.withDayOfMonth(1).format(NS_DATE_FORMAT);
        String prevEndDate = prevMonthDate.withDayOfMonth(prevMonthDate.lengthOfMonth()).format(NS_DATE_FORMAT);

        UsageRecordResponse usageDetails = netSuiteApiClient.findUsageDetails(prevStartDate, prevEndDate);

        List<SubscriptionUsage> subscriptionUsageList = groupUsagesBySubscription(usageDetails);
        log.info("subscriptionUsageList count={}",subscriptionUsageList.size());

        List<SubscriptionUsageDifference> subscriptionUsageDifference = compareUsage(subscriptionUsageList, contractUsageSummaries);
        // Nothing is logged at warn level when every compared subscription is within the
        // threshold.
        if(!subscriptionUsageDifference.isEmpty())
            log.warn(buildMismatchReport(subscriptionUsageDifference, date));
    }

    /**
     * NetSuite drives the comparison: DB summaries whose product id matches no NetSuite
     * subscription are never examined or reported.
     */
    private List<SubscriptionUsageDifference> compareUsage(
            List<SubscriptionUsage> nsUsageList, List<ContractUsageSummary> dbUsageList) {

        // Collectors.toMap throws IllegalStateException on a duplicate key; the NetSuite list is
        // already unique per subscription after grouping.
        Map<String, SubscriptionUsage> previousUsageMap = nsUsageList.stream()
                .collect(Collectors.toMap(SubscriptionUsage::getSubscriptionId, u -> u));
        // DB summaries are keyed by product id, which is then looked up with the NetSuite
        // subscription id.
        Map<String, ContractUsageSummary> currentUsageMap = dbUsageList.stream()
                .collect(Collectors.toMap(ContractUsageSummary::getProductId, s -> s));

        List<SubscriptionUsageDifference> subscriptionUsageDifference = new ArrayList<>();

        for (Map.Entry<String, SubscriptionUsage> entry : previousUsageMap.entrySet()) {
            String subscriptionId = entry.getKey();
            SubscriptionUsage ns = entry.getValue();
            ContractUsageSummary contractUsageSummary = currentUsageMap.get(subscriptionId);

            // These cases are logged one by one and do not appear in the final mismatch report.
            if (contractUsageSummary == null) {
                log.warn("Usage difference subscriptionId={} customer={} — found in NetSuite but no matching DB contract",
                        subscriptionId, ns.getCustomerName());
                continue;
            }
            List<UsageItemDifference> exceedingItemUsage = new ArrayList<>();
            // Data is compared against the DB total, while router, endpoint and network are
            // compared against DB averages; a null DB figure counts as zero.
            checkItemDiff(exceedingItemUsage, DATA, ns.getData(), nullToZero(contractUsageSummary.getTotalData()));
            checkItemDiff(exceedingItemUsage, ROUTER, ns.getRouter(), nullToZero(contractUsageSummary.getAvgPrivateGateway()));
            checkItemDiff(exceedingItemUsage, ENDPOINT, ns.getEndpoint(), nullToZero(contractUsageSummary.getAvgEndpoint()));
            checkItemDiff(exceedingItemUsage, NETWORK, ns.getNetwork(), nullToZero(contractUsageSummary.getAvgNetwork()));

            if(!exceedingItemUsage.isEmpty()){
                subscriptionUsageDifference.add(
                        new SubscriptionUsageDifference(subscriptionId, contractUsageSummary.getContractId(), contractUsageSummary.getAccountId(),
                                ns.getCustomerName(), exceedingItemUsage)
                );
            }
        }

        return subscriptionUsageDifference;
    }

    /**
     * LinkedHashMap keeps subscriptions in the order their first record appears in the response.
     */
    private List<SubscriptionUsage> groupUsagesBySubscription(UsageRecordResponse usageRecordResponse) {
        Map<String, SubscriptionUsage> usageSubscriptionMap = new LinkedHashMap<>();
        List<UsageRecord> usageRecorditems = usageRecordResponse.getItems();

        usageRecorditems.stream().forEach(usageRecord -> {
            String subId = usageRecord.getSubscriptionId();
            // The customer name comes from the first record seen for each subscription.
            SubscriptionUsage subscriptionUsage = usageSubscriptionMap.computeIfAbsent(subId, k ->
                SubscriptionUsage.builder()
                        .customerName(usageRecord.getCustomerName())
                        .subscriptionId(subId)
                        .build()
            );
            String itemName = usageRecord.getItemName() != null ? usageRecord.getItemName().toLowerCase() : "";
            double val = usageRecord.getUsageQuantity();
            ITEM_MAP.entrySet().stream()
                    .filter(entry -> itemName.contains(entry.getKey()))
                    .findFirst()
                    .ifPresent(entry -> entry.getValue().accept(subscriptionUsage, val));
        });
        return new ArrayList<>(usageSubscriptionMap.values());
    }

    private String buildMismatchReport(List<SubscriptionUsageDifference> diffs, LocalDate reportDate) {
        // The period labels the DB month, that is the month of reportDate, not the NetSuite month.
        String period = reportDate.withDayOfMonth(1).format(DateTimeFormatter.ofPattern("yyyy-MM"));
        String entries = IntStream.range(0, diffs.size())
                .mapToObj(i -> buildMismatchEntry(i + 1, diffs.get(i)))
                .collect(Collectors.joining("\n\n"));

        return ("USAGE DIFFERENCE REPORT | period=%s | mismatches=%d | threshold=%.1f%%\n\n%s")
                .formatted(period, diffs.size(), usageDiffLimit, entries);
    }

    /**
     * index is 1-based, as passed from buildMismatchReport.
     */
    private String buildMismatchEntry(int index, SubscriptionUsageDifference diff) {
        String itemLines = diff.getExceedingItems().stream()
                .map(d -> ("    %s : prevUsage(NS)=%.4f | currUsage(DB)=%.4f | diff=%.2f%%")
                        .formatted(d.getItem(), d.getNsValue(), d.getDbValue(), d.getDiffPercent()))
                .collect(Collectors.joining("\n"));

        return ("[%d] subscriptionId=%s | customer=%s | contractId=%s | accountId=%s\n%s")
                .formatted(index, diff.getSubscriptionId(), diff.getCustomerName(), diff.getContractId(), diff.getAccountId(), itemLines);
    }

    /**
     * The difference is relative to the NetSuite value. For example, NS 10 and DB 12 give |10 -
     * 12| / 10 * 100 = 20%.
     */
    private void checkItemDiff(List<UsageItemDifference> result, String item, double nsVal, double dbVal) {

        //Skip small DB usages when NetSuite reports no usage for the item
        double minAbsolute = ITEM_MIN_THRESHOLD.getOrDefault(item, 1.0d);
        // For example, router with NS 0 and DB 0.5 is skipped, but DB 1.0 is not and is then
        // scored as a 100% difference. Data with NS 0 is only skipped below 0.001.
        if (nsVal == 0.0 && dbVal < minAbsolute) return;

        // Any DB usage at or above the minimum against zero NetSuite usage counts as exactly 100%,
        // which avoids dividing by zero.
        double diffPercent = nsVal == 0.0
                ? 100.0
                : Math.abs(nsVal - dbVal) / nsVal * 100.0;

        // The comparison is strict: a difference exactly equal to the limit is not reported.
        if (diffPercent > usageDiffLimit) {
            result.add(new UsageItemDifference(item, nsVal, dbVal, diffPercent));
        }
    }

    private static double nullToZero(Double value) {
        return value != null ? value : 0.0;
    }

    /**
     * When includeCancelled is false, the three-argument lookup is called with true as its extra
     * flag.
     */
    public Contract getContractBySubscriptionId(String subscriptionId, boolean includeCancelled) {
        Set<Contract> contracts = includeCancelled
                ? contractService.findContract(null, subscriptionId)
                : contractService.findContract(null, subscriptionId, true);

        if (CollectionUtils.isEmpty(contracts)) {
            throw new DataNotFoundException(
                    String.format("Could not find a valid contract for subscription id : %s", subscriptionId)
            );
        }
        // With several matching contracts, which one is returned depends on the iteration order of
        // the returned set.
        Contract localContract = contracts.iterator().next();
        // If no account is found for the contract's account id, the billing mode is not checked
        // and the contract is still returned.
        accountService.getAccountById(localContract.getAccountId()).ifPresent(account -> {
            if(!account.getBillingMode().equals(BillingMode.Enterprise)) {
                throw new IllegalStateException(
                        String.format("The billing account :%s of the subscription id : %s, is not an ENTERPRISE account",
                                account.getId(), subscriptionId));
            }
        });
        return localContract;
    }
}
