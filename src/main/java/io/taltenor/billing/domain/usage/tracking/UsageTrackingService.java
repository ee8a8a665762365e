/*
 * Records one day's metered usage per contract, with quantities for endpoints, networks, private
 * gateways and data. For each contract it gets the chargeable networks and their component and
 * data usage through helpers inherited from UsageMeteringService. It sums them under the
 * provider's metering config and collects one command per non-zero item in a map keyed by item
 * name. saveUsage then writes each map entry as a DailyUsage row. trackDailyUsage bills the
 * contract's own account as root, while trackDailyChildUsage looks up the root through the account
 * hierarchy; getChildContractUnderParentEnterpriseAccount can narrow a contract list to those
 * whose root account bills in Enterprise mode.
 */
package io.taltenor.billing.domain.usage.tracking;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.billing.config.UsageMeteringConfig;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.billing.domain.account.AccountService;
import io.taltenor.billing.domain.account.BillingMode;
import io.taltenor.billing.domain.accounthierarchy.AccountHierarchy;
import io.taltenor.billing.domain.accounthierarchy.AccountHierarchyService;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.processor.usage.Network;
import io.taltenor.billing.processor.usage.NetworkComponentUsage;
import io.taltenor.billing.processor.usage.NetworkDataUsage;
import io.taltenor.billing.processor.usage.UsageMeteringService;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class UsageTrackingService extends UsageMeteringService {
    /**
     * Milliseconds in a second, subtracted from the window end so the posting date falls one
     * second before it.
     */
    private final static int ONE_SECOND = 1000;

    /**
     * Divisor 1024^3 (1,073,741,824) that turns the summed data quantity into gibibytes in
     * handleData.
     */
    private final static int BYTES_TO_GIBIBYTE = 1024 * 1024 * 1024;
    private final static String COMPONENT_USAGE_NOTES = "Component overage posted for networks  : ";
    private final static String COMPONENT_DATA_USAGE_NOTES = "Component overage posted for networks  : ";
    /**
     * These four names are the map keys from the tracking methods, and saveUsage stores each one
     * as the meteredItem value of its row.
     */
    private static final String ENDPOINT = "endpoint";
    private static final String NETWORK = "network";
    private static final String PRIVATEGATEWAY = "privateGateway";
    private static final String DATAGB = "dataGb";
    /**
     * Column names passed to dailyUsageRepository.create in saveUsage, paired with the values of
     * each ComponentUsageCommand.
     */
    public static final String COLUMN_METEREDITEM = "meteredItem";
    public static final String COLUMN_METEREDQUANTITY = "meteredQuantity";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_CONTRACTID = "contractId";
    public static final String COLUMN_POSTING_DATE = "postingDate";
    public static final String COLUMN_ACCOUNTID = "accountId";
    public static final String COLUMN_ROOT_ACCOUNTID = "rootAccountId";
    private final DailyUsageRepository dailyUsageRepository;
    private final AccountHierarchyService accountHierarchyService;
    private final AccountService accountService;

    public UsageTrackingService(ContractService contractService,
                                BillableResourceService billableResourceService,
                                SubscriptionConfigService subscriptionConfigService,
                                Map<String, UsageMeteringConfig> usageMeteringConfig,
                                InterServiceTokenProvider interServicetokenProvider,
                                RestServiceClient restServiceClient,
                                DailyUsageRepository dailyUsageRepository,
                                AccountHierarchyService accountHierarchyService,
                                AccountService accountService,
                                @Value("${io.taltenor.core.serviceUrl}") String coreSvcBaseUrl,
                                @Value("${io.taltenor.entitlement.serviceUrl}") String entitlementSvcBaseUrl,
                                @Value("${io.taltenor.core.serviceUrlv3}") String coreServiceUrlv3) {
        // The contract, resource and subscription services, the per-provider metering configs, the
        // token provider, the REST client and the three service base URLs all go to
        // UsageMeteringService; only the repository and the two account services are kept here.
        super(contractService, billableResourceService, subscriptionConfigService,
                usageMeteringConfig, interServicetokenProvider, restServiceClient, coreSvcBaseUrl, entitlementSvcBaseUrl,
                coreServiceUrlv3);
        this.dailyUsageRepository = dailyUsageRepository;
        this.accountHierarchyService = accountHierarchyService;
        this.accountService = accountService;
    }

    /**
     * Posts one row per non-zero item per contract, with both rootAccountId and accountId set to
     * the contract's own account id.
     */
    public void trackDailyUsage(@NotNull String providerId,
                                @NotNull Long fromTimeEpochMs,
                                @NotNull Long toTimeEpochMs,
                                @NotNull List<Contract> contracts
    ) {

        contracts
                .stream()
                .forEach(contractData -> {
                    // Config is read by provider id from the inherited map, so every contract in
                    // the list is metered under the same settings.
                    var usageMeteringConfig = usageMeteringConfigs.get(providerId);
                    // A contract whose chargeable network list is null or empty is skipped and
                    // writes no rows.
                    var networks = getChargeableNetworks(contractData.getId());

                    log.info("List of chargeable networks:{} for the contractId:{}", networks, contractData.getId());
                    if (!CollectionUtils.isEmpty(networks)) {
                        var networkComponentUsages = getNetworkComponentUsage(networks, fromTimeEpochMs, toTimeEpochMs);
                        var networkDataUsage = getNetworkDataUsage(networks, fromTimeEpochMs, toTimeEpochMs);
                        // Built fresh for each contract, so the four item keys are unique within
                        // one contract's batch and never mix between contracts.
                        Map<String, ComponentUsageCommand> componentUsageQuantityMap = new HashMap<>();

                        //component qty
                        int endpointQty = 0;
                        // When no component usage comes back these stay 0, and handleComponentQty
                        // then adds no rows for them.
                        int networkQty = 0;
                        int privateGatewayQty = 0;
                        if (networkComponentUsages != null) {
                            endpointQty = getEndpointQty(networkComponentUsages, usageMeteringConfig);
                            log.info("Enpoint daily usage quantity :{} for the contractId:{}", endpointQty, contractData.getId());

                            networkQty = getNetworkQty(networkComponentUsages, usageMeteringConfig);
                            log.info("Network daily usage quantity :{} for the contractId:{}", networkQty, contractData.getId());

                            privateGatewayQty = getPrivateGatewayQty(networkComponentUsages, usageMeteringConfig);
                            log.info("PrivateGateway daily usage quantity :{} for the contractId:{}", privateGatewayQty, contractData.getId());
                        }

                        // Sums getDataQuantity over every aggregated entry, and uses 0 when no
                        // data usage comes back, in which case handleData adds nothing.
                        var dataQty = networkDataUsage != null ? networkDataUsage.getAggregatedNetworkDataUsage()
                                .stream().mapToDouble(NetworkDataUsage.AggregatedNetworkDataUsage::getDataQuantity).sum() : 0d;
                        log.info("Data daily usage quantity :{} for the contractId:{}", dataQty, contractData.getId());
                        var accountId = contractData.getAccountId();
                        // add components
                        handleComponentQty(ENDPOINT, endpointQty, componentUsageQuantityMap, networks,
                                contractData, toTimeEpochMs, accountId, accountId);
                        handleComponentQty(NETWORK, networkQty, componentUsageQuantityMap, networks,
                                contractData, toTimeEpochMs, accountId, accountId);
                        handleComponentQty(PRIVATEGATEWAY, privateGatewayQty, componentUsageQuantityMap, networks,
                                contractData, toTimeEpochMs, accountId, accountId);

                        //add data
                        handleData(dataQty, componentUsageQuantityMap, networks, contractData,
                                toTimeEpochMs, accountId, accountId);

                        // Rows are written only after all four items are collected, so one
                        // contract's batch is created in a single pass over its map.
                        saveUsage(componentUsageQuantityMap);
                    }

                });

    }

    /**
     * Same flow as trackDailyUsage, except that rows carry the contract's account as accountId and
     * the root of its account hierarchy as rootAccountId.
     */
    public void trackDailyChildUsage(@NotNull String providerId,
                                     @NotNull Long fromTimeEpochMs,
                                     @NotNull Long toTimeEpochMs,
                                     @NotNull List<Contract> contracts
    ) {

        contracts
                .stream()
                .forEach(contractData -> {
                    var usageMeteringConfig = usageMeteringConfigs.get(providerId);
                    var networks = getChargeableNetworks(contractData.getId());

                    log.info("List of chargeable networks:{} for the contractId:{}", networks, contractData.getId());
                    if (!CollectionUtils.isEmpty(networks)) {
                        var networkComponentUsages = getNetworkComponentUsage(networks, fromTimeEpochMs, toTimeEpochMs);
                        var networkDataUsage = getNetworkDataUsage(networks, fromTimeEpochMs, toTimeEpochMs);
                        Map<String, ComponentUsageCommand> componentUsageQuantityMap = new HashMap<>();

                        //component qty
                        int endpointQty = 0;
                        int networkQty = 0;
                        int privateGatewayQty = 0;
                        if (networkComponentUsages != null) {
                            endpointQty = getEndpointQty(networkComponentUsages, usageMeteringConfig);
                            log.info("Enpoint daily child usage quantity :{} for the contractId:{}", endpointQty, contractData.getId());

                            networkQty = getNetworkQty(networkComponentUsages, usageMeteringConfig);
                            log.info("Network daily child usage quantity :{} for the contractId:{}", networkQty, contractData.getId());

                            privateGatewayQty = getPrivateGatewayQty(networkComponentUsages, usageMeteringConfig);
                            log.info("PrivateGateway daily child usage quantity :{} for the contractId:{}", privateGatewayQty, contractData.getId());
                        }

                        var dataQty = networkDataUsage != null ? networkDataUsage.getAggregatedNetworkDataUsage()
                                .stream().mapToDouble(NetworkDataUsage.AggregatedNetworkDataUsage::getDataQuantity).sum() : 0d;
                        log.info("Data daily child usage quantity :{} for the contractId:{}", dataQty, contractData.getId());
                        // If the hierarchy lookup yields no entry, findAny gives an empty Optional
                        // and the root id becomes null, so rows are saved with a null
                        // rootAccountId.
                        var accountHierarchy = accountHierarchyService.findRootAccountId(contractData.getAccountId());
                        var contractRootAccountId = accountHierarchy
                                .stream()
                                .map(AccountHierarchy::getRootAccountId)
                                .findAny().orElse(null);
                        // add components
                        handleComponentQty(ENDPOINT, endpointQty, componentUsageQuantityMap, networks,
                                contractData, toTimeEpochMs, contractRootAccountId, contractData.getAccountId());
                        handleComponentQty(NETWORK, networkQty, componentUsageQuantityMap, networks,
                                contractData, toTimeEpochMs, contractRootAccountId, contractData.getAccountId());
                        handleComponentQty(PRIVATEGATEWAY, privateGatewayQty, componentUsageQuantityMap, networks,
                                contractData, toTimeEpochMs, contractRootAccountId, contractData.getAccountId());

                        //add data
                        handleData(dataQty, componentUsageQuantityMap, networks, contractData,
                                toTimeEpochMs, contractRootAccountId, contractData.getAccountId());

                        saveUsage(componentUsageQuantityMap);
                    }

                });

    }

    /**
     * Adds up the registered private router quantity of each aggregated entry, but only when
     * registeredComponentsOnly is set; otherwise each entry counts 0 and the total is 0.
     */
    private int getPrivateGatewayQty(NetworkComponentUsage networkComponentUsages, UsageMeteringConfig usageMeteringConfig) {
        return networkComponentUsages
                .getAggregatedNetworkComponentUsage()
                .stream()
                .mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isRegisteredComponentsOnly() ?
                        aggregatedNetworkComponentUsage.getRegisteredPrivateRouterQuantity().intValue() : 0)
                .sum();
    }

    /**
     * Counts one per aggregated entry when includeNetworkController is set, so three entries give
     * 3, and gives 0 otherwise; the entry's own values are not read.
     */
    private int getNetworkQty(NetworkComponentUsage networkComponentUsages, UsageMeteringConfig usageMeteringConfig) {
        return networkComponentUsages
                .getAggregatedNetworkComponentUsage()
                .stream()
                .mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isIncludeNetworkController() ? 1 : 0)
                .sum();
    }

    /**
     * Takes the registered endpoint quantity of each entry when registeredComponentsOnly is set
     * and the full endpoint quantity otherwise, then sums them; for example entries with 4 and 6
     * registered endpoints give 10.
     */
    private int getEndpointQty(NetworkComponentUsage networkComponentUsages, UsageMeteringConfig usageMeteringConfig) {
        return networkComponentUsages
                .getAggregatedNetworkComponentUsage()
                .stream()
                .mapToInt(aggregatedNetworkComponentUsage -> usageMeteringConfig.isRegisteredComponentsOnly() ?
                        aggregatedNetworkComponentUsage.getRegisteredEndpointQuantity() :
                        aggregatedNetworkComponentUsage.getEndpointQuantity())
                .sum();
    }

    /**
     * Adds a dataGb entry only for a positive total, converting it with BYTES_TO_GIBIBYTE:
     * 2,147,483,648 becomes 2.0, stored as a Double in the Number field.
     */
    private void handleData(double dataQty, Map<String, ComponentUsageCommand> componentUsageQuantityMap,
                            List<Network> networks, Contract contractData, Long toTimeEpochMs,
                            UUID rootAccountId, UUID accountId) {
        // A zero total leaves the map untouched, so days without data traffic post no dataGb row.
        if (dataQty > 0) {
            componentUsageQuantityMap.put(
                    DATAGB,
                    ComponentUsageCommand
                            .builder()
                            .contractId(contractData.getId())
                            .usageQuantity(dataQty / BYTES_TO_GIBIBYTE)
                            .notes(COMPONENT_DATA_USAGE_NOTES + networks)
                            .postingDate(Instant.ofEpochMilli(toTimeEpochMs - ONE_SECOND))
                            .accountId(accountId)
                            .rootAccountId(rootAccountId)
                            .build()
            );
        }
    }

    /**
     * Adds an entry under the given component key only when the quantity is above zero; the int is
     * boxed to Integer in usageQuantity, and the notes list the contract's chargeable networks.
     */
    private void handleComponentQty(String component, int componentQty, Map<String, ComponentUsageCommand> componentUsageQuantityMap,
                                    List<Network> networks, Contract contractData, Long toTimeEpochMs, UUID rootAccountId, UUID accountId) {
        if (componentQty > 0) {
            componentUsageQuantityMap.put(
                    component,
                    ComponentUsageCommand
                            .builder()
                            .contractId(contractData.getId())
                            .usageQuantity(componentQty)
                            .notes(COMPONENT_USAGE_NOTES + networks)
                            .postingDate(Instant.ofEpochMilli(toTimeEpochMs - ONE_SECOND))
                            .accountId(accountId)
                            .rootAccountId(rootAccountId)
                            .build()
            );
        }
    }

    /**
     * Builds a where clause on the contractId field and returns the matching rows from the
     * repository as a set.
     */
    public Set<DailyUsage> find(@NotNull UUID contractId) {
        WhereClause whereClause = FlatWhere.any(DailyUsage.Fields.contractId, contractId);
        return dailyUsageRepository.find(whereClause);
    }


    /**
     * Creates one DailyUsage row per map entry under a fresh random id. The map key becomes
     * meteredItem and every other column comes from the entry's command, so an empty map writes
     * nothing.
     */
    public void saveUsage(Map<String, ComponentUsageCommand> usageCommandMap) {

        usageCommandMap.forEach((usageItem, componentUsageCommand) ->
                dailyUsageRepository.create(
                        DailyUsage.Fields.id, UUID.randomUUID(),
                        DailyUsage.Fields.contractId, componentUsageCommand.getContractId(),
                        COLUMN_METEREDITEM, usageItem,
                        COLUMN_METEREDQUANTITY, componentUsageCommand.getUsageQuantity(),
                        COLUMN_NOTES, componentUsageCommand.getNotes(),
                        COLUMN_POSTING_DATE, componentUsageCommand.getPostingDate(),
                        COLUMN_ACCOUNTID, componentUsageCommand.getAccountId(),
                        COLUMN_ROOT_ACCOUNTID, componentUsageCommand.getRootAccountId())
        );
    }


    //Keeps the contracts whose root account is billed in Enterprise mode
    public List<Contract> getChildContractUnderParentEnterpriseAccount(List<Contract> contracts) {
        // Keeps input order and returns a new list; contracts with no hierarchy entry are dropped
        // without a log line.
        List<Contract> enterpriseContracts = new ArrayList<>();
        BillingMode billingMode = null;
        for (Contract contract : contracts) {
            UUID contractAccountId = contract.getAccountId();
            // Takes the first hierarchy entry's root account id, if any, for the contract's
            // account.
            Optional<UUID> rootAccountId = accountHierarchyService
                    .findRootAccountId(contractAccountId)
                    .stream()
                    .map(AccountHierarchy::getRootAccountId)
                    .findFirst();

            if (rootAccountId.isPresent()) {
                // Loads the root account once; billingMode is kept only for the debug message on
                // skipped contracts.
                Optional<Account> rootAccount = accountService.getAccountById(rootAccountId.get());
                billingMode = rootAccount.map(Account::getBillingMode).orElse(null);
                // Matches by the enum constant's name, so only a billing mode whose name is
                // exactly "Enterprise" keeps the contract.
                if (rootAccount.isPresent() && "Enterprise".equals(rootAccount.get().getBillingMode().name())) {
                    enterpriseContracts.add(contract);
                } else {
                    log.debug("Contract {} skipped: root {} is {} (not Enterprise)",
                            contract.getId(), rootAccountId, billingMode == null ? null : billingMode.name());
                }
            }
        }
        return enterpriseContracts;
    }

    /**
     * Holds one pending usage row: the tracking methods build it through the builder, and
     * saveUsage reads it back through the getters.
     */
    @Builder
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    static class ComponentUsageCommand {
        UUID contractId;
        String notes;
        /**
         * Number so one field can hold an Integer count for components and a Double gibibyte total
         * for data.
         */
        Number usageQuantity;
        Instant postingDate;
        UUID accountId;
        UUID rootAccountId;
    }


}
