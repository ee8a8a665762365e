/*
 * Provides the shared plumbing for usage metering: it turns billable resources into network lists
 * and fetches component or data usage for those networks from remote services. The constructor
 * builds the URI templates for all endpoints from the injected base URLs. Subclasses call
 * getChargeableNetworks and then getNetworkComponentUsage or getNetworkDataUsage. Every remote
 * read goes through getResponse, which adds an inter-service token for the target audience and
 * turns non-2xx replies into null after logging.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.billing.config.UsageMeteringConfig;
import io.taltenor.billing.domain.billableresource.BillableResource;
import io.taltenor.billing.domain.billableresource.BillableResourceService;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.util.DataNotFoundException;
import io.taltenor.billing.util.RetryConfig;
import io.taltenor.common.util.RestServiceClient;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriTemplate;

/**
 * Abstract base holding the metering configs, the subscription config service and the HTTP client
 * setup shared by concrete metering services.
 */
@Slf4j
public abstract class UsageMeteringService {
    /**
     * Added once per aggregated usage entry when a plan's metering config includes the network
     * controller.
     */
    public static final int NETWORK_CONTROLLER_QTY = 1;
    /**
     * The token audience for core network lookups, while the usage queries below are made with the
     * billing audience.
     */
    public static final String CORE_AUTH_TARGET_AUDIENCE = "io.taltenor.core";
    public static final String BILLING_AUTH_TARGET_AUDIENCE = "io.taltenor.billing";
    /**
     * A single static retry policy, shared by all instances and used only in getResponse after an
     * authorization rejection.
     */
    private static final RetryConfig apiCallRetry = new RetryConfig(1, 3000);
    /**
     * Keyed by plan id and filled in the constructor, and subclasses look configs up with it.
     */
    protected final Map<String, UsageMeteringConfig> usageMeteringConfigs;
    protected final SubscriptionConfigService subscriptionConfigService;
    private final InterServiceTokenProvider interServiceTokenProvider;
    private final RestServiceClient restServiceClient;
    /**
     * Maps each endpoint to its URI template. It is filled once in the constructor and only read
     * afterwards.
     */
    private final Map<API_ENDPOINTS, UriTemplate> serviceEndpoint;
    private final BillableResourceService billableResourceService;
    private final ContractService contractService;

    protected UsageMeteringService(ContractService contractService,
                                   BillableResourceService billableResourceService,
                                   SubscriptionConfigService subscriptionConfigService,
                                   Map<String, UsageMeteringConfig> usageMeteringConfigMap,
                                   InterServiceTokenProvider interServicetokenProvider, RestServiceClient restServiceClient,
                                   String coreSvcBaseUrl, String entitlementSvcBaseUrl, String coreServiceUrlv3) {
        this.subscriptionConfigService = subscriptionConfigService;
        this.usageMeteringConfigs = new HashMap<>();
        // Re-keys the injected map by each config's getPlanId(), ignoring the incoming keys. If
        // two configs share a plan id, the one iterated last wins.
        usageMeteringConfigMap.forEach((umPlanId, umConfig) -> usageMeteringConfigs.put(umConfig.getPlanId(), umConfig));
        this.interServiceTokenProvider = interServicetokenProvider;
        this.restServiceClient = restServiceClient;
        // Double-brace initialisation creates an anonymous HashMap subclass whose initializer adds
        // the seven templates.
        serviceEndpoint = new HashMap<>() {{
            put(API_ENDPOINTS.NETWORK_GROUPS_BY_BILLING_ACCOUNT,
                    new UriTemplate(coreSvcBaseUrl + "/network-groups?billingAccountId={billingAccountId}"));
            put(API_ENDPOINTS.NETWORKS_BY_NETWORK_GROUP,
                    new UriTemplate(coreSvcBaseUrl + "/networks?networkGroupId={networkGroupId}"));
            put(API_ENDPOINTS.V8_NETWORKS_BY_NETWORK_GROUP,
                    new UriTemplate(coreServiceUrlv3 + "/networks?networkGroupId={networkGroupId}"));
            put(API_ENDPOINTS.NETWORK_BY_ID,
                    new UriTemplate(coreSvcBaseUrl + "/networks/{networkId}"));
            put(API_ENDPOINTS.V8_NETWORK_BY_ID,
                    new UriTemplate(coreServiceUrlv3 + "/networks/{networkId}"));
            // The placeholders expand positionally in the order fromTimeEpochMs, toTimeEpochMs,
            // networkIds, so callers must pass the arguments to expand() in that order. The
            // network ids go in as one comma-joined value.
            put(API_ENDPOINTS.COMPONENT_USAGE_BY_NETWORK_ID,
                    new UriTemplate(entitlementSvcBaseUrl + "/network-component-usages?fromTimeEpochMs={fromTimeEpochMs}&toTimeEpochMs={toTimeEpochMs}&networkId={networkIds}&aggregationType=AVERAGE"));
            put(API_ENDPOINTS.DATA_USAGE_BY_NETWORK_ID,
                    new UriTemplate(entitlementSvcBaseUrl + "/network-data-usages?fromTimeEpochMs={fromTimeEpochMs}&toTimeEpochMs={toTimeEpochMs}&networkId={networkIds}&aggregationType=SUM"));
        }};
        this.contractService = contractService;
        this.billableResourceService = billableResourceService;
    }

