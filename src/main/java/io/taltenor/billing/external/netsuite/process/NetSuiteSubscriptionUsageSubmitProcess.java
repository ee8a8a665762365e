/*
 * Runs a multi-step usage process for contracts and hands each contract's usage to a NetSuite
 * usage reporting service. The first step keeps only contracts that have tracked daily usage. It
 * fails when none remain or when the item configuration is absent. The second step fans the
 * remaining contracts out to the per-contract step. That step loads the contract's daily usage for
 * the context's time window, splits it into the dataGb item and all other items, derives per-item
 * figures and asks the reporting service for a report. All steps read and write one context
 * object, which holds the window, usage date, item configuration and current account and contract
 * ids.
 */
package io.taltenor.billing.external.netsuite.process;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import io.taltenor.billing.config.NetSuiteItemConfiguration;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.SubscriptionCacheRepository;
import io.taltenor.billing.domain.usage.tracking.DailyUsage;
import io.taltenor.billing.domain.usage.tracking.DailyUsageRepository;
import io.taltenor.billing.domain.usage.tracking.UsageTrackingService;
import io.taltenor.billing.external.netsuite.client.NetSuiteApiClient;
import io.taltenor.billing.external.netsuite.domain.LineItemsItem;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSusbscriptionUsage;
import io.taltenor.billing.external.netsuite.domain.Subscription;
import io.taltenor.billing.external.netsuite.domain.UsageSubscription;
import io.taltenor.billing.external.netsuite.domain.UsageSubscriptionLine;
import io.taltenor.billing.processor.usage.NetSuiteUsageReportingService;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

@Slf4j
@io.taltenor.processing.stereotypes.Process("NetSuite Subscription Usage Process")
public class NetSuiteSubscriptionUsageSubmitProcess {

    /**
     * Column names used in the FlatWhere query over daily usage rows; the posting date column
     * bounds the reporting window on both sides.
     */
    private static final String COLUMN_POSTING_DATE = "postingDate";

    private static final String COLUMN_CONTRACT_ID = "contractId";

    /**
     * Metered item name that marks data usage; rows with this name are summed, while every other
     * item gets the occurrence-count treatment.
     */
    private static final String COMPONENT_DATA = "dataGb";

    private final UsageTrackingService usageTrackingService;

    private final NetSuiteApiClient netSuiteApiClient;



    private final SubscriptionCacheRepository subscriptionCacheRepository;

    private final DailyUsageRepository dailyUsageRepository;

    /**
     * Receives the per-contract report request; a failure here is logged and does not fail the
     * step.
     */
    private final NetSuiteUsageReportingService netSuiteUsageReportingService;


    public NetSuiteSubscriptionUsageSubmitProcess(final ContractService contractService,
                                                  final UsageTrackingService usageTrackingService,
                                                  final SubscriptionCacheRepository subscriptionCacheRepository,
                                                  final NetSuiteApiClient apiClient,
                                                  final DailyUsageRepository dailyUsageRepository,
                                                  final NetSuiteUsageReportingService netSuiteUsageReportingService) {
        this.usageTrackingService = usageTrackingService;
        this.subscriptionCacheRepository = subscriptionCacheRepository;
        this.netSuiteApiClient = apiClient;
        this.dailyUsageRepository = dailyUsageRepository;
        this.netSuiteUsageReportingService = netSuiteUsageReportingService;
    }

    @Step("Get All Active Contracts to Submit Usage Record")
    @Next("createUsageRecords")
    public ProcessResult<Void> processDailyComponentUsage(NetSuiteSubscriptionUsageSubmitProcessContext netSuiteSubscriptionUsageProcessContext) {

        // A contract survives only if the usage tracking service returns a non-empty set for its
        // id, so contracts with no tracked usage never reach the later steps.
        List<Contract> contractList = netSuiteSubscriptionUsageProcessContext.getContracts()
                .stream()
                .filter(contract -> {
                    Set<DailyUsage> dailyUsageList = usageTrackingService.find(contract.getId());
                    return !CollectionUtils.isEmpty(dailyUsageList);
                })
                .collect(Collectors.toList());

        // Fails the whole run if the filter left nothing or if the item configuration is missing.
        // A missing configuration means null or empty as judged by ObjectUtils.isEmpty.
        if (CollectionUtils.isEmpty(contractList) || ObjectUtils.isEmpty(netSuiteSubscriptionUsageProcessContext.getNetSuiteItemConfiguration())) {
            log.warn("No daily usage found for the contracts");
            return ProcessResult.fail();
        }
        if (ObjectUtils.isEmpty(netSuiteSubscriptionUsageProcessContext.getNetSuiteItemConfiguration())) {
            log.warn("No NetSuite subscription stem configurations found");
            return ProcessResult.fail();
        }

        // Replaces the context's list with the filtered one, so the fan-out step sees only
        // contracts with usage.
        netSuiteSubscriptionUsageProcessContext.setContracts(contractList);
        return ProcessResult.success();
    }

