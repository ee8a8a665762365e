/*
 * Exposes overage subscription operations above the repository, turning its null results into
 * IllegalArgumentException for create and both updates, and optionally narrowing a contract lookup
 * to live subscriptions. The nested Status enum maps between the integer code stored per row, a
 * boolean flag and the name returned to callers; the repository uses it both when writing and when
 * reading status.
 */
package io.taltenor.billing.domain.subscription.overage;

import io.taltenor.billing.controller.OverageSubscriptionController;

import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class OverageSubscriptionService {

    private final OverageSubscriptionRepository overageSubscriptionRepository;

    @Autowired
    public OverageSubscriptionService(OverageSubscriptionRepository overageSubscriptionRepository) {
        this.overageSubscriptionRepository = overageSubscriptionRepository;
    }

    public OverageSubscription create(@NotNull UUID contractId, @NotNull OverageSubscriptionController.CreateOverageSubscription createOverageSubscriptionCommand) {
        OverageSubscription overageSubscription = overageSubscriptionRepository.createOverageSubscription(contractId, createOverageSubscriptionCommand);
        // Null here means either the pricing could not be serialized or the created row's pricing
        // could not be parsed back; both surface as the same exception.
        if (overageSubscription == null)
            throw new IllegalArgumentException("Unable to create overage subscription");
        return overageSubscription;
    }

    public Optional<OverageSubscription> get(@NotNull UUID overageSubscriptionId) {
        return overageSubscriptionRepository.getOverageSubscription(overageSubscriptionId);
    }

    public Set<OverageSubscription> find(@NotNull List<UUID> overageContractIds) {
        return overageSubscriptionRepository.findOverageSubscriptions(overageContractIds);
    }

    /**
     * With activeOnly false this returns exactly what the one-argument find returns.
     */
    public Set<OverageSubscription> find(@NotNull List<UUID> overageContractIds, boolean activeOnly) {
        if (!activeOnly)
            return overageSubscriptionRepository.findOverageSubscriptions(overageContractIds);
        Set<OverageSubscription> overageSubscriptions = overageSubscriptionRepository.findOverageSubscriptions(overageContractIds);
        if (CollectionUtils.isEmpty(overageSubscriptions))
            return Collections.emptySet();
        // Keeps a subscription only if its status name is ACTIVE and deletedAt is null, so an
        // ACTIVE but soft-deleted row is dropped, as is every CANCELLED or UNKNOWN one.
        return overageSubscriptions.stream()
                .filter(overageSubscription -> Status.ACTIVE.name().equals(overageSubscription.getStatus())
                        && overageSubscription.getDeletedAt() == null)
                .collect(Collectors.toSet());
    }

    public OverageSubscription update(@NotNull UUID overageSubscriptionId, @NotNull OverageSubscriptionController.UpdateOverageSubscription updateOverageSubscriptionCommand) {
        OverageSubscription overageSubscription = overageSubscriptionRepository.updateOverageSubscription(overageSubscriptionId, updateOverageSubscriptionCommand);
        // A null result covers both an unknown id and pricing that could not be serialized or
        // parsed.
        if (overageSubscription == null)
            throw new IllegalArgumentException("Unable to update overage subscription");
        return overageSubscription;
    }

    public OverageSubscription updateStatus(@NotNull UUID overageSubscriptionId, @NotNull Status subscriptionStatus) {
        OverageSubscription overageSubscription = overageSubscriptionRepository.updateOverageSubscriptionStatus(overageSubscriptionId, subscriptionStatus);
        if (overageSubscription == null)
            throw new IllegalArgumentException("Unable to update overage subscription status");
        return overageSubscription;
    }


    /**
     * Each constant pairs the integer code stored in the status column with a boolean flag;
     * UNKNOWN has no flag and is the fallback for each lookup that finds no match.
     */
    public enum Status {
        ACTIVE(1, true),
        CANCELLED(0, false),
        UNKNOWN(-1, null);

        private final Integer statusInt;
        private final Boolean statusBool;

        Status(Integer statusInt, Boolean statusBool) {
            this.statusInt = statusInt;
            this.statusBool = statusBool;
        }

        /**
         * Scans the three constants in order: 1 gives ACTIVE, 0 gives CANCELLED, and -1 or any
         * other number gives UNKNOWN; the Integer field is unboxed for the comparison.
         */
        public static Status getStatusByInt(int statusInt) {
            return Arrays.stream(values())
                    .filter(status -> status.statusInt == statusInt)
                    .findFirst()
                    .orElse(UNKNOWN);
        }

        /**
         * true matches ACTIVE and false matches CANCELLED; the stream stops at the first match, so
         * UNKNOWN's null flag is never unboxed.
         */
        public static Status getStatusByBool(boolean statusBool) {
            return Arrays.stream(values())
                    .filter(status -> status.statusBool == statusBool)
                    .findFirst()
                    .orElse(UNKNOWN);
        }

        /**
         * Case-insensitive, so "active" gives ACTIVE, while null or an unmatched name gives
         * UNKNOWN.
         */
        public static Status getStatusByName(String statusName) {
            return Arrays.stream(values())
                    .filter(status -> status.name().equalsIgnoreCase(statusName))
                    .findFirst()
                    .orElse(UNKNOWN);
        }

        public int getStatusIntValue() {
            return statusInt;
        }

        /**
         * Null for UNKNOWN.
         */
        public Boolean getStatusBoolValue() {
            return statusBool;
        }
    }
}