    /**
     * Contract-id variant. Unlike the subscription variant, it returns null, not an empty list,
     * when the contract has no billable resources.
     */
    protected List<Network> getChargeableNetworks(final UUID contractId) {
        final Set<BillableResource> billableResources = billableResourceService.findByContractId(contractId);
        if (CollectionUtils.isEmpty(billableResources)) {
            return null;
        }
        return findNetworks(billableResources);
    }

    /**
     * Empty billable resources give an immutable empty list. A subscription without any contract
     * does not return here, because findBillableResources throws first.
     */
    protected List<Network> getChargeableNetworks(final Subscription subscription) {
        final Set<BillableResource> billableResources = findBillableResources(subscription.getId());
        if (CollectionUtils.isEmpty(billableResources)) {
            return Collections.emptyList();
        }
        return findNetworks(billableResources);
    }

    /**
     * Propagates DataNotFoundException to the caller when the lookup returns no contracts.
     */
    private Set<BillableResource> findBillableResources(@NotNull final String subscriptionId) {
        // First fetch contracts for subscription
        final Set<Contract> contractsBySubscriptionId = contractService.findContract(null, subscriptionId, true);
        if (CollectionUtils.isEmpty(contractsBySubscriptionId)) {
            throw new DataNotFoundException(String.format("Could not find valid contract for subscription id : %s", subscriptionId));
        }
        // Only the first contract the set's iterator yields is used, and any others for the same
        // subscription are ignored.
        final Contract contractForSubscription = contractsBySubscriptionId.iterator().next();
        return billableResourceService.findByContractId(contractForSubscription.getId());
    }

    /**
     * Inactive resources are skipped. Each active resource contributes zero or more networks, and
     * the results are appended in stream order to one new ArrayList, so a network reachable
     * through two resources appears twice.
     */
    private List<Network> findNetworks(final Set<BillableResource> billableResources) {
        final List<Network> networks = new ArrayList<>();
        billableResources.stream()
                .filter(BillableResource::isActive)
                .map(billableResource -> {
                    // A network group is queried through both the v1 and the v8 endpoints and the
                    // results are merged. A single network tries v1 first and calls the v8
                    // endpoint only when v1 returns nothing.
                    switch (billableResource.getResourceType()) {
                        case NETWORK_GROUP:
                            UUID networkGroupId = billableResource.getResourceId();
                            List<Network> networkList = findNetworks(networkGroupId);
                            List<Network> v8Networks = findV8Networks(networkGroupId);
                            // When v1 is empty, this returns the v8 list directly, so the
                            // immutable empty list from findNetworks is never appended to.
                            if (CollectionUtils.isEmpty(networkList)) return v8Networks;
                            networkList.addAll(v8Networks);
                            return networkList;
                        case NETWORK:
                            networkList = getNetworkById(billableResource.getResourceId());
                            return !CollectionUtils.isEmpty(networkList) ? networkList : getV8NetworkById(billableResource.getResourceId());
                    }
                    // Any other resource type yields null, and the filter after this lambda drops
                    // it along with empty lists.
                    return null;
                }).filter(networksForNetworkGroup -> !CollectionUtils.isEmpty(networksForNetworkGroup))
                .forEach(networks::addAll);
        return networks;
    }

