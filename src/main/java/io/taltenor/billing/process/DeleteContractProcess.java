/*
 * Runs the contract-deletion process as four steps chained by @Next: deleteContract,
 * cancelSelfServiceSubscription, cancelEnterpriseSubscription, then finish. Every step receives
 * the same contractId and contractType and reloads the contract by id rather than sharing state.
 * The first step marks the contract cancelled and deactivates it. The contractType string then
 * picks which subscription cancellation runs, so at most one of the two cancels anything, and the
 * self-service branch also removes the stored card in finish. A contract whose product is the
 * trial product is skipped by all three later steps.
 */
package io.taltenor.billing.process;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.controller.ContractController;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.SelfServiceSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionCancelMode;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;

import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@io.taltenor.processing.stereotypes.Process(value = "Delete Contract")
public class DeleteContractProcess {

    private final ContractService contractService;
    private final PaymentProfileService paymentProfileService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    private final SelfServiceSubscriptionService selfServiceSubscriptionService;
    /**
     * Steps compare contract.getProductName() against this value and skip their work on a match.
     */
    private static final String TALTENOR_TRIAL = "Taltenor-Trial";
    /**
     * Compared with contractType using case-sensitive equals; any other value, such as
     * "enterprise", takes the self-service path.
     */
    private static final String ENTERPRISE = "Enterprise";

    public DeleteContractProcess(final ContractService contractService,
                                 final PaymentProfileService paymentProfileService,
                                 final SubscriptionConfigService subscriptionConfigService,
                                 final EnterpriseSubscriptionService enterpriseSubscriptionService,
                                 final SelfServiceSubscriptionService selfServiceSubscriptionService) {

        this.contractService = contractService;
        this.paymentProfileService = paymentProfileService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.selfServiceSubscriptionService = selfServiceSubscriptionService;
    }

    /**
     * Sets the status to CANCELLED_UNMET_VALUE, then sets the contract state to false. A missing
     * contract is only logged and the step still returns success, so the process moves on and the
     * next step's orElseThrow fails instead.
     */
    @Step("Delete Contract")
    @Next("cancelSelfServiceSubscription")
    public ProcessResult<Void> deleteContract(final UUID contractId, final String contractType) {

        final DeleteContractContext deleteContractContext = DeleteContractContext
                .builder()
                .contractType(contractType)
                .build();

        final Optional<Contract> contractById = contractService.getContractById(contractId);
        contractById.ifPresentOrElse(contract -> {
            // Only the status is supplied; the first three arguments are null.
            ContractController.UpdateContractCommand updateContractCommand =
                    new ContractController.UpdateContractCommand(null, null, null, Status.CANCELLED_UNMET_VALUE);
            contractService.updateContract(contract, updateContractCommand);
            final Contract deactivatedContracted = contractService.setContractState(contract, false);
            deleteContractContext.setContract(contract);
            // A null result from setContractState counts as a failed deactivation, but it is only
            // logged and does not fail the step.
            if(deactivatedContracted == null) {
                log.warn("Failed to de-activate Contract. ContactId:{}", contractId);
            }
        }, () -> log.warn("Contract not found. Failed to de-activate Contract : ContactId:{}", contractId));
        
            log.warn("Contract de-activated Successfully : ContactId:{}", contractId);

        return ProcessResult.success();
    }


    @Step("Cancel Self Service Subscription")
    @Next("cancelEnterpriseSubscription")
    private ProcessResult<Void> cancelSelfServiceSubscription(final UUID contractId, final String contractType) {

        // Throws NoSuchElementException if the contract no longer exists, for instance when
        // deleteContract found none.
        final Contract contract = contractService.getContractById(contractId).orElseThrow();

        // A null contractType or product name throws NullPointerException here, because equals is
        // called on them.
        if (!contractType.equals(ENTERPRISE)
                && !contract.getProductName().equals(TALTENOR_TRIAL)) {

            final SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(
                    contract.getProductName(), ChargebeePlan.PlanType.SelfService);

            final Optional<Subscription> subscription = selfServiceSubscriptionService
                    .getSubscription(contract.getProductId(), subscriptionConfig);

            if (subscription.isEmpty()) {
                log.warn("Could not find self-service subscription for id : {}", contract.getProductId());
                return ProcessResult.success();
            }

            // cancel the subscription
            final CancelSubscription cancelSubscription = new CancelSubscription(true, SubscriptionCancelMode.IMMEDIATE, null);
            selfServiceSubscriptionService.cancelSubscription(subscription.get(), cancelSubscription, subscriptionConfig);

            log.info("Self subscription with id : {} is cancelled", subscription.get().getId());

            return ProcessResult.success();
        }

        log.debug("Skip cancelSelfServiceSubscription for Billing Mode:{}", contractType);
        return ProcessResult.skipped();
    }
    
    @Step("Cancel Enterprise Subscription")
    @Next("finish")
    private ProcessResult<Void> cancelEnterpriseSubscription(final UUID contractId, final String contractType) {

        final Contract contract = contractService.getContractById(contractId).orElseThrow();

        if (contractType.equals(ENTERPRISE)
        && !contract.getProductName().equals(TALTENOR_TRIAL)) {

            final SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(
                    contract.getProductName(), ChargebeePlan.PlanType.Enterprise);

            final Optional<Subscription> subscription = enterpriseSubscriptionService
                    .getSubscription(contract.getProductId(), subscriptionConfig);

            if (subscription.isEmpty()) {
                log.error("Could not find enterprise subscription for id : {}", contract.getProductId());
                return ProcessResult.success();
            }

            // cancel the subscription
            final CancelSubscription cancelSubscription = new CancelSubscription(false, SubscriptionCancelMode.IMMEDIATE, null);
            enterpriseSubscriptionService.cancelSubscription(subscription.get(), cancelSubscription, subscriptionConfig);

            log.info("Subscription with id : {} is cancelled", subscription.get().getId());

            return ProcessResult.success();
        }

        log.debug("Skip cancelEnterpriseSubscription for Billing Mode:{}", contractType);
        return ProcessResult.skipped();
    }

    @Step("Finish")
    private void finish(final UUID contractId, final String contractType) {
        final Contract contract = contractService.getContractById(contractId).orElseThrow();
        if (!contractType.equals(ENTERPRISE)
                && !contract.getProductName().equals(TALTENOR_TRIAL)) {

            try{
                paymentProfileService.updatePaymentProfileRemoveCard(contract.getProviderId());
            } catch (Exception e){
                log.warn("Could not remove credit card for customer : {}", contract.getProviderId(), e);
                return;
            }
            log.info("Credit Card removed Successfully for the Customer : {}", contract.getProviderId());
        } else {
            log.debug("Skip removePaymentCard for Billing Mode:{}", contractType);
        }
    }

    @Data
    @Builder
    @Jacksonized
    public static class DeleteContractContext {
        UUID accountId;
        UUID contractId;
        String subscriptionId;
        String paymentProfileId;
        String contractType;
        Contract contract;
    }
}
