/*
 * Invoices overage usage for a batch of enterprise contracts through a chain of framework steps
 * that share one EnterpriseOverageInvoiceContext. The first step narrows the context's contract
 * list to contracts that have overage subscriptions. The second step hands that list on so that
 * the third runs once for each contract. The third checks each contract against the invoice type,
 * then delegates to GenerateInvoiceProcess as a subprocess. Per-contract runs write the account
 * and contract ids back into the shared context, where finish and handleException read them for
 * logging.
 */
package io.taltenor.billing.process;

import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.processor.usage.EnterpriseOverageInvoicingService;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
@Process("Enterprise Overage Invoice Process")
public class EnterpriseOverageInvoiceProcess {

    protected final ContractService contractService;
    protected final OverageSubscriptionService overageSubscriptionService;
    protected final EnterpriseOverageInvoicingService enterpriseOverageInvoicingService;
    private final GenerateInvoiceProcess generateInvoiceProcess;


    public EnterpriseOverageInvoiceProcess(final ContractService contractService,
                                           final OverageSubscriptionService overageSubscriptionService,
                                           final EnterpriseOverageInvoicingService enterpriseOverageInvoicingService,
                                           final GenerateInvoiceProcess generateInvoiceProcess) {
        this.contractService = contractService;
        this.overageSubscriptionService = overageSubscriptionService;
        this.enterpriseOverageInvoicingService = enterpriseOverageInvoicingService;
        this.generateInvoiceProcess = generateInvoiceProcess;

    }

    /**
     * Overwrites the context's contract list with only the contracts whose subscription lookup
     * returns a non-empty set, so later steps never see contracts without subscriptions. If none
     * remain, this step returns a failed result instead of success.
     */
    @Step("Get All Active Contracts for Invoicing")
    @Next("createInvoiceForContracts")
    public ProcessResult<Void> createOverageInvoice(final EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext) {
        final var contractList = enterpriseOverageInvoiceContext.getContracts().stream().filter(contract -> {
            // Each contract is looked up on its own with a one-element id list, so N contracts
            // cost N service calls.
            final Set<OverageSubscription> overageSubscriptions = overageSubscriptionService.find(new ArrayList(List.of(contract.getId())), true);
            return !CollectionUtils.isEmpty(overageSubscriptions);
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(contractList)) {
            log.warn("No active contracts found ");
            return ProcessResult.fail();
        }
        enterpriseOverageInvoiceContext.setContracts(contractList);
        return ProcessResult.success();
    }

    @Step("Generate Invoice for All Contracts")
    @Next("createInvoiceForContract")
    private ProcessResult<Contract> createInvoiceForContracts(final EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext) {
        // Passes the filtered list to the framework as a parallel result of Contract. The next
        // step receives the elements one at a time through its @CollectionArg parameter.
        return ProcessResult.parallel(enterpriseOverageInvoiceContext.getContracts()).build();
    }

    @Step("Create Invoice For Contract")
    @Next("finish")
    private ProcessResult<Boolean> createInvoiceForContract(@CollectionArg final Contract contract,
                                                            final EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext) {
        if (!Optional.ofNullable(contract).isPresent()) {
            log.warn("Contract not found for the accountId: {}", enterpriseOverageInvoiceContext.getAccountId());
            return ProcessResult.skipped();
        }

        // The contract is re-read by id, so the activity check uses the stored state, while the
        // instance passed in is still what goes into the subprocess context.
        final Optional<Contract> existContract = contractService.getContractById(contract.getId());

        final String invoiceType = enterpriseOverageInvoiceContext.getInvoiceType();

        // Final invoicing accepts an existing inactive contract; other types need an active one
        if (!"INVOICING".equals(invoiceType) && existContract.isEmpty()) {
            return ProcessResult.skipped();
        }

        // For "INVOICING", the check above is bypassed and this one demands an existing active
        // contract. For "FINAL_INVOICING", the check above demands existence and this one is
        // bypassed, so an inactive contract passes. Any other type, null included, must both exist
        // and be active.
        if (!"FINAL_INVOICING".equals(invoiceType) && (existContract.isEmpty() || !existContract.get().isActive())) {
            log.warn(String.format("Could not find active contract for id %s ", contract.getId()));
            return ProcessResult.skipped();
        }

        // Repeats the filter step's subscription query at the moment this contract is processed.
        final Set<OverageSubscription> overageSubscriptions = overageSubscriptionService.find(new ArrayList(List.of(contract.getId())), true);
        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            log.warn(String.format("Contract id : %s under billing account id %s has no active overage subscriptions", contract.getId(), contract.getAccountId()));
            return ProcessResult.skipped();
        }

        // The time window and invoice type are copied unchanged from the batch context, so only
        // the contract differs between invocations.
        final var generateOverageInvoiceContext = GenerateInvoiceProcess.GenerateOverageInvoiceContext
                .builder()
                .fromTimeEpochMs(enterpriseOverageInvoiceContext.getFromTimeEpochMs())
                .toTimeEpochMs(enterpriseOverageInvoiceContext.getToTimeEpochMs())
                .contract(contract)
                .invoiceType(invoiceType)
                .build();
        final ProcessResult<Boolean> processResult = ProcessResult.subprocess(() -> generateInvoiceProcess.createContractInvoice(generateOverageInvoiceContext)).build();
        // Written after each invocation's subprocess call. With several contracts, these shared
        // fields hold whichever invocation wrote last, and those are the ids that finish and
        // handleException log.
        enterpriseOverageInvoiceContext.setAccountId(contract.getAccountId());
        enterpriseOverageInvoiceContext.setContractId(contract.getId());
        log.info("subprocess generateInvoiceProcess result:{} for the contractId: {}", processResult.getValue(), contract.getId());
        return processResult;

    }

    @Step("Finish")
    private ProcessResult<Void> finish(final EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext) {
        log.info("Enterprise overage invoicing finished successfully for the accountId: {} and contractId: {}", enterpriseOverageInvoiceContext.getAccountId(), enterpriseOverageInvoiceContext.getContractId());
        return ProcessResult.success();
    }

    @ExceptionHandler
    private void handleException(Exception e, final EnterpriseOverageInvoiceContext enterpriseOverageInvoiceContext) {
        log.warn("Enterprise overage invoicing failed for the accountId: {} and contractId: {}", enterpriseOverageInvoiceContext.getAccountId(), enterpriseOverageInvoiceContext.getContractId(), e);

    }

    /**
     * The contracts field is input that the first step overwrites. The epoch-millisecond bounds
     * pass through to every subprocess context. The accountId and contractId fields are read here
     * only for logging.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @Builder
    @Jacksonized
    public static class EnterpriseOverageInvoiceContext {
        UUID accountId;
        UUID contractId;
        List<Contract> contracts;
        String invoiceType;
        Long fromTimeEpochMs;
        Long toTimeEpochMs;

    }
}
