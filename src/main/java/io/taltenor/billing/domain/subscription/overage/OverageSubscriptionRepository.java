/*
 * Stores overage subscriptions through a JDBC DataSource using CommonBeanRepository, and converts
 * each stored OverageSubscriptionModel into the OverageSubscription value handed back to callers.
 * Volume pricing tiers are serialized to a JSON string on create and update and parsed back in
 * transform. Status is written as the Status enum's integer code and read back as the enum's name.
 * Create, get, find and both updates all pass through transform, so pricing JSON that cannot be
 * handled yields null rather than an exception, and the service layer turns those nulls into
 * errors.
 */
package io.taltenor.billing.domain.subscription.overage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.billing.controller.OverageSubscriptionController;
import io.taltenor.common.util.jdbc.CommonBeanRepository;
import io.taltenor.common.util.jdbc.orm.BeanConstructorRowMapper;
import io.taltenor.common.util.jdbc.orm.OrmMetadata;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
@Slf4j
public class OverageSubscriptionRepository extends CommonBeanRepository<OverageSubscriptionModel, UUID> {

    /**
     * One static mapper with default settings serves both directions of the pricing conversion.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Both the ORM metadata and the row mapper are derived from OverageSubscriptionModel, and the
     * field names passed to create and updateOne below match its constructor's parameter names.
     */
    public OverageSubscriptionRepository(@Qualifier("dataSource") DataSource dataSource) throws ReflectiveOperationException {
        super(dataSource, OrmMetadata.fromConstructor(OverageSubscriptionModel.class, "id", "OverageSubscription"), BeanConstructorRowMapper.from(
                OverageSubscriptionModel.class
        ));
    }

    public OverageSubscription createOverageSubscription(@NotNull UUID contractId, OverageSubscriptionController.CreateOverageSubscription createOverageSubscriptionCommand) {
        String volumePricing = null;
        // Serializing first means a failure returns before any row is created; a null tier list
        // stays null, so no pricing is stored.
        try {
            if (createOverageSubscriptionCommand.getVolumePricing() != null)
                volumePricing = jsonMapper.writeValueAsString(createOverageSubscriptionCommand.getVolumePricing());
        } catch (IOException e) {
            log.error("Unable to create overage subscription, Error parsing volume price ", e);
            // Returns null instead of throwing; OverageSubscriptionService.create turns this into
            // an IllegalArgumentException.
            return null;
        }
        // A new row always gets a random id and starts ACTIVE, stored as its integer code 1;
        // subscriptionItem is passed as the enum constant's name.
        OverageSubscriptionModel overageSubscriptionModel = super.create(
                "id", UUID.randomUUID(),
                "contractId", contractId,
                "accountId", createOverageSubscriptionCommand.getBillingAccountId(),
                "subscriptionItem", createOverageSubscriptionCommand.getSubscriptionItem().name(),
                "minUsageDays", createOverageSubscriptionCommand.getMinUsageDays(),
                "entitledQuantity", createOverageSubscriptionCommand.getEntitledQuantity(),
                "exemptionQuantity", createOverageSubscriptionCommand.getExemptionQuantity(),
                "pricePerUnit", createOverageSubscriptionCommand.getPricePerUnit(),
                "volumePricing", volumePricing,
                "currencyCode", createOverageSubscriptionCommand.getCurrencyCode(),
                "status", OverageSubscriptionService.Status.getStatusByName("ACTIVE").getStatusIntValue());
        return transform(overageSubscriptionModel);
    }