    /**
     * Returns an immutable empty list, and logs a warning, when the remote call fails or finds no
     * networks.
     */
    private List<Network> findNetworks(final UUID networkGroupId) {
        final List<Network> networks = getResponse(serviceEndpoint.get(API_ENDPOINTS.NETWORKS_BY_NETWORK_GROUP)
                        .expand(networkGroupId.toString()), CORE_AUTH_TARGET_AUDIENCE, Collections.emptyMap(),
                new ParameterizedTypeReference<>() {
                });
        if (CollectionUtils.isEmpty(networks)) {
            log.warn("Network not found in network group : {}", networkGroupId);
            return Collections.emptyList();
        }
        return networks;
    }

    private List<Network> findV8Networks(final UUID networkGroupId) {
        final List<Network> networks = getResponse(serviceEndpoint.get(API_ENDPOINTS.V8_NETWORKS_BY_NETWORK_GROUP)
                        .expand(networkGroupId.toString()), CORE_AUTH_TARGET_AUDIENCE, Collections.emptyMap(),
                new ParameterizedTypeReference<>() {
                });
        if (CollectionUtils.isEmpty(networks)) {
            log.warn("Network not found in network group : {}", networkGroupId);
            return Collections.emptyList();
        }
        return networks;
    }

    /**
     * Wraps the single network in a one-element immutable list. A failed or empty lookup gives an
     * immutable empty list, which tells the caller to try the v8 endpoint.
     */
    private List<Network> getNetworkById(final UUID networkId) {
        final Network network = getResponse(serviceEndpoint.get(API_ENDPOINTS.NETWORK_BY_ID)
                        .expand(networkId.toString()), CORE_AUTH_TARGET_AUDIENCE, Collections.emptyMap(),
                new ParameterizedTypeReference<>() {
                });
        if (Objects.isNull(network)) {
            log.warn("Network not found for id : {}", networkId);
            return Collections.emptyList();
        }
        return Collections.singletonList(network);
    }

    private List<Network> getV8NetworkById(final UUID networkId) {
        final Network network = getResponse(serviceEndpoint.get(API_ENDPOINTS.V8_NETWORK_BY_ID)
                        .expand(networkId.toString()), CORE_AUTH_TARGET_AUDIENCE, Collections.emptyMap(),
                new ParameterizedTypeReference<>() {
                });
        if (Objects.isNull(network)) {
            log.warn("Network not found for id : {}", networkId);
            return Collections.emptyList();
        }
        return Collections.singletonList(network);
    }

    /**
     * Makes one request for all the given networks and may return null. The self-service caller
     * treats null as "no usage".
     */
    protected NetworkComponentUsage getNetworkComponentUsage(final List<Network> networks,
                                                             final Long fromTimeEpochMs, final Long toTimeEpochMs) {
        // Example: networks with ids a and b produce "a,b", which fills the networkIds
        // placeholder. An empty list produces an empty string.
        final String listOfNetworkIds = networks.stream().map(Network::getId).map(Objects::toString).collect(Collectors.joining(","));
        NetworkComponentUsage networkComponentUsage = getResponse(serviceEndpoint.get(API_ENDPOINTS.COMPONENT_USAGE_BY_NETWORK_ID)
                        .expand(fromTimeEpochMs, toTimeEpochMs, listOfNetworkIds), BILLING_AUTH_TARGET_AUDIENCE, Collections.emptyMap(),
                new ParameterizedTypeReference<>() {
                });
        if (Objects.isNull(networkComponentUsage)) {
            log.warn("Component usage data not found for networks : {}", networks);
        }
        return networkComponentUsage;
    }