    @Step("Process Usage Record for All Contracts")
    @Next("createUsageRecord")
    private ProcessResult<Contract> createUsageRecords(NetSuiteSubscriptionUsageSubmitProcessContext netSuiteSubscriptionUsageProcessContext) {
        // Emits one branch per contract; each becomes the @CollectionArg parameter of
        // createUsageRecord, as named by @Next.
        return ProcessResult.parallel(netSuiteSubscriptionUsageProcessContext.getContracts()).build();
    }

    @Step("Create Usage Record in NetSuite")
    @Next("finish")
    private ProcessResult<Boolean> createUsageRecord(@CollectionArg Contract contract,
                                                     final NetSuiteSubscriptionUsageSubmitProcessContext netSuiteSubscriptionUsageProcessContext) {

        // These ids are what finish and handleException print, so they reflect the contract this
        // step last set.
        netSuiteSubscriptionUsageProcessContext.setAccountId(contract.getAccountId());
        netSuiteSubscriptionUsageProcessContext.setContractId(contract.getId());

        // Subscriptions are looked up by the contract's product id, not its own id.
        Optional<NetSuiteSubscription> subscriptionforSuite = subscriptionCacheRepository.getSubscription(contract.getProductId());

        Subscription subscription = null;
        if (subscriptionforSuite.isPresent()) {
            subscription = subscriptionforSuite.get().getSubscription();
        } else {
            log.info("NeSuite subscription configuration not found for the contractId:{} and accountId:{} skip the process ",contract.getId(),
                    contract.getAccountId());
            ProcessResult.skipped();
        }

        // Selects rows for this contract whose posting date lies within the window, both ends
        // inclusive. For example, from 1000 ms to 5000 ms keeps rows posted at exactly 1000 or
        // 5000. Both epoch fields must be non-null, since longValue is called on them.
        final Set<DailyUsage> dailyUsages = dailyUsageRepository.find(FlatWhere.all(COLUMN_CONTRACT_ID, contract.getId(), COLUMN_POSTING_DATE,
                        Operators.gteq(Instant.ofEpochMilli(netSuiteSubscriptionUsageProcessContext.getFromTimeEpochMs().longValue()))
                        , COLUMN_POSTING_DATE,
                        Operators.lteq(Instant.ofEpochMilli(netSuiteSubscriptionUsageProcessContext.getToTimeEpochMs().longValue()))));

        // Both maps are keyed by metered item name. This one holds every item except dataGb; the
        // next holds at most the dataGb key.
        final Map<String, Set<DailyUsage>> dailyComponentUsageGroupByMeteredItemMap = dailyUsages.stream()
                .filter(dailyUsage -> !dailyUsage.getMeteredItem().equals(COMPONENT_DATA))
                .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));

        final Map<String, Set<DailyUsage>> dailyDataUsageGroupByMeteredItemMap = dailyUsages.stream()
                .filter(dailyUsage -> dailyUsage.getMeteredItem().equals(COMPONENT_DATA))
                .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));

        Map<String, Map<Double, Long>> occurrenceMapPerComponentMap = new HashMap<>();

        dailyComponentUsageGroupByMeteredItemMap.forEach((key, valueSet) -> {
            log.info("MeteredItem name : {} aggregated usage:{} contractId:{} accountId:{}", key, valueSet, contract.getId(), contract.getAccountId());

            // For each quantity, counts the rows whose quantity is at least that value. Daily
            // quantities 5, 3 and 5 give {3.0=3, 5.0=2}. The merge function resolves a repeated
            // quantity such as 5, whose counts are always equal.
            Map<Double, Long> tailOccurrenceMap = valueSet.stream()
                    .mapToDouble(DailyUsage::getMeteredQuantity)
                    .mapToObj(meteredQty -> {
                        long count = valueSet.stream()
                                .mapToDouble(DailyUsage::getMeteredQuantity)
                                .filter(tempMeteredQty -> meteredQty <= tempMeteredQty)
                                .count();
                        return new AbstractMap.SimpleEntry<>(meteredQty, count);
                    })
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (k1, k2) -> k2));
            occurrenceMapPerComponentMap.put(key, tailOccurrenceMap);
        });

        log.info("Occurrence Map : {}", occurrenceMapPerComponentMap);

        // Sums the dataGb quantities into one total per key. Daily values of 1.5, 2.0 and 0.5 give
        // dataGb=4.0; with no dataGb rows the map is empty.
        Map<String, Double> aggregatedDataMap = dailyDataUsageGroupByMeteredItemMap.entrySet().stream()
                .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                .entrySet().stream()
                .collect(java.util.stream.Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().stream().mapToDouble(DailyUsage::getMeteredQuantity).sum()
                ));

        // Generate NetSuite-specific usage report file after processing
        try {
            // Passes the window, contract, usage date and item configuration; the report is built
            // from these rather than from the maps computed above.
            netSuiteUsageReportingService.createUsageReport(
                    netSuiteSubscriptionUsageProcessContext.getFromTimeEpochMs(),
                    netSuiteSubscriptionUsageProcessContext.getToTimeEpochMs(),
                    contract,
                    netSuiteSubscriptionUsageProcessContext.getUsageDate(),
                    netSuiteSubscriptionUsageProcessContext.getNetSuiteItemConfiguration()
            );
        } catch (Exception e) {
            log.warn("Failed to generate NetSuite usage report for contractId: {} accountId: {}",
                    contract.getId(), contract.getAccountId(), e);
            // Don't fail the process - continue with next steps
        }

        return ProcessResult.success();
    }

    /**
     * Turns each item's occurrence map into one quantity and submits it against the matching
     * subscription line.
     */
    private void postComponentUsageData(Map<String, Map<Double, Long>> dailyUsageMap,Subscription subscription, Map<String,List<String>> suiteItemConfig,
                                        String usageDate){

            dailyUsageMap.forEach((meteredItem, meteredItemQuantityMap) -> {

        // The configuration maps a metered item name to the display names it may appear under. The
        // first subscription line item with one of those names is used.
        List<String> meteredItems = suiteItemConfig.get(meteredItem);
        Optional<LineItemsItem> lineItem = subscription.getLineItems().stream().filter(
                itemsItem -> meteredItems.contains(itemsItem.getDisplayName())).findFirst();

        if(lineItem.isEmpty()){
            log.debug("Subscription line item not configured ");
            // Returning from the lambda skips only this item; the forEach moves on to the next.
            return;
        }


         // Reads the line's minimum usage days and accepts only an all-digit value after trimming.
         // Anything else, such as "", "3d" or a missing value, becomes 0.
         int minUsageDays =  lineItem
                .map(LineItemsItem::getMinUsageDays)
                .map(String::trim)
                .filter(days -> days.matches("^[0-9]+$"))
                .map(Integer::parseInt)
                .orElse(0); // Default to 0 if invalid or missing

            // Picks the largest quantity reached on at least minUsageDays days. With {3.0=3,
            // 5.0=2}, a minimum of 2 gives 5.0, a minimum of 3 gives 3.0, and a minimum of 4
            // matches nothing and gives 0.0.
            Double meteredItemQuantity =  meteredItemQuantityMap.entrySet().stream()
                        .filter(e -> e.getValue() >= minUsageDays)
                        .max(Map.Entry.comparingByKey())
                        .map(Map.Entry::getKey)
                        .orElse(0.0);

        NetSuiteSusbscriptionUsage request = prepareRequest(meteredItemQuantity, subscription, String.valueOf(lineItem.get().getLineId()), usageDate);
        log.info("NetSuite Susbscription Component Usage request : {}", request);
        netSuiteApiClient.submitSubscriptionUsage(request);


    });
    }

    /**
     * Submits each summed data quantity against the subscription line whose display name the
     * configuration lists for that item.
     */
    private void postDataUsage(Map<String, Double> aggregatedMap,Subscription subscription, Map<String,List<String>> suiteItemConfig,
                               String usageDate){

        aggregatedMap.forEach((meteredItem, meteredItemQuantity) -> {

            List<String> meteredItems = suiteItemConfig.get(meteredItem);
            Optional<LineItemsItem> lineItem = subscription.getLineItems().stream().filter(
                    itemsItem -> meteredItems.contains(itemsItem.getDisplayName())).findFirst();

            NetSuiteSusbscriptionUsage request = prepareRequest(meteredItemQuantity, subscription, String.valueOf(lineItem.get().getLineId()), usageDate);
            log.info("NetSuite Susbscription Data Usage request : {}", request.toString());
            netSuiteApiClient.submitSubscriptionUsage(request);


        });
    }

    /**
     * Builds the request from the quantity, the usage date, the subscription id and the line id,
     * with both ids converted to strings.
     */
    private NetSuiteSusbscriptionUsage prepareRequest(Double meteredItemQuantity, Subscription subscription, String itemId, String usageDate){
        NetSuiteSusbscriptionUsage netSuiteSusbscriptionUsage = new NetSuiteSusbscriptionUsage();
        UsageSubscription usageSubscription = new UsageSubscription();
        UsageSubscriptionLine usageSubscriptionLine = new UsageSubscriptionLine();

        netSuiteSusbscriptionUsage.setUsageQuantity(meteredItemQuantity);
        netSuiteSusbscriptionUsage.setUsageDate(usageDate);

        usageSubscription.setId(String.valueOf(subscription.getId()));
        netSuiteSusbscriptionUsage.setUsageSubscription(usageSubscription);

        usageSubscriptionLine.setId(String.valueOf(itemId));
        netSuiteSusbscriptionUsage.setUsageSubscriptionLine(usageSubscriptionLine);

        return netSuiteSusbscriptionUsage;

    }

    /**
     * Last step after each contract's record step; logs the account and contract ids held in the
     * context.
     */
    @Step("Finish")
    private ProcessResult<Void> finish(NetSuiteSubscriptionUsageSubmitProcessContext netSuiteSubscriptionUsageProcessContext) {
        log.info("Monthly NetSuite Usage Submission finished successfully for the accountId:{} and contractId:{}", netSuiteSubscriptionUsageProcessContext.getAccountId(),
                netSuiteSubscriptionUsageProcessContext.getContractId());
        return ProcessResult.success();
    }

    /**
     * Invoked by the process framework on an exception; logs the failure with the context ids and
     * the exception.
     */
    @ExceptionHandler
    private void handleException(Exception e,NetSuiteSubscriptionUsageSubmitProcessContext netSuiteSubscriptionUsageProcessContext) {
        log.warn("Monthly NetSuite Usage Submission failed for the accountId:{} and contractId:{}", netSuiteSubscriptionUsageProcessContext.getAccountId(),
                netSuiteSubscriptionUsageProcessContext.getContractId(), e);    }

    /**
     * Jackson builds this context through the Lombok builder, so JSON properties map to same-named
     * builder methods because of the empty prefix.
     */
    @JsonDeserialize(builder = NetSuiteSubscriptionUsageSubmitProcessContext.NetSuiteSubscriptionUsageSubmitProcessContextBuilder.class)
    @Data
    @Builder
    public static class NetSuiteSubscriptionUsageSubmitProcessContext {
        UUID accountId;
        UUID contractId;
        List<Contract> contracts;
        List<DailyUsage> dailyUsages;
        /**
         * Window bounds in epoch milliseconds, compared inclusively against posting dates.
         */
        Long fromTimeEpochMs;
        Long toTimeEpochMs;
        String usageDate;
        NetSuiteItemConfiguration netSuiteItemConfiguration;

        @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
        public static class NetSuiteSubscriptionUsageSubmitProcessContextBuilder {
        }

    }

}
