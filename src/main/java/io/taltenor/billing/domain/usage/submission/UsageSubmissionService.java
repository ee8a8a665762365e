package io.taltenor.billing.domain.usage.submission;

import io.taltenor.billing.config.NetSuiteItemConfiguration;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.subscription.SubscriptionCacheRepository;
import io.taltenor.billing.domain.subscription.SubscriptionConfigCacheRepository;
import io.taltenor.billing.domain.usage.tracking.DailyUsage;
import io.taltenor.billing.domain.usage.tracking.DailyUsageRepository;
import io.taltenor.billing.external.netsuite.client.NetSuiteApiClient;
import io.taltenor.billing.external.netsuite.domain.LineItemsItem;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSusbscriptionUsage;
import io.taltenor.billing.external.netsuite.domain.Subscription;
import io.taltenor.billing.external.netsuite.domain.UsageSubscription;
import io.taltenor.billing.external.netsuite.domain.UsageSubscriptionLine;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class UsageSubmissionService {
  /**
   * Metered item whose records are summed rather than ranked by how many records reach each
   * quantity.
   */
  private static final String COMPONENT_DATA = "dataGb";

  private final ContractService contractService;
  private final DailyUsageRepository dailyUsageRepository;
  private final SubscriptionCacheRepository subscriptionCacheRepository;
  private final SubscriptionConfigCacheRepository subscriptionConfigCacheRepository;
  private final NetSuiteApiClient netSuiteApiClient;

  /**
   * Process all SUITEBILLING contracts using pagination.
   * 
   * @param planId Plan identifier (not used)
   * @param fromDate Start date for filtering usage records
   * @param toDate End date for filtering usage records
   * @param pageSize Number of contracts to process per page
   * @return Summary of processing results across all pages
   */
  public UsageSubmissionSummary processAllContractsPaginated(String planId, LocalDateTime fromDate, LocalDateTime toDate, int pageSize) {
    UsageSubmissionSummary usageSubmissionSummary = UsageSubmissionSummary.builder().build();
    usageSubmissionSummary.setFromDate(fromDate);
    usageSubmissionSummary.setToDate(toDate);
    usageSubmissionSummary.setStartTime(LocalDateTime.now());
    
    int page = 0;
    Page<Contract> contractsPage;
    
    do {
      // Get one page of contracts (max pageSize)
      log.info("Processing page {} (up to {} accounts):", page, pageSize);
      contractsPage = contractService.listContractsByProvider(Provider.SUITEBILLING.name(), false, PageRequest.of(page, pageSize));
      
      // An empty page ends the run even when isLast was not seen, and it adds nothing to the
      // counts.
      if (contractsPage.isEmpty()) {
        log.info("No more contracts to process");
        break;
      }
      
      log.info("Found {} contracts on page {}: {}", 
          contractsPage.getContent().size(), 
          page,
          contractsPage.getContent().stream()
              .map(Contract::getId)
              .collect(Collectors.toList())
      );
      
      // Process each contract in the current page
      for (Contract contract : contractsPage.getContent()) {
        // Failures are recorded per contract and the loop continues, so one failing contract does
        // not stop the page.
        try {
          UsageSubmissionResult result = processContract(contract, fromDate, toDate);
          usageSubmissionSummary.addSuccess(contract.getId(), result);
        } catch (Exception e) {
          log.error("Failed to process contracts {}: {}", contract.getId(), e);
          usageSubmissionSummary.addFailure(contract.getId(), e.getMessage());
        }
      }
      
      log.info("Completed page {}. Success: {}, Failed: {} (so far)", page, usageSubmissionSummary.getSuccessCount(), usageSubmissionSummary.getFailureCount());
      
      // Page indexes start at zero; the loop stops after the page that reports isLast.
      page++;
      
    } while (!contractsPage.isLast()); // Continue until we reach the last page
    
    usageSubmissionSummary.setEndTime(LocalDateTime.now());
    
    log.info("All pages processed");
    log.info("Total contracts: {}, Success: {}, Failed: {}", 
             usageSubmissionSummary.getSuccessCount() + usageSubmissionSummary.getFailureCount(),
             usageSubmissionSummary.getSuccessCount(), 
             usageSubmissionSummary.getFailureCount());
    
    return usageSubmissionSummary;
  }
  
  /**
   * Process a single contract by its ID.
   * 
   * @param contractId Contract UUID to process
   * @param fromDate Start date for filtering usage records
   * @param toDate End date for filtering usage records
   * @return Summary of processing results for the contract
   */
  public UsageSubmissionSummary processContract(UUID contractId, LocalDateTime fromDate, LocalDateTime toDate) {
    UsageSubmissionSummary usageSubmissionSummary = UsageSubmissionSummary.builder().build();
    usageSubmissionSummary.setFromDate(fromDate);
    usageSubmissionSummary.setToDate(toDate);
    usageSubmissionSummary.setStartTime(LocalDateTime.now());
    
    // Thrown outside the try, so an unknown id reaches the caller instead of becoming a failure
    // entry.
    Contract contract = contractService.getContractById(contractId)
        .orElseThrow(() -> new IllegalArgumentException("Contract not found: " + contractId));
    
    try {
      UsageSubmissionResult result = processContract(contract, fromDate, toDate);
      usageSubmissionSummary.addSuccess(contractId, result);
    } catch (Exception e) {
      log.error("Failed to process account {}: {}", contractId, e.getMessage(), e);
      usageSubmissionSummary.addFailure(contractId, e.getMessage());
    }
    
    usageSubmissionSummary.setEndTime(LocalDateTime.now());
    return usageSubmissionSummary;
  }
  
  /**
   * Process a single contract and submit its usage to NetSuite.
   * 
   * @param contract The contract to process
   * @param fromDate Start date for filtering usage records
   * @param toDate End date for filtering usage records
   * @return Processing result for the contract
   */
  private UsageSubmissionResult processContract(Contract contract, LocalDateTime fromDate, LocalDateTime toDate) {
    UUID accountId = contract.getAccountId();
    UsageSubmissionResult usageSubmissionResult = UsageSubmissionResult.builder().build();
    usageSubmissionResult.setAccountId(accountId);
    usageSubmissionResult.setContractId(contract.getId());
    
    // Get NetSuite subscription information
    Optional<NetSuiteSubscription> subscriptionOpt = subscriptionCacheRepository.getSubscription(contract.getProductId());
    if (subscriptionOpt.isEmpty()) {
      log.warn("NetSuite subscription config not found for contract {}, skipping", contract.getId());
      // Thrown rather than returned, so the caller records this contract as a failure.
      throw new IllegalStateException("NetSuite subscription config not found for contract: " + contract.getId());
    }

    Subscription subscription = subscriptionOpt.get().getSubscription();

    // Get usage list for account using FlatWhere pattern
    // This includes usage from contract's root account AND INTERNAL child accounts
    Set<DailyUsage> dailyUsages = dailyUsageRepository.find(
        FlatWhere.all(
            DailyUsage.Fields.rootAccountId, accountId,
            DailyUsage.Fields.postingDate, Operators.gteq(fromDate.toInstant(ZoneOffset.UTC)),
            DailyUsage.Fields.postingDate, Operators.lteq(toDate.toInstant(ZoneOffset.UTC))
        )
    );
    
    // The query above reads both dates as UTC instants and includes both bounds.
    log.info("Found {} usage records for account {} (includes INTERNAL descendants)", dailyUsages.size(), accountId);
    
    // No usage records for this account
    if(dailyUsages.isEmpty()) {
      // Returns a success with zero counts before the item configuration is read, so a contract
      // without usage never needs one.
      log.warn("No usage data for account {}, skipping", accountId);
      usageSubmissionResult.setUsageRecordsFound(0);
      usageSubmissionResult.setLineItemsSubmitted(0);
      return usageSubmissionResult;
    }
    usageSubmissionResult.setUsageRecordsFound(dailyUsages.size());

    // Split the usage DTO into component usage - seperating components and data usage
    Map<String, Set<DailyUsage>> componentUsageMap = dailyUsages.stream()
        .filter(usage -> !usage.getMeteredItem().equals(COMPONENT_DATA))
        .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));
    // Only dataGb records are summed; every other metered item is ranked by occurrence instead. A
    // null metered item throws in the filters above, which fails the contract.
    Map<String, Set<DailyUsage>> dataUsageMap = dailyUsages.stream()
        .filter(usage -> usage.getMeteredItem().equals(COMPONENT_DATA))
        .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));
      
    // Aggregate usage by meteredItem
    Map<String, Map<Double, Long>> occurrenceMapPerComponent = aggregateComponentUsage(componentUsageMap, accountId);
    Map<String, Double> aggregatedDataMap = aggregateDataUsage(dataUsageMap);
    
    log.info("Account {} aggregated - Components: {}, Data: {}", accountId, occurrenceMapPerComponent.keySet(), aggregatedDataMap.keySet());
    
    // Map meteredItems to NetSuite item names
    // Get existing configuration
    Map<String, List<String>> suiteItemConfig = getNetSuiteItemConfiguration().getSuiteItemConfig();
    // Every line is reported on the end date's calendar day, in ISO yyyy-MM-dd form, whatever days
    // the usage fell on.
    String usageDate = toDate.toLocalDate().toString();
    
    int lineItemsSubmitted = 0;
    // Component lines are posted before data lines, each as soon as it is built. An exception part
    // way through leaves earlier submissions in NetSuite, while the whole contract is recorded as
    // failed.
    lineItemsSubmitted += postComponentUsageData(occurrenceMapPerComponent, subscription, suiteItemConfig, usageDate, contract);
    lineItemsSubmitted += postDataUsage(aggregatedDataMap, subscription, suiteItemConfig, usageDate, contract);
    
    usageSubmissionResult.setLineItemsSubmitted(lineItemsSubmitted);
    log.info("Successfully submitted {} line items for account {} to NetSuite", lineItemsSubmitted, accountId);

    return usageSubmissionResult;
  }

  /**
   * Aggregate component usage per metered item: maps each metered quantity to the
   * number of usage records with a quantity at or above it.
   * 
   * @param componentUsageMap Component usage grouped by metered item
   * @param accountId Account UUID for logging
   * @return Occurrence map per metered item
   */
  private Map<String, Map<Double, Long>> aggregateComponentUsage(Map<String, Set<DailyUsage>> componentUsageMap, UUID accountId) {
    Map<String, Map<Double, Long>> occurrenceMapPerComponent = new HashMap<>();
    componentUsageMap.forEach((meteredItem, usageSet) -> {
      log.debug("Aggregating {} records for component {} (account {})", usageSet.size(), meteredItem, accountId);
      // For each distinct quantity q, counts the records whose quantity is at least q. For
      // example, quantities 2, 5, 5 and 8 give {2=4, 5=3, 8=1}. A repeated quantity always yields
      // the same count, so the merge function may keep either value. Every quantity is compared
      // with every other, so the cost grows with the square of the record count.
      Map<Double, Long> tailOccurrenceMap =
          usageSet.stream().mapToDouble(DailyUsage::getMeteredQuantity).mapToObj(meteredQty -> {
            long count = usageSet.stream().mapToDouble(DailyUsage::getMeteredQuantity)
                .filter(tempMeteredQty -> meteredQty <= tempMeteredQty).count();
            return new AbstractMap.SimpleEntry<>(meteredQty, count);
          }).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (key1, key2) -> key2));
      occurrenceMapPerComponent.put(meteredItem, tailOccurrenceMap);
    });
    
    log.debug("Component occurrence map: {}", occurrenceMapPerComponent);
    
    return occurrenceMapPerComponent;
  }

  /**
   * Sum data usage per metered item.
   *
   * @param dataUsageMap Data only usage grouped by metered item
   * @return Summed usage by metered item
   */
  private Map<String, Double> aggregateDataUsage(Map<String, Set<DailyUsage>> dataUsageMap) {
    return dataUsageMap.entrySet().stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> entry.getValue().stream()
                .mapToDouble(DailyUsage::getMeteredQuantity)
                .sum()
        ));
  }

  /**
   * Post aggregated component usage to NetSuite.
   * 
   * @param occurrenceMap Occurrence map per metered item
   * @param subscription NetSuite subscription
   * @param suiteItemConfig NetSuite item names per metered item
   * @param usageDate Usage date to report
   * @param contract Contract for logging
   * @return Number of successfully submitted line items
   */
  private int postComponentUsageData(Map<String, Map<Double, Long>> occurrenceMap, Subscription subscription,
      Map<String, List<String>> suiteItemConfig, String usageDate, Contract contract) {
    int lineItemsSubmitted = 0;
    for (Map.Entry<String, Map<Double, Long>> entry : occurrenceMap.entrySet()) {
      String meteredItem = entry.getKey();
      Map<Double, Long> meteredItemQuantityMap = entry.getValue();

      // Get configured NetSuite item names
      List<String> meteredItems = suiteItemConfig.get(meteredItem);
      // Items without configuration are skipped and are not counted in lineItemsSubmitted.
      if (meteredItems == null || meteredItems.isEmpty()) {
        log.warn("No NetSuite item config found for: {}", meteredItem);
        continue;
      }

      // Find the subscription line item matching one of the configured names
      Optional<LineItemsItem> lineItem = subscription.getLineItems().stream()
          .filter(item -> meteredItems.contains(item.getDisplayName()))
          .findFirst();
      // Only the first line whose display name is in the configured list is used, in getLineItems
      // order.
      if (lineItem.isEmpty()) {
        log.warn("No line item found in subscription for: {}", meteredItem);
        continue;
      }
      
      // If minUsageDays is empty or not integer, consider minimum usage days 0
      int minUsageDays = lineItem
          .map(LineItemsItem::getMinUsageDays)
          .map(String::trim)
          .filter(days -> days.matches("^[0-9]+$"))
          .map(Integer::parseInt)
          .orElse(0);
      // Find the usage quantity from occurrenceMap based on minimum usage days
      Double meteredItemQuantity = meteredItemQuantityMap.entrySet().stream()
          .filter(e -> e.getValue() >= minUsageDays)  // Find entry where usage occurs on minUsageDays or more
          .max(Map.Entry.comparingByKey())           // Select the highest tail occurrence
          .map(Map.Entry::getKey)                   // Extract the usage quantity
          .orElse(0.0);

      // The quantity sent is the highest one reached on at least minUsageDays records. With {2=4,
      // 5=3, 8=1}, minUsageDays 3 gives 5 and 0 gives 8. A value of 5 leaves no match, so 0.0 is
      // sent and still counted. A digit-only value too large for int makes parseInt throw, which
      // fails the contract.
      NetSuiteSusbscriptionUsage request = prepareRequest(meteredItemQuantity, subscription, String.valueOf(lineItem.get().getLineId()), usageDate);
      log.info("Submitting component usage: AccountID={}, ContractId={}, item={}, quantity={}, request={}",
          contract.getAccountId(), contract.getId(), meteredItem, meteredItemQuantity, request);

      netSuiteApiClient.submitSubscriptionUsage(request);
      
      // Counted only after submitSubscriptionUsage returns without throwing.
      lineItemsSubmitted++;
    }
    return lineItemsSubmitted;
  }

  /**
   * Post aggregated data usage to NetSuite.
   * 
   * @param aggregatedMap Summed usage by metered item
   * @param subscription NetSuite subscription
   * @param suiteItemConfig NetSuite item names per metered item
   * @param usageDate Usage date to report
   * @param contract Contract for logging
   * @return Number of successfully submitted line items
   */
  private int postDataUsage(Map<String, Double> aggregatedMap, Subscription subscription, Map<String, List<String>> suiteItemConfig, String usageDate, Contract contract) {
    int lineItemsSubmitted = 0;
    for (Map.Entry<String, Double> entry : aggregatedMap.entrySet()) {
      String meteredItem = entry.getKey();
      Double meteredItemQuantity = entry.getValue();
      
      // Get configured NetSuite item names
      List<String> meteredItems = suiteItemConfig.get(meteredItem);
      if (meteredItems == null || meteredItems.isEmpty()) {
        log.warn("No NetSuite item config found for: {}", meteredItem);
        continue;
      }

      // Find the subscription line item matching one of the configured names
      Optional<LineItemsItem> lineItem = subscription.getLineItems().stream()
          .filter(item -> meteredItems.contains(item.getDisplayName()))
          .findFirst();
      if (lineItem.isEmpty()) {
        log.warn("No line item found in subscription for: {}", meteredItem);
        continue;
      }

      NetSuiteSusbscriptionUsage request = prepareRequest(meteredItemQuantity, subscription, String.valueOf(lineItem.get().getLineId()), usageDate);
      log.info("Submitting component usage: AccountId={}, ContractId={}, item={}, quantity={}, request={}",
          contract.getAccountId(), contract.getId(), meteredItem, meteredItemQuantity, request);

      netSuiteApiClient.submitSubscriptionUsage(request);

      lineItemsSubmitted++;
    }
    return lineItemsSubmitted;
  }

  private NetSuiteSusbscriptionUsage prepareRequest(Double meteredItemQuantity, Subscription subscription,
      String itemId, String usageDate) {
    NetSuiteSusbscriptionUsage request = new NetSuiteSusbscriptionUsage();
    UsageSubscription usageSubscription = new UsageSubscription();
    UsageSubscriptionLine usageSubscriptionLine = new UsageSubscriptionLine();
    request.setUsageQuantity(meteredItemQuantity);
    request.setUsageDate(usageDate);
    usageSubscription.setId(String.valueOf(subscription.getId()));
    request.setUsageSubscription(usageSubscription);
    usageSubscriptionLine.setId(itemId);
    request.setUsageSubscriptionLine(usageSubscriptionLine);
    return request;
  }

  private NetSuiteItemConfiguration getNetSuiteItemConfiguration() {
    // Throws NoSuchElementException when no configuration exists, and the calling contract is then
    // recorded as failed.
    return subscriptionConfigCacheRepository
        .getNetSuiteItemConfig(Provider.SUITEBILLING.name())
        .orElseThrow();
  }

}
