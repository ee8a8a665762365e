/*
 * Builds a usage report for each network group from two stored Elasticsearch search templates: one
 * averages component counts per network, and one sums data bytes per network. getUsageReport runs
 * both queries in parallel and waits for both to finish. When both return a result, it copies each
 * network's data total onto the component report by network id, then sums each group's networks
 * into a summary. A failure in either query is logged and turned into null, so the caller gets a
 * report marked unsuccessful instead of an exception. validateBillingAccountRead is a separate
 * check: it maps network group ids to active billable resources, then to active contracts, then to
 * billing accounts, and has the auth service validate read access to each account.
 */
package io.taltenor.billing.domain.usage.report;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregate;
import co.elastic.clients.elasticsearch._types.aggregations.StringTermsBucket;
import co.elastic.clients.elasticsearch._types.aggregations.TopHitsAggregate;
import co.elastic.clients.elasticsearch.core.SearchTemplateRequest;
import co.elastic.clients.elasticsearch.core.SearchTemplateResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;

import io.taltenor.billing.domain.billableresource.BillableResource;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.billableresource.FindBillableResource;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.FindContract;
import io.taltenor.billing.service.AuthUtilService;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.spi.JsonProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class NetworkComponentUsageReportService {

    /**
     * Wildcard pattern, so the component template searches every index whose name starts with this
     * prefix.
     */
    public static final String NF_COMPONENT_USAGE_INDEX_PATTERN = "nf_component_usage-*";
    /**
     * Parameter names the stored templates read for the time bounds; fromEpoch is bound to GTE and
     * toEpoch to LTE.
     */
    public static final String LTE = "lte";
    public static final String GTE = "gte";
    /**
     * Name of the terms aggregation that the data usage template returns, with one bucket per
     * network id.
     */
    public static final String AGG_GROUP_BY_NETWORK = "group_by_networkid";
    /**
     * Parameter name under which both templates receive the id list as a JSON array.
     */
    public static final String NETWORK_GROUP_LIST = "network_group_list";
    public static final String NF_DATA_USAGE_INDEX_PATTERN = "ncutilization*";
    /**
     * 2^30 = 1073741824, which fits in an int; dividing a double byte sum by it gives binary
     * gigabytes.
     */
    public static final int BYTES_TO_GIGABYTE = 1024 * 1024 * 1024;

    /**
     * Collaborators are injected through the constructor and never reassigned, so the service
     * keeps no per-request state.
     */
    private final ElasticsearchClient elasticsearchClient;
    private final BillableResourceService billableResourceService;
    private final ContractService contractService;
    private final AuthUtilService authUtilService;

    public NetworkComponentUsageReportService(final ElasticsearchClient elasticsearchClient,
            final AuthUtilService authUtilService,
            final BillableResourceService billableResourceService,
            final ContractService contractService) {
        this.elasticsearchClient = elasticsearchClient;
        this.authUtilService = authUtilService;
        this.billableResourceService = billableResourceService;
        this.contractService = contractService;
    }

    /**
     * This function calls Elasticsearch API and prepares NetworkGroupComponentUsageReport object.
     * @param networkGroupIds - network group ids
     * @param fromEpoch - start time for data collection of records
     * @param toEpoch - end time for data collection of records
     * @return component usage details of each of the network.
     */
    public NetworkGroupComponentUsageReport getUsageReport(
        final List<UUID> networkGroupIds, final Long fromEpoch, final Long toEpoch
    ) {

        // Returned when the wait is interrupted or fails. Its success flag keeps the boolean
        // default of false, and networkGroups stays null.
        var networkGroupComponentUsageReport = new NetworkGroupComponentUsageReport();

        //Get the component usage data by all networks in each network group.
        var networkComponentUsageFuture = CompletableFuture.supplyAsync(
            () -> getNetworkComponentUsage(networkGroupIds, fromEpoch, toEpoch)
        ).exceptionally(ex -> {
            // Turning the failure into null lets the other task run to completion, and lets the
            // null check below mark the report unsuccessful instead of throwing.
            log.warn("Exception while calling getNetworkComponentUsage:", ex);
            return null;
        });

        //Get the total data utilization for the complete network in the network group.
        var networkDataUsageFuture = CompletableFuture.supplyAsync(
            () -> getNetworkDataUsage(networkGroupIds, fromEpoch, toEpoch)
        ).exceptionally(ex -> {
            log.warn("Exception while calling getNetworkDataUsage:", ex);
            return null;
        });

        try {
            //Introduced exception handler on each completable future task and executing them parallelly
            //So that if any exception occur at any stage of the task or exception,
            //it will not stop other task execution and need to report back , ie getUsageReport function wont fail at any stage.
            CompletableFuture.allOf(networkComponentUsageFuture,networkDataUsageFuture).join();
            // The join above has already waited for both tasks, so these get calls return at once.
            var componentUsageReport = networkComponentUsageFuture.get();
            var dataUsagelist = networkDataUsageFuture.get();
            //ComponentUsageReport or dataUsageList should not be null
            if ((null == componentUsageReport) || (null == dataUsagelist)) {
                // A null from either task means that query failed, so a fresh report with success
                // false and no groups is returned instead of a partial merge.
                final var usageReport = new NetworkGroupComponentUsageReport();
                usageReport.setReportGnerationSuccess(false);
                return usageReport;
            }
            //Consolidate component and data usage report and return back
            networkGroupComponentUsageReport = prepareReport(componentUsageReport,dataUsagelist);
            // prepareReport fills in and returns the same object it receives, so setting the flag
            // on componentUsageReport also sets it on the returned report.
            componentUsageReport.setReportGnerationSuccess(true);
            return networkGroupComponentUsageReport;
        } catch (InterruptedException exception) {
            log.warn("InterruptedException while executing networkComponentUsageFuture task exception:", exception);
            // Restores the interrupt status that catching InterruptedException clears, so code
            // further up the call chain can still see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException | ExecutionException exception) {
            // A runtime failure during the merge, such as one thrown inside prepareReport, ends up
            // here, and the fallback report is returned.
            log.warn("Utilization data could not be fetched for NetworkGroup Ids: {}, exception:", networkGroupIds,
                    exception);
        }
        return networkGroupComponentUsageReport;
     }

    /**
     * Changes the given report in place, in two passes. First it copies each network's gigabyte
     * total from usageList onto the matching network. Then it sums each group's networks into a
     * ComponentUsageSummary and records the network count.
     */
    private NetworkGroupComponentUsageReport prepareReport(
            final NetworkGroupComponentUsageReport networkGroupComponentUsageReport,
            final List<NetworkDataUsage> usageList) {

        //Assign data quota usage to each network in each network group from network data usage
        if(!CollectionUtils.isEmpty(usageList)) {
            // toMap throws IllegalStateException if two entries share a network id; the caller's
            // RuntimeException catch turns that into the fallback report.
            final Map<UUID, Double> networkIdToUsageMap = usageList.stream()
                    .collect(Collectors.toMap(NetworkDataUsage::getNetworkID,
                                                NetworkDataUsage::getDataQuantity));
            // A network with no matching data entry gets 0.0, so every network has a data value
            // before the totals below read it.
            networkGroupComponentUsageReport.getNetworkGroups()
            .forEach(networkGroup ->
                networkGroup.getNetworks()
                        .forEach(network ->
                        network.setData(networkIdToUsageMap.getOrDefault(network.getNetworkId(), 0.000).doubleValue())
            ));
        }
        //After assign data data usage , for each network group calculate summary of components.
        networkGroupComponentUsageReport.getNetworkGroups().forEach(networkGroup -> {
            // Example: a group whose two networks have routers 3 and 2 and data 1.5 and 0.25 GB
            // gets networkCount 2, totalRouter 5 and totalData 1.75.
            networkGroup.setNetworkCount(networkGroup.getNetworks().size());
            networkGroup.setTotalComponents(ComponentUsageSummary.builder()
            .totalRouterHostedByCustomer(networkGroup.getNetworks().stream()
                .mapToLong(Network::getRouterHostedByCustomer).sum())
            .totalIdentity(networkGroup.getNetworks().stream()
                .mapToLong(Network::getIdentity).sum())
            .totalRouter(networkGroup.getNetworks().stream()
                .mapToLong(Network::getRouter).sum())
            .totalRouterHostedByTalteNor(networkGroup.getNetworks().stream()
                .mapToLong(Network::getRouterHostedByTalteNor).sum())
            .totalData(networkGroup.getNetworks().stream()
                .mapToDouble(Network::getData).sum()).build());
        });
        return networkGroupComponentUsageReport;
    }

    /**
     * Calls elastic search to get component usage summary by each Network from Elasticsearch.
     * @param networkGroupIds - network group ids
     * @param fromEpoch - start time for data collection of records
     * @param toEpoch - end time for data collection of records
     * @return Network wise component summary for each network group
     */
    private NetworkGroupComponentUsageReport getNetworkComponentUsage(final List<UUID> networkGroupIds,
            final Long fromEpoch, final Long toEpoch) {

        // Returned as is when the id list is empty or the response has no usable group
        // aggregation; in both cases networkGroups is left unset.
        final var networkGroupComponentUsageReport = new NetworkGroupComponentUsageReport();

        if (CollectionUtils.isEmpty(networkGroupIds)) {
            log.warn("Utilization data could not be fetched for networkGroupIds : {}",networkGroupIds);
            return networkGroupComponentUsageReport;
        }
        // The ids are turned into strings and collected into a JSON array, which JsonData wraps
        // with a Jackson mapper to pass as a template parameter.
        final var networkGroupIdArrayBuilder = JsonProvider.provider().createArrayBuilder();

        networkGroupIds.stream()
                .map(UUID::toString)
                .toList()
                .forEach(networkGroupIdArrayBuilder::add);

        // The stored template nf_component_usage_report_tmpl does the filtering and grouping; this
        // code only supplies the bounds and the id list, and reads back the aggregations.
        final var templateRequest =
                SearchTemplateRequest.of(
                r ->
                r.index(NF_COMPONENT_USAGE_INDEX_PATTERN)
                        .id("nf_component_usage_report_tmpl")
                        .params(
                                Map.of(
                                        GTE, JsonData.of(fromEpoch),
                                        LTE, JsonData.of(toEpoch),
                                        NETWORK_GROUP_LIST,
                                        JsonData.of(networkGroupIdArrayBuilder.build(), new JacksonJsonpMapper()))));

        final SearchTemplateResponse<Void> response;
        log.info("Search Request params for the template nf_component_usage_report_tmpl: {}", templateRequest.params());
        try {
            // Void as the document type means hits are not deserialized; only the aggregations are
            // read.
            response = elasticsearchClient.searchTemplate(templateRequest, Void.class);
        } catch (Exception exception) {
            log.warn("Exception while calling template nf_component_usage_report_tmpl:", exception);
            // Returning null here, not an empty report, is what tells getUsageReport that the
            // component query failed.
            return null;
        }
        //Collect the response and extract the component summary arraylist for each of the network replying in the response
        Aggregate networkGroupAgg = response != null ?
                response.aggregations().get("group_by_network_groupid") : null;

        // The response is read as two nested terms levels. group_by_network_groupid buckets are
        // keyed by group id, and each holds group_by_networkid buckets keyed by network id. Each
        // network bucket carries average and top-hit sub-aggregations.
        if (validateAggregateGroup(networkGroupAgg)) {
            List<StringTermsBucket> networkGroupbuckets = networkGroupAgg.sterms().buckets().array();
            List<Network> networkList = new ArrayList<>();
            List<NetworkGroup> networkGroupList = new ArrayList<>();
            NetworkGroup networkGroup = null;
            for (StringTermsBucket networkGroupbucket : networkGroupbuckets) {
                Aggregate networkAgg = networkGroupbucket.aggregations().get("group_by_networkid");
                List<StringTermsBucket> networkBuckets = networkAgg.sterms().buckets().array();
                networkGroup = new NetworkGroup();
                // Bucket keys must be UUID strings. UUID.fromString throws
                // IllegalArgumentException otherwise, which leaves this task and reaches the
                // exceptionally handler as a null result.
                networkGroup.setNetworkGroupId(UUID.fromString(networkGroupbucket.key().stringValue()));
                // Each group gets a fresh list, so networks from different groups stay separate. A
                // group whose inner aggregation is not a string terms result keeps an empty list.
                networkList = new ArrayList<>();
                if (validateAggregateGroup(networkAgg)) {
                    for (StringTermsBucket bucket : networkBuckets) {
                        // Averages are rounded to whole counts with Math.round, so an average of
                        // 2.5 endpoints becomes 3 and 2.4 becomes 2; a missing average gives 0.
                        networkList.add(Network.builder()
                                .networkName(getNetworkName(bucket, "network_name"))
                                .networkId(UUID.fromString(bucket.key().stringValue()))
                                .identity(Math.round(getAvgValue(bucket, "average_endpoints_used")))
                                .routerHostedByTalteNor(Math.round(getAvgValue(bucket,"average_registered_cloud_routers_used")))
                                .routerHostedByCustomer(Math.round(getAvgValue(bucket,"average_registered_private_routers_used")))
                                .router(Math.round(getAvgValue(bucket, "average_routers_used"))).build());
                    }
                }
                networkGroup.setNetworks(networkList);
                networkGroupList.add(networkGroup);
            }
            networkGroupComponentUsageReport.setNetworkGroups(networkGroupList);
        }
        return networkGroupComponentUsageReport;
    }

    /**
     * Receives the same group id list that getUsageReport passes to the component query, and sends
     * it under the NETWORK_GROUP_LIST parameter. The result has one entry per network bucket, with
     * data in gigabytes rounded to two decimals.
     */
    private List<NetworkDataUsage> getNetworkDataUsage(
            final List<UUID> networkIds,
            final Long fromEpoch,
            final Long toEpoch) {
        final List<NetworkDataUsage> networkDataUsageSum = new ArrayList<>();
        // An empty list is not null, so getUsageReport still treats the data query as having
        // succeeded.
        if (CollectionUtils.isEmpty(networkIds)) {
            log.warn("Utilization data could not be fetched for networks ; {}", networkIds);
            return networkDataUsageSum;
        }

        final JsonArrayBuilder networkIdArrayBuilder = JsonProvider.provider().createArrayBuilder();
        networkIds.stream().map(UUID::toString).toList().forEach(networkIdArrayBuilder::add);

         final var templateRequest =
                SearchTemplateRequest.of(
                r ->
                r.index(NF_DATA_USAGE_INDEX_PATTERN)
                        .id("ncutilization_usage_report_tmpl")
                        .params(
                                Map.of(
                                        GTE, JsonData.of(fromEpoch),
                                        LTE, JsonData.of(toEpoch),
                                        NETWORK_GROUP_LIST,
                                        JsonData.of(networkIdArrayBuilder.build(), new JacksonJsonpMapper()))));

        SearchTemplateResponse<Void> response = null;
        log.info("Search Request params for the template ncutilization_usage_report_tmpl: {}", templateRequest.params());
        try {
            response = elasticsearchClient.searchTemplate(templateRequest, Void.class);
        } catch (Exception exception) {
            log.warn("Exception while calling template ncutilization_usage_report_tmpl:", exception);
            // Null marks a failed query for getUsageReport, as distinct from the empty list
            // returned when nothing matched.
            return null;
        }
        Aggregate groupByNetworkId =
                response != null ? response.aggregations().get(AGG_GROUP_BY_NETWORK) : null;
        log.info("Search response buckets grouped by network id : {}", groupByNetworkId);

        // A missing aggregation, or one that is not string terms, yields an empty list, so every
        // network later gets 0.0 data.
        if ((groupByNetworkId != null) && groupByNetworkId.isSterms()) {
        List<StringTermsBucket> buckets = groupByNetworkId.sterms().buckets().array();
            for (StringTermsBucket bucket : buckets) {
                var networkId = bucket.key();
                var docCount = bucket.docCount();
                log.info("Bucket - network id : {}, doc count : {}", networkId, docCount);

                // sum_data_usage is the per-network byte total; if it is absent or not a sum
                // aggregation, it counts as 0.
                var dataUsageSum = getSumValue(bucket, "sum_data_usage");
                log.info("Data Usage Sum : {}", Math.round(dataUsageSum));

                //calculate usage from bytes to gb.
                var dataUsageInGb = (dataUsageSum / BYTES_TO_GIGABYTE);
                // Rounds to two decimals. Example: 1234567890 bytes / 1073741824 = 1.14978...,
                // times 100 gives 114.978, rounded to 115, divided by 100 gives 1.15.
                var dataUsage = Math.round(dataUsageInGb * 100.00) / 100.00;

                //prepare usage object for each network id
                networkDataUsageSum.add(new NetworkDataUsage(UUID.fromString(networkId.stringValue()),dataUsage));
            }
        }
        return networkDataUsageSum;
    }

    /**
     * True only for a non-null string terms aggregation, the one shape whose buckets the readers
     * above iterate.
     */
    private boolean validateAggregateGroup(final Aggregate groupAgg) {
        return ((groupAgg != null) && groupAgg.isSterms());
    }

    /**
     * Returns 0.0 when the named sub-aggregation is absent or is not an avg, so a missing metric
     * reads as zero usage.
     */
    private static double getAvgValue(StringTermsBucket bucket, String aggName) {
        Aggregate agg = bucket.aggregations().get(aggName);
        return (agg != null) && agg.isAvg() ? agg.avg().value() : 0.0;
    }

    /**
     * Takes the first top-hit document in the bucket, converts its source to a Map and reads
     * networkName. If any step in the chain is absent, including the case of no hits, the result
     * is null instead of an exception.
     */
    private static String getNetworkName(StringTermsBucket bucket, String aggName) {
        return Optional.ofNullable(bucket.aggregations().get(aggName))
                .map(Aggregate::topHits)
                .map(TopHitsAggregate::hits)
                .map(HitsMetadata::hits)
                .filter(hits -> !hits.isEmpty())
                .map(hits -> hits.get(0))
                .map(Hit::source)
                .map(data -> data.to(Map.class))
                .map(map -> map.get("networkName"))
                .map(Object::toString)
                .orElse(null);
    }

    /**
     * Same zero fallback as getAvgValue, but for sum aggregations.
     */
    private static double getSumValue(StringTermsBucket bucket, String aggName) {
        Aggregate agg = bucket.aggregations().get(aggName);
        return (agg != null) && agg.isSum() ? agg.sum().value() : 0.0;
    }

    /**
     * Each stage throws IllegalArgumentException when it finds nothing: no ids, no active billable
     * resources, or no active contracts. A stage passes when at least one match is found, so
     * individual ids without a match are not reported.
     */
    public void validateBillingAccountRead(final List<UUID> networkGroupIds) {
        if (CollectionUtils.isEmpty(networkGroupIds)) {
            throw new IllegalArgumentException("Missing network group Id(s)");
        }

        // Validate whether the passed in network group Ids are valid and active
        final var resources =
                billableResourceService.findByResourceIds(
                        FindBillableResource.by()
                                .resourceIds(networkGroupIds)
                                .active(true)
                                .build(),
                        null);

        log.debug("Billing Resource Ids: {}", resources);
        if (CollectionUtils.isEmpty(resources)) {
            throw new IllegalArgumentException(
                    "Resource Id(s) not found for the provided NetworkGroup Ids");
        }

        //Get contract Ids corresponding to the passed in network group Ids
        final List<UUID> contractIds =
                resources.stream()
                        .map(BillableResource::getContractId)
                        .collect(java.util.stream.Collectors.toList());

        //Check whether given contract Ids are active
        final var contracts =
                contractService.findContractByIds(
                        FindContract.by().contractIds(contractIds).active(true).build(),
                        null);

        log.debug("NetworkGroup Ids: {} and contacts Ids: {}", networkGroupIds, contractIds);
        if (CollectionUtils.isEmpty(contracts)) {
            throw new IllegalArgumentException("Active contracts not found");
        }

        //Get billing account Id corresponding to the active contract
        final List<UUID> accountIds =
                contracts.stream()
                        .map(Contract::getAccountId)
                        .collect(java.util.stream.Collectors.toList());
        // Authorization is delegated to authUtilService.validateAccountRead for each account id in
        // order. The list is not deduplicated, so an account reached through several contracts is
        // checked more than once.
        log.debug("Billing Account Ids: {}", accountIds);

        //Validate whether caller is authorized to read billing account Id
        accountIds.forEach(authUtilService::validateAccountRead);
    }
}
