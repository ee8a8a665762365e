/*
 * Records metered overage quantities per overage subscription and reads them back over an
 * inclusive posting-date window. It aggregates those quantities with a chosen function and turns
 * each aggregate into a billable quantity and unit price for Chargebee. submit and
 * submitOneTimeOverageInvoice drive the flow: each subscription goes through findDataOverage or
 * findAggregate, then through mapOveragesForSubmit, and null results are dropped before the remote
 * call. create and migrate write rows through the repository, with the metered item price id
 * resolved by the base class. Apart from the injected collaborators, calls share no state, so any
 * call order works.
 */
package io.taltenor.billing.domain.overage;

import com.chargebee.models.Invoice;
import com.chargebee.models.UnbilledCharge;

import io.taltenor.billing.chargebee.ChargebeeInvoiceService;
import io.taltenor.billing.chargebee.ChargebeeSubscriptionService;
import io.taltenor.billing.config.OverageMeteringConfig;
import io.taltenor.billing.controller.MeteredOverageController;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionItem;
import io.taltenor.billing.domain.subscription.overage.VolumePricing;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class MeteredOverageService extends MeteredOverageBase {

    /**
     * Column names used both as the key arguments in create and in the FlatWhere filters of find
     * and findAggregate, so each must match the repository's column names.
     */
    public static final String COLUMN_OVERAGE_SUBSCRIPTION_ID = "overageSubscriptionId";
    public static final String COLUMN_METERED_ITEM_PRICE_ID = "meteredItemPriceId";
    public static final String COLUMN_METERED_QUANTITY = "meteredQuantity";
    public static final String COLUMN_POSTING_DATE = "postingDate";
    public static final String COLUMN_NOTES = "notes";
    private final MeteredOverageRepository meteredOverageRepository;
    private final ChargebeeSubscriptionService chargebeeSubscriptionService;
    private final ChargebeeInvoiceService chargebeeInvoiceService;

    /**
     * Converts one aggregate into a submission using either flat unit pricing or a single volume
     * tier. It returns null for a null aggregate or when the quantity matches no tier or more than
     * one tier. Callers filter those nulls out. Tier bounds are inclusive, and a null rangeEnd is
     * treated as Integer.MAX_VALUE.
     */
    private final BiFunction<OverageSubscription, AggregatedMeteredOverage, SubmitMeteredOverage> mapOveragesForSubmit = (overageSubscription, aggregatedMeteredOverage) -> {
        if(aggregatedMeteredOverage != null) {
            // Handle Simple Unit Pricing Case
            if(CollectionUtils.isEmpty(overageSubscription.getVolumePricing())) {
                log.info("Simple unit pricing configured in overage subscription : {}", overageSubscription);
                return new SubmitMeteredOverage(aggregatedMeteredOverage.getMeteredItemPriceId(), aggregatedMeteredOverage.getAggregatedMeteredQuantity(), overageSubscription.getPricePerUnit(), aggregatedMeteredOverage.getFromEpochMs(), aggregatedMeteredOverage.getToEpochMs());
            } else {
                // Handle Volume Pricing Case
                log.info("Volume based pricing configured for overage subscription : {}", overageSubscription);

                // Compute the set of VolumePrices for which usage falls
                // Assumptions -> Usage Volume Price tiers don't overlap and therefore usage will fall into a single tier of Volume Price
                final List<VolumePricing> rangeFilteredVolumePrice = overageSubscription.getVolumePricing()
                            .stream()
                            .filter(volumePricing ->
                                    aggregatedMeteredOverage.getAggregatedMeteredQuantity() >= volumePricing.getRangeStart() &&
                                    aggregatedMeteredOverage.getAggregatedMeteredQuantity() <= (volumePricing.getRangeEnd() != null ? volumePricing.getRangeEnd() : Integer.MAX_VALUE))
                            .toList();
                // Only a single matching tier is accepted. No match, or overlapping tiers that
                // both match, falls through to the error log and a null result.
                if(!CollectionUtils.isEmpty(rangeFilteredVolumePrice) && rangeFilteredVolumePrice.size() <= 1) {
                    final VolumePricing selectedVolumePrice = rangeFilteredVolumePrice.get(0);
                    log.info("Aggregated usage of : {} for overage item with price id : {} falls in volume price range : {}",
                            aggregatedMeteredOverage.getAggregatedMeteredQuantity(),
                            aggregatedMeteredOverage.getMeteredItemPriceId(),
                            selectedVolumePrice.toString());
                    // Determine number of components to be metered based on the total usage data and the selected volume price's unit quantity
                    int quantityToMeter = aggregatedMeteredOverage.getAggregatedMeteredQuantity() / selectedVolumePrice.getUnitQuantity();
                    if (aggregatedMeteredOverage.getAggregatedMeteredQuantity() % selectedVolumePrice.getUnitQuantity() > 0) {
                        quantityToMeter = quantityToMeter + 1;
                    }
                    quantityToMeter = quantityToMeter * selectedVolumePrice.getUnitQuantity();


                    // Spreads the tier price over its unit quantity so that the rounded-up
                    // quantity can be billed per unit. For example, a tier priced 50 for 10 units
                    // gives 5 per unit, so 30 units are billed at 5 each.
                    final double pricePerUnit = selectedVolumePrice.getUnitPrice() / selectedVolumePrice.getUnitQuantity();
                    log.info("{} number of components to be metered at unit price : {}", quantityToMeter, pricePerUnit);
                    return new SubmitMeteredOverage(aggregatedMeteredOverage.getMeteredItemPriceId(), quantityToMeter, pricePerUnit, aggregatedMeteredOverage.getFromEpochMs(), aggregatedMeteredOverage.getToEpochMs());
                } else {
                    log.error("Invalid price configuration found for overage subscription : {}", overageSubscription);
                }
            }
        }
        return null;
    };

    @Autowired
    public MeteredOverageService(Map<String, OverageMeteringConfig> overageMeteringConfig,
                                 ContractService contractService,
                                 MeteredOverageRepository meteredOverageRepository,
                                 ChargebeeSubscriptionService chargebeeSubscriptionService,
                                 ChargebeeInvoiceService chargebeeInvoiceService) {
        super(overageMeteringConfig, contractService);
        this.meteredOverageRepository = meteredOverageRepository;
        this.chargebeeSubscriptionService = chargebeeSubscriptionService;
        this.chargebeeInvoiceService = chargebeeInvoiceService;
    }

    /**
     * Public entry point for the same conversion that submit and submitOneTimeOverageInvoice apply
     * internally.
     */
    public SubmitMeteredOverage mapOveragesForSubmit(OverageSubscription overageSubscription, AggregatedMeteredOverage aggregatedMeteredOverage) {
        return mapOveragesForSubmit.apply(overageSubscription, aggregatedMeteredOverage);
    }

    /**
     * Writes one row under a fresh random UUID. The metered item price id comes from the
     * subscription, not from the command. When the subscription has no price id, nothing is
     * written and null is returned.
     */
    public MeteredOverage create(@NotNull OverageSubscription overageSubscription, @NotNull final MeteredOverageController.CreateMeteredOverage createMeteredOverageCommand) {
        final Optional<String> meteredItemPriceId = getMeteredItemPriceId(overageSubscription);
        if(meteredItemPriceId.isEmpty()) return null;

        return meteredOverageRepository.create(
            "id", UUID.randomUUID(),
            COLUMN_OVERAGE_SUBSCRIPTION_ID, createMeteredOverageCommand.getOverageSubscriptionId(),
            COLUMN_METERED_ITEM_PRICE_ID, meteredItemPriceId.get(),
            COLUMN_METERED_QUANTITY, createMeteredOverageCommand.getMeteredQuantity(),
            COLUMN_POSTING_DATE, createMeteredOverageCommand.getPostingDate(),
            COLUMN_NOTES, createMeteredOverageCommand.getNotes());
    }

    /**
     * Copies the current UTC calendar month's overages from the source subscription onto the
     * target through create, keeping quantity, posting date and notes. Source rows stay in place.
     * migrationStrategy is used only in the log line. A target without a metered item price id
     * makes create return null, and that null is collected into the returned set.
     */
    public Set<MeteredOverage> migrate(@NotNull OverageSubscription sourceOverageSubscription,
                                       @NotNull final OverageSubscription targetOverageSubscription,
                                       final MeteredOverageController.MigrationStrategy migrationStrategy) {
        final ZonedDateTime today = Instant.now().atZone(ZoneId.of("UTC"));
        // The window runs from the first day of the month at 00:00 UTC. For a March date that is
        // March 1 00:00:00.000.
        final long fromEpochMs = YearMonth.from(today).atDay(1).atTime(LocalTime.MIN).toInstant(ZoneOffset.UTC).toEpochMilli();
        // The end is LocalTime.MAX on the month's last day, and toEpochMilli truncates it to
        // 23:59:59.999, so the inclusive bound covers the whole final day.
        final long toEpochMs = YearMonth.from(today).atEndOfMonth().atTime(LocalTime.MAX).toInstant(ZoneOffset.UTC).toEpochMilli();
        final Set<MeteredOverage> meteredOverages = find(sourceOverageSubscription, fromEpochMs, toEpochMs);
        // With no overages this month, nothing is logged or created.
        if(CollectionUtils.isEmpty(meteredOverages)) return Collections.emptySet();

        log.info("Migrating {} metered overages( {} ) from overage subscription id : {} to overage subscription id : {} between {} and {}",
                meteredOverages.size(),
                migrationStrategy.name(),
                sourceOverageSubscription.getId(),
                targetOverageSubscription.getId(),
                Instant.ofEpochMilli(fromEpochMs),
                Instant.ofEpochMilli(toEpochMs));

        return meteredOverages
                .stream()
                .map(meteredOverage -> create(targetOverageSubscription,
                        new MeteredOverageController.CreateMeteredOverage(
                                targetOverageSubscription.getId(),
                                meteredOverage.getMeteredQuantity(),
                                meteredOverage.getPostingDate(),
                                meteredOverage.getNotes())
                        ))
                .collect(Collectors.toSet());
    }

    /**
     * Both date bounds are inclusive. A null or empty repository result is normalised to an empty
     * set, so callers never see null.
     */
    public Set<MeteredOverage> find(@NotNull OverageSubscription overageSubscription, @NotNull Long fromEpochMs, @NotNull Long toEpochMs) {
        final Set<MeteredOverage> meteredOverages = meteredOverageRepository.find(
                FlatWhere.all(
                        COLUMN_OVERAGE_SUBSCRIPTION_ID, overageSubscription.getId(),
                        COLUMN_POSTING_DATE, Operators.gteq(Instant.ofEpochMilli(fromEpochMs)),
                        COLUMN_POSTING_DATE, Operators.lteq(Instant.ofEpochMilli(toEpochMs))));
        if(meteredOverages == null || meteredOverages.isEmpty())
            return Collections.emptySet();
        return meteredOverages;
    }

    /**
     * Returns null in three cases: no rows in the window, an aggregate of exactly zero, or no
     * metered item price id. Because of this, a zero usage month is treated the same as no data.
     */
    public AggregatedMeteredOverage findAggregate(@NotNull OverageSubscription overageSubscription, @NotNull Long fromEpochMs, @NotNull Long toEpochMs, final AggregationFunction aggregationFunction) {
        final Set<MeteredOverage> meteredOverages = meteredOverageRepository.find(
                FlatWhere.all(
                        COLUMN_OVERAGE_SUBSCRIPTION_ID, overageSubscription.getId(),
                        COLUMN_POSTING_DATE, Operators.gteq(Instant.ofEpochMilli(fromEpochMs)),
                        COLUMN_POSTING_DATE, Operators.lteq(Instant.ofEpochMilli(toEpochMs))));
        if(meteredOverages == null || meteredOverages.isEmpty()) {
            log.warn("Metered overages not found for overage subscription : {}", overageSubscription.getId());
            return null;
        }

        final double aggregatedMeteredQuantity = getAggregatedMeteredQuantity(overageSubscription, meteredOverages, aggregationFunction);
        if(aggregatedMeteredQuantity == 0d) {
            log.warn("Metered overages not found for overage subscription : {}", overageSubscription.getId());
            return null;
        }

        final Optional<String> meteredItemPriceId = getMeteredItemPriceId(overageSubscription);
        if(meteredItemPriceId.isEmpty()) {
            log.error("Could not find item price id for the overage subscription item : {}", overageSubscription.getSubscriptionItem());
            return null;
        }

        // The double aggregate is rounded to the nearest int, so 12.5 becomes 13 and 12.4 becomes
        // 12.
        return new AggregatedMeteredOverage(overageSubscription.getId(),
                meteredItemPriceId.get(),
                (int) Math.round(aggregatedMeteredQuantity),
                aggregationFunction,
                fromEpochMs,
                toEpochMs);
    }


    /**
     * Creates Chargebee unbilled charges for the subscription on an all-or-nothing basis. If the
     * call returns nothing, the result is empty. If it returns a different number of charges than
     * were sent, every returned charge is deleted and the result is empty. Otherwise each charge
     * maps to a result carrying its entity id, charge id, quantity and amount.
     */
    public Set<SubmitMeteredOverageResult> submit(@NotEmpty String subscriptionId, @NotEmpty String currencyCode, @NotNull Set<OverageSubscription> overageSubscriptions, @NotNull Long fromEpochMs, @NotNull Long toEpochMs) {
        final List<SubmitMeteredOverage> submitMeteredOverages = overageSubscriptions.stream()
                .map(overageSubscription -> {
                    // Data items are billed on summed usage above the entitlement. Every other
                    // item is billed on the highest quantity seen on at least minUsageDays
                    // records.
                    if(OverageSubscriptionItem.dataGb.equals(overageSubscription.getSubscriptionItem())) {
                        return mapOveragesForSubmit.apply(overageSubscription, findDataOverage(fromEpochMs, toEpochMs, overageSubscription));
                    } else
                        return mapOveragesForSubmit.apply(overageSubscription, findAggregate(overageSubscription, fromEpochMs, toEpochMs, AggregationFunction.MAX_OF_ATLEAST_N_OCCURENCE));
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // When every subscription produced null, for example because there was no usage or no
        // valid tier, Chargebee is not called.
        if(CollectionUtils.isEmpty(submitMeteredOverages)) return Collections.emptySet();

        log.info("Metered overages for invoicing : {}", submitMeteredOverages);
        final List<UnbilledCharge> unbilledChargeForSubscription = chargebeeSubscriptionService.createUnbilledChargeForSubscription(subscriptionId, currencyCode, submitMeteredOverages);
        if(CollectionUtils.isEmpty(unbilledChargeForSubscription)) {
            log.error("Create unbilled usage call to Chargebee failed; result set empty");
            return Collections.emptySet();
        }

        // For example, if three overages were sent but two charges came back, both charges are
        // deleted so that no partial usage stays unbilled-pending.
        if(unbilledChargeForSubscription.size() != submitMeteredOverages.size()) {
            log.error("Create unbilled usage call to Chargebee failed; partial submission");
            unbilledChargeForSubscription.forEach(unbilledCharge -> {
                chargebeeSubscriptionService.deleteUnbilledCharge(unbilledCharge.id());
                log.info("Deleted unbilled charge id : {}", unbilledCharge.id());
            });
            return Collections.emptySet();
        }
        return unbilledChargeForSubscription
                .stream()
                .map(unbilledCharge -> new SubmitMeteredOverageResult(unbilledCharge.entityId(), unbilledCharge.id(), unbilledCharge.quantity(),unbilledCharge. amount()))
                .collect(Collectors.toSet());
    }

    /**
     * Same per-subscription selection as submit, but the overages go into a one-time charge
     * invoice against the payment profile. There is no count check, and Chargebee's Optional is
     * returned as is.
     */
    public Optional<Invoice> submitOneTimeOverageInvoice(@NotEmpty String paymentProfileId, @NotEmpty String currencyCode, @NotNull Set<OverageSubscription> overageSubscriptions, @NotNull Long fromEpochMs, @NotNull Long toEpochMs) {
        final List<SubmitMeteredOverage> submitMeteredOverages = overageSubscriptions.stream()
                .map(overageSubscription -> {
                    if(OverageSubscriptionItem.dataGb.equals(overageSubscription.getSubscriptionItem())) {
                        return mapOveragesForSubmit.apply(overageSubscription, findDataOverage(fromEpochMs, toEpochMs, overageSubscription));
                    } else
                        return mapOveragesForSubmit.apply(overageSubscription, findAggregate(overageSubscription, fromEpochMs, toEpochMs, AggregationFunction.MAX_OF_ATLEAST_N_OCCURENCE));
                })
                .filter(Objects::nonNull)
                .toList();

        // With no billable overages, no invoice call is made.
        if(CollectionUtils.isEmpty(submitMeteredOverages)) return Optional.empty();

        log.info("Metered overages for onetime invoicing : {}", submitMeteredOverages);
        return chargebeeInvoiceService.createOneTimeChargesForItems(paymentProfileId, currencyCode, submitMeteredOverages);
    }

    /**
     * Sums the usage and subtracts the entitled quantity. For example, usage 120 with entitlement
     * 100 gives 20. Usage of 100 or 80 gives null, meaning no overage. A null entitlement returns
     * the full sum unchanged.
     */
    public AggregatedMeteredOverage findDataOverage(Long fromEpochMs, Long toEpochMs, OverageSubscription overageSubscription) {
        final AggregatedMeteredOverage aggregateDataUsage = findAggregate(overageSubscription, fromEpochMs, toEpochMs, AggregationFunction.SUM);
        if(aggregateDataUsage != null && overageSubscription.getEntitledQuantity() != null) {
            if(aggregateDataUsage.getAggregatedMeteredQuantity() > overageSubscription.getEntitledQuantity())
                return aggregateDataUsage.toBuilder()
                        .aggregatedMeteredQuantity(aggregateDataUsage.getAggregatedMeteredQuantity() - overageSubscription.getEntitledQuantity())
                        .build();
            return null;
        }
        return aggregateDataUsage;
    }

    /**
     * Reduces the window's quantities to one double. Empty inputs would yield 0, though
     * findAggregate only calls this with at least one row.
     */
    private double getAggregatedMeteredQuantity(final OverageSubscription overageSubscription, Set<MeteredOverage> meteredOverages, AggregationFunction aggregationFunction) {
        double aggregatedMeteredQuantity = 0;
        switch(aggregationFunction) {
            case MIN -> {
                final OptionalDouble minMeteredQty = meteredOverages.stream().mapToDouble(MeteredOverage::getMeteredQuantity).min();
                aggregatedMeteredQuantity = minMeteredQty.orElse(0d);
            }
            case MAX -> {
                final OptionalDouble maxMeteredQty = meteredOverages.stream().mapToDouble(MeteredOverage::getMeteredQuantity).max();
                aggregatedMeteredQuantity = maxMeteredQty.orElse(0d);
            }
            // Finds the largest quantity that at least N records reach or exceed. For each
            // quantity it counts the records greater than or equal to it. For example, quantities
            // 5, 8, 8, 10 with N=3 give counts 5→4, 8→3 and 10→1. Filtering to counts of 3 or more
            // leaves 5 and 8, and the maximum is 8. Repeated quantities produce equal counts, so
            // the merge function can keep either. The pairwise counting is quadratic in the number
            // of rows.
            case MAX_OF_ATLEAST_N_OCCURENCE -> {
                final Map<Double, Long> occurenceMap = meteredOverages.stream()
                        .mapToDouble(MeteredOverage::getMeteredQuantity)
                        .mapToObj(meteredQty -> {
                            long count = meteredOverages.stream()
                                    .mapToDouble(MeteredOverage::getMeteredQuantity)
                                    .filter(tempMeteredQty -> meteredQty <= tempMeteredQty)
                                    .count();
                            return new AbstractMap.SimpleEntry<Double, Long>(meteredQty, count);
                                })
                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (key1, key2) -> key2));
                log.info("Occurence Map : {}", occurenceMap);
                // A missing minUsageDays means N=1, and then every quantity qualifies, so the
                // result equals plain MAX.
                final int nOccurrence = overageSubscription.getMinUsageDays() == null ? 1 : overageSubscription.getMinUsageDays();
                aggregatedMeteredQuantity = occurenceMap
                        .entrySet()
                        .stream()
                        .filter(doubleLongEntry -> doubleLongEntry.getValue() >= nOccurrence)
                        .max(Map.Entry.comparingByKey())
                        .map(Map.Entry::getKey)
                        .orElse(0d);
            }
            // SUM is the function findDataOverage uses before subtracting the entitlement.
            case SUM -> aggregatedMeteredQuantity = meteredOverages.stream().mapToDouble(MeteredOverage::getMeteredQuantity).sum();
            case AVG -> {
                final OptionalDouble avgMeteredQty = meteredOverages.stream().mapToDouble(MeteredOverage::getMeteredQuantity).average();
                aggregatedMeteredQuantity = avgMeteredQty.orElse(0d);
            }
            // Takes the quantity with the earliest posting date. Rows with a null posting date
            // sort after all dated rows.
            case FIRST -> {
                final OptionalDouble firstMeteredQty = meteredOverages
                        .stream()
                        .sorted(Comparator.comparing(MeteredOverage::getPostingDate, Comparator.nullsLast(Comparator.naturalOrder())))
                        .mapToDouble(MeteredOverage::getMeteredQuantity).findFirst();
                aggregatedMeteredQuantity = firstMeteredQty.orElse(0d);
            }
            // Reverse order puts the latest posting date first, while null dates still sort last.
            // A null-dated row is therefore picked only when no row has a date.
            case LAST -> {
                final OptionalDouble lastMeteredQty = meteredOverages
                        .stream()
                        .sorted(Comparator.comparing(MeteredOverage::getPostingDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .mapToDouble(MeteredOverage::getMeteredQuantity)
                        .findFirst();
                aggregatedMeteredQuantity = lastMeteredQty.orElse(0d);
            }
        }
        return aggregatedMeteredQuantity;
    }

    /**
     * Delegates unchanged to MeteredOverageBase. create, findAggregate and migrate all resolve the
     * price id through this method.
     */
    @Override
    public Optional<String> getMeteredItemPriceId(OverageSubscription overageSubscription) {
        return super.getMeteredItemPriceId(overageSubscription);
    }

    /**
     * Functions available to findAggregate. Only SUM, via findDataOverage, and
     * MAX_OF_ATLEAST_N_OCCURENCE are chosen by the submit paths in this class.
     */
    public enum AggregationFunction {
        MIN,
        MAX,
        MAX_OF_ATLEAST_N_OCCURENCE,
        SUM,
        AVG,
        FIRST,
        LAST
    }
}