    /**
     * Same request shape as the component-usage call, but against the data-usage endpoint with SUM
     * aggregation, and it may also return null.
     */
    protected NetworkDataUsage getNetworkDataUsage(final List<Network> networks,
                                                             final Long fromTimeEpochMs, final Long toTimeEpochMs) {
        final String listOfNetworkIds = networks.stream().map(Network::getId).map(Objects::toString).collect(Collectors.joining(","));
        NetworkDataUsage networkDataUsage = getResponse(serviceEndpoint.get(API_ENDPOINTS.DATA_USAGE_BY_NETWORK_ID)
                        .expand(fromTimeEpochMs, toTimeEpochMs, listOfNetworkIds), BILLING_AUTH_TARGET_AUDIENCE, Collections.emptyMap(),
                new ParameterizedTypeReference<>() {
                });
        if (Objects.isNull(networkDataUsage)) {
            log.warn("Data usage data not found for networks : {}", networks);
        }
        return networkDataUsage;
    }

    /**
     * Issues an authenticated GET and returns the deserialised body. A null result covers any
     * non-2xx reply or missing body.
     */
    private <T> T getResponse(final URI requestURI,
                              final String authTargetAudience,
                              final Map<String, String> headers,
                              final ParameterizedTypeReference<T> returnType) {
        // The capture keeps the raw response. andHush is given a predicate that matches non-2xx
        // statuses, so those replies reach the capture and do not surface to this method.
        RestServiceClient.Capture capture = new RestServiceClient.Capture();
        T response = restServiceClient.get(requestURI,
                getHeaders(authTargetAudience, headers), returnType,
                capture.andHush(r -> !r.getStatusCode().is2xxSuccessful())
        );
        if (response != null) {
            return response;
        }
        ResponseEntity<String> responseCapture = capture.getResponse();
        // Only 401 and 403 replies lead to a retry of the same request under apiCallRetry. Any
        // exception from the retry is logged, and the method falls through to null.
        if (responseCapture != null && (responseCapture.getStatusCode() == HttpStatus.FORBIDDEN ||
                responseCapture.getStatusCode() == HttpStatus.UNAUTHORIZED)) {
            try {
                apiCallRetry.retry(() -> {
                    getResponse(requestURI, authTargetAudience, headers, returnType);
                    return null;
                });
            } catch (Exception apiRetryException) {
                log.error("Error retrying getResponse", apiRetryException);
            }
        }
        return null;
    }

    /**
     * Gets the token applicator for the audience once per call. The returned consumer applies it
     * first and then adds any extra headers, so the extra headers are added after the auth header.
     */
    private Consumer<HttpHeaders> getHeaders(final String authTargetAudience, final Map<String, String> headers) {
        Consumer<HttpHeaders> authHeaderApplicator = interServiceTokenProvider.withRetry(authTargetAudience);
        return headersToSet -> {
            authHeaderApplicator.accept(headersToSet);
            if (!CollectionUtils.isEmpty(headers)) {
                headers.forEach(headersToSet::add);
            }
        };
    }

    /**
     * The statuses that qualify a subscription for metering. Their names are compared
     * case-insensitively with the subscription's status string.
     */
    protected enum SubscriptionStatus {
        ACTIVE, NON_RENEWING
    }

    private enum API_ENDPOINTS {
        NETWORK_GROUPS_BY_BILLING_ACCOUNT,
        NETWORKS_BY_NETWORK_GROUP,
        NETWORK_BY_ID,
        COMPONENT_USAGE_BY_NETWORK_ID,
        DATA_USAGE_BY_NETWORK_ID,
        V8_NETWORKS_BY_NETWORK_GROUP,
        V8_NETWORK_BY_ID;
    }
}
