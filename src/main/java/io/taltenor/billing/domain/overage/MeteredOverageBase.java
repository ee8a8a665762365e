/*
 * Works out which metered price id applies to an overage subscription. The constructor re-keys the
 * supplied configs by each config's own id. A lookup then fetches the subscription's contract and
 * uses the contract's product name as the key. It scans that config's subscription items for one
 * whose name equals the subscription item's enum name.
 */
package io.taltenor.billing.domain.overage;

import io.taltenor.billing.config.OverageMeteringConfig;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
public abstract class MeteredOverageBase {

    /**
     * Keyed by config id, not by the injected map's keys, so lookups succeed only when a config id
     * equals a contract product name; a repeated id overwrites the earlier entry in iteration
     * order.
     */
    private final Map<String, OverageMeteringConfig> overageMeteringConfigs = new HashMap<>();
    private final ContractService contractService;

    protected MeteredOverageBase(Map<String, OverageMeteringConfig> overageMeteringConfig, ContractService contractService) {
        overageMeteringConfig.forEach((omPlanNum, omConfig) -> overageMeteringConfigs.put(omConfig.getId(), omConfig));
        this.contractService = contractService;
    }

    /**
     * Empty when the contract or its config is missing, or when no item name matches; if several
     * items match, the first in list order wins.
     */
    protected Optional<String> getMeteredItemPriceId(OverageSubscription overageSubscription) {
        final OverageMeteringConfig overageMeteringConfig = getOverageMeteringConfig(overageSubscription);
        if (overageMeteringConfig == null) {
            log.error("Could not get overage metering configurations; invalid contract id associated with overage subscription : {}", overageSubscription.getContractId());
            return Optional.empty();
        }
        log.trace("Overage metering config : {}", overageMeteringConfig);
        return overageMeteringConfig.getSubscriptionItems().stream()
                .filter(subscriptionItem -> subscriptionItem.getName().equals(overageSubscription.getSubscriptionItem().name()))
                .map(OverageMeteringConfig.SubscriptionItem::getPriceId)
                .findFirst();
    }

    /**
     * Returns null rather than an Optional, both for an unknown contract and for a product name
     * with no config, so every caller must null-check.
     */
    protected OverageMeteringConfig getOverageMeteringConfig(OverageSubscription overageSubscription) {
        val contractById = contractService.getContractById(overageSubscription.getContractId());
        if (contractById.isEmpty()) {
            return null;
        }
        return overageMeteringConfigs.get(contractById.get().getProductName());
    }

}
