/*
 * Writes and queries metered overage journal entries, and makes the inherited price-id lookup
 * public. create maps each field of a controller request onto named columns, adds a freshly
 * generated id and hands them to the repository. find builds one all-conditions filter over
 * subscription ids and a time window. The column-name constants are the shared keys between these
 * calls and the repository.
 */
package io.taltenor.billing.domain.overage;

import io.taltenor.billing.config.OverageMeteringConfig;
import io.taltenor.billing.controller.MeteredOverageJournalController;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class MeteredOverageJournalService extends MeteredOverageBase {

    /**
     * Column keys passed to the repository; renaming one changes which column a value is written
     * to or filtered on.
     */
    public static final String COLUMN_OVERAGE_SUBSCRIPTION_ID = "overageSubscriptionId";
    public static final String COLUMN_METERED_ITEM_PRICE_ID = "meteredItemPriceId";
    public static final String COLUMN_METERED_QUANTITY = "meteredQuantity";
    public static final String COLUMN_METERED_AMOUNT = "meteredAmount";
    public static final String COLUMN_FROM_TIME = "fromTime";
    public static final String COLUMN_TO_TIME = "toTime";
    public static final String COLUMN_BILLING_PROVIDER = "billingProvider";
    public static final String COLUMN_PROVIDER_REFERENCE = "providerReference";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_ID = "id";

    private final MeteredOverageJournalRepository meteredOverageJournalRepository;

    @Autowired
    public MeteredOverageJournalService(Map<String, OverageMeteringConfig> overageMeteringConfig, ContractService contractService, MeteredOverageJournalRepository meteredOverageJournalRepository) {
        super(overageMeteringConfig, contractService);
        this.meteredOverageJournalRepository = meteredOverageJournalRepository;
    }

    /**
     * Widens the protected base lookup to public so other components can call it; behaviour is
     * unchanged.
     */
    @Override
    public Optional<String> getMeteredItemPriceId(OverageSubscription overageSubscription) {
        return super.getMeteredItemPriceId(overageSubscription);
    }

    /**
     * The id is generated here, so each call inserts a new row even when the request repeats an
     * earlier one; request values are passed through as given.
     */
    public MeteredOverageJournal create(@NotNull MeteredOverageJournalController.CreateMeteredOverageJournal createMeteredOverageJournal) {
        return meteredOverageJournalRepository.create(
                COLUMN_ID, UUID.randomUUID(),
                COLUMN_OVERAGE_SUBSCRIPTION_ID, createMeteredOverageJournal.getOverageSubscriptionId(),
                COLUMN_METERED_ITEM_PRICE_ID, createMeteredOverageJournal.getMeteredItemPriceId(),
                COLUMN_METERED_QUANTITY, createMeteredOverageJournal.getMeteredQuantity(),
                COLUMN_METERED_AMOUNT, createMeteredOverageJournal.getMeteredAmount(),
                COLUMN_FROM_TIME, createMeteredOverageJournal.getFromTime(),
                COLUMN_TO_TIME, createMeteredOverageJournal.getToTime(),
                COLUMN_BILLING_PROVIDER, createMeteredOverageJournal.getBillingProvider(),
                COLUMN_PROVIDER_REFERENCE, createMeteredOverageJournal.getProviderReference(),
                COLUMN_STATUS, createMeteredOverageJournal.getStatus());
    }

    /**
     * Matches journals whose subscription id is in the set and whose whole fromTime–toTime range
     * lies inside the window, inclusive at both ends. For example, a window of 1000–5000 ms
     * accepts a journal spanning 1000 to 5000 but not one spanning 900 to 2000. A null or empty id
     * set returns empty without querying, so no empty IN list is built.
     */
    public Set<MeteredOverageJournal> find(@NotNull Set<UUID> overageSubscriptionIds, @NotNull Long fromEpochMs, @NotNull Long toEpochMs) {
        if (CollectionUtils.isEmpty(overageSubscriptionIds)) {
            return Collections.emptySet();
        }
        final Set<MeteredOverageJournal> meteredOverageJournals =
                meteredOverageJournalRepository.find(FlatWhere.all(COLUMN_OVERAGE_SUBSCRIPTION_ID, Operators.in(overageSubscriptionIds),
                        COLUMN_FROM_TIME, Operators.gteq(Instant.ofEpochMilli(fromEpochMs)),
                        COLUMN_TO_TIME, Operators.lteq(Instant.ofEpochMilli(toEpochMs))));
        // Turns a null or empty repository result into an immutable empty set.
        if (CollectionUtils.isEmpty(meteredOverageJournals)) {
            return Collections.emptySet();
        }
        return meteredOverageJournals;
    }

    public enum Status {
        SUCCESS, ERROR;

    }

}