    private OverageSubscription transform(OverageSubscriptionModel overageSubscriptionModel) {
        // Stays null when no pricing JSON is stored, so callers see no tier list rather than an
        // empty one.
        List<VolumePricing> volumePricingList = null;
        try {
            if (overageSubscriptionModel.getVolumePricing() != null)
                volumePricingList = jsonMapper.readValue(overageSubscriptionModel.getVolumePricing(),  new TypeReference<List<VolumePricing>>(){});
        } catch (IOException e) {
            log.error("Error parsing volume price ", e);
            // Malformed pricing nulls the whole subscription; getOverageSubscription then reports
            // it as absent, because Optional.map turns a null result into an empty Optional.
            return null;
        }
        return OverageSubscription.builder()
                .id(overageSubscriptionModel.getId())
                .contractId(overageSubscriptionModel.getContractId())
                .accountId(overageSubscriptionModel.getAccountId())
                .subscriptionItem(overageSubscriptionModel.getSubscriptionItem())
                .minUsageDays(overageSubscriptionModel.getMinUsageDays())
                .entitledQuantity(overageSubscriptionModel.getEntitledQuantity())
                .exemptionQuantity(overageSubscriptionModel.getExemptionQuantity())
                .pricePerUnit(overageSubscriptionModel.getPricePerUnit())
                .volumePricing(volumePricingList)
                .currencyCode(overageSubscriptionModel.getCurrencyCode())
                .status(OverageSubscriptionService.Status.getStatusByInt(Integer.parseInt(overageSubscriptionModel.getStatus())).name())
                .createdAt(overageSubscriptionModel.getCreatedAt())
                .updatedAt(overageSubscriptionModel.getUpdatedAt())
                .deletedAt(overageSubscriptionModel.getDeletedAt())
                .build();
    }

    public Optional<OverageSubscription> getOverageSubscription(@NotNull UUID overageSubscriptionId) {
        Optional<OverageSubscriptionModel> overageSubscriptionModel = super.getById(overageSubscriptionId);
        return overageSubscriptionModel.map(this::transform);
    }

    public Set<OverageSubscription> findOverageSubscriptions(@NotNull List<UUID> overageContractIds) {
        // Matches every row whose contractId is in the list, cancelled and soft-deleted rows
        // included; narrowing to live rows is done in the service.
        Set<OverageSubscriptionModel> overageSubscriptionModels = super.find(FlatWhere.column("contractId", Operators.in(overageContractIds)));
        if (overageSubscriptionModels != null && !overageSubscriptionModels.isEmpty()) {
            return overageSubscriptionModels.stream()
                    .map(this::transform)
                    .collect(Collectors.toSet());
        }
        // A null or empty result becomes an empty set, so callers never receive null from this
        // method.
        return Collections.emptySet();
    }

    public OverageSubscription updateOverageSubscription(@NotNull UUID overageSubscriptionId, @NotNull OverageSubscriptionController.UpdateOverageSubscription updateOverageSubscriptionCommand) {
        String volumePricing = null;
        // Pricing is serialized before the row is looked up, so bad pricing returns null without
        // calling getById.
        try {
            if (updateOverageSubscriptionCommand.getVolumePricing() != null)
                volumePricing = jsonMapper.writeValueAsString(updateOverageSubscriptionCommand.getVolumePricing());
        } catch (IOException e) {
            log.error("Error updating overage subscription, unable to parse volume price ", e);
            return null;
        }
        Optional<OverageSubscriptionModel> overageSubscriptionModel = super.getById(overageSubscriptionId);
        // An unknown id returns null, which the service reports as a failed update.
        if (overageSubscriptionModel.isEmpty())
            return null;
        // Only these six fields change, while id, contract, account, item and status are kept; a
        // command with no pricing passes null for volumePricing.
        OverageSubscriptionModel updatedSubscriptionModel = super.updateOne(
                overageSubscriptionModel.get(),
                "pricePerUnit", updateOverageSubscriptionCommand.getPricePerUnit(),
                "currencyCode", updateOverageSubscriptionCommand.getCurrencyCode(),
                "entitledQuantity", updateOverageSubscriptionCommand.getEntitledQuantity(),
                "exemptionQuantity", updateOverageSubscriptionCommand.getExemptionQuantity(),
                "volumePricing", volumePricing,
                "minUsageDays", updateOverageSubscriptionCommand.getMinUsageDays());
        return transform(updatedSubscriptionModel);
    }

    public OverageSubscription updateOverageSubscriptionStatus(@NotNull UUID overageSubscriptionId, @NotNull OverageSubscriptionService.Status subscriptionStatus) {
        Optional<OverageSubscriptionModel> overageSubscriptionModel = super.getById(overageSubscriptionId);
        if (overageSubscriptionModel.isEmpty())
            return null;
        // Changes only the status, written as the enum's integer code, so CANCELLED is stored as
        // 0.
        OverageSubscriptionModel updatedSubscriptionModel = super.updateOne(
                overageSubscriptionModel.get(),
                "status", subscriptionStatus.getStatusIntValue());
        return transform(updatedSubscriptionModel);
    }
}
