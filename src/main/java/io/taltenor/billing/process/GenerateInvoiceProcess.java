/*
 * Runs overage invoicing for one contract as a chain of steps: check the contract, submit its
 * overages, generate the invoice, create the overage report, then email it. All steps share one
 * GenerateOverageInvoiceContext. The first step replaces the context's contract with the freshly
 * loaded one, and createOverageReport stores the report id that the email step reads back. The
 * invoice type decides which submit call runs and whether invoice generation is skipped. A step
 * that cannot do its work logs a warning and returns a failed result.
 */
package io.taltenor.billing.process;

import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.processor.usage.EnterpriseOverageInvoicingService;
import io.taltenor.billing.processor.usage.EnterpriseOverageReportingService;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Process("Generate Overage Invoice Process")
public class GenerateInvoiceProcess {

    /**
     * This invoice type value selects final invoicing of a cancelled contract; any other value,
     * null included, means regular invoicing.
     */
    private static final String FINAL_INVOICING = "FINAL_INVOICING";

    private final ContractService contractService;
    private final EnterpriseOverageInvoicingService enterpriseOverageInvoicingService;
    private final EnterpriseOverageReportingService enterpriseOverageReportingService;

    public GenerateInvoiceProcess(final ContractService contractService,
                                  final EnterpriseOverageInvoicingService enterpriseOverageInvoicingService,
                                  final EnterpriseOverageReportingService enterpriseOverageReportingService) {
        this.contractService = contractService;
        this.enterpriseOverageInvoicingService = enterpriseOverageInvoicingService;
        this.enterpriseOverageReportingService = enterpriseOverageReportingService;
    }

    @Step("Check Contract For Invoicing")
    @Next("submitOverages")
    public ProcessResult<Boolean> createContractInvoice(final GenerateOverageInvoiceContext generateOverageInvoiceContext) {
        final UUID contractId = generateOverageInvoiceContext.getContract().getId();
        final boolean finalInvoicing = FINAL_INVOICING.equals(generateOverageInvoiceContext.getInvoiceType());

        // regular invoicing needs an active contract, final invoicing a cancelled one
        final Optional<Contract> contract = contractService.getContractById(contractId);
        // Regular invoicing has finalInvoicing false, so this step fails when isActive() is false.
        // Final invoicing has it true, so it fails when the contract is still active.
        if (contract.isEmpty() || contract.get().isActive() == finalInvoicing) {
            log.warn("Could not find {} contract for id {}", finalInvoicing ? "cancelled" : "active", contractId);
            return ProcessResult.fail();
        }
        // Later steps read this loaded contract rather than the incoming one, which only needs to
        // carry the id.
        generateOverageInvoiceContext.setContract(contract.get());
        return ProcessResult.value(true).success();
    }

    @Step("Submit Overages")
    @Next("generateInvoiceForOverages")
    private ProcessResult<Void> submitOverages(final GenerateOverageInvoiceContext generateOverageInvoiceContext) {
        final Contract contract = generateOverageInvoiceContext.getContract();
        final Long fromTimeEpochMs = generateOverageInvoiceContext.getFromTimeEpochMs();
        final Long toTimeEpochMs = generateOverageInvoiceContext.getToTimeEpochMs();

        // Final invoicing submits a one-time overage invoice for the contract itself, while
        // regular invoicing submits by the contract's product id. Both pass the same time range
        // from the context.
        final boolean overageSubmitted = FINAL_INVOICING.equals(generateOverageInvoiceContext.getInvoiceType())
                ? enterpriseOverageInvoicingService.submitOneTimeOverageInvoice(contract, fromTimeEpochMs, toTimeEpochMs)
                : enterpriseOverageInvoicingService.submitOverageForInvoicing(contract.getProductId(), fromTimeEpochMs, toTimeEpochMs);
        if (!overageSubmitted) {
            log.warn("Failed to submit overage for contract id : {} under billing account id {} for the period starting {} and ending {}",
                    contract.getId(), contract.getAccountId(), fromTimeEpochMs, toTimeEpochMs);
            return ProcessResult.fail();
        }
        log.info("Overage submitted for contract id : {} under billing account id {}", contract.getId(), contract.getAccountId());
        return ProcessResult.success();
    }

    @Step("Generate Invoice For Overages")
    @Next("createOverageReport")
    private ProcessResult<Void> generateInvoiceForOverages(final GenerateOverageInvoiceContext generateOverageInvoiceContext) {
        final Contract contract = generateOverageInvoiceContext.getContract();

        // the one time overage invoice of final invoicing is already created on submit
        if (FINAL_INVOICING.equals(generateOverageInvoiceContext.getInvoiceType())) {
            log.debug("Skip generateInvoiceForOverages for invoice type : {}", generateOverageInvoiceContext.getInvoiceType());
            return ProcessResult.skipped();
        }

        // Invoice generation is keyed by product id alone; the time range appears only in the
        // failure log.
        if (!enterpriseOverageInvoicingService.generateInvoiceForOverages(contract.getProductId())) {
            log.warn("Failed to generate overage invoice for contract id : {} under billing account id {} for the period starting {} and ending {}",
                    contract.getId(), contract.getAccountId(),
                    generateOverageInvoiceContext.getFromTimeEpochMs(), generateOverageInvoiceContext.getToTimeEpochMs());
            return ProcessResult.fail();
        }
        log.info("Overage invoice generated for contract id : {}", contract.getId());
        return ProcessResult.success();
    }

    @Step("Create Overage Report")
    @Next("sendOverageReportEmail")
    private ProcessResult<Void> createOverageReport(final GenerateOverageInvoiceContext generateOverageInvoiceContext) {
        final Contract contract = generateOverageInvoiceContext.getContract();

        // The report covers the context's time range for the loaded contract, and a null return is
        // treated as failure.
        final OverageReport overageReport = enterpriseOverageReportingService.createOverageReport(
                generateOverageInvoiceContext.getFromTimeEpochMs(), generateOverageInvoiceContext.getToTimeEpochMs(), contract);
        if (overageReport == null) {
            log.warn("Failed to generate overage report for contract id : {} under billing account id {} for the period starting {} and ending {}",
                    contract.getId(), contract.getAccountId(),
                    generateOverageInvoiceContext.getFromTimeEpochMs(), generateOverageInvoiceContext.getToTimeEpochMs());
            return ProcessResult.fail();
        }
        // sendOverageReportEmail fetches the report again by this id, so the id must be stored
        // here before that step runs.
        generateOverageInvoiceContext.setOverageReportId(overageReport.getId());
        log.info("Overage report : {} created for contract id : {}", overageReport.getId(), contract.getId());
        return ProcessResult.success();
    }

    @Step("Send Overage Report Email")
    private ProcessResult<Void> sendOverageReportEmail(final GenerateOverageInvoiceContext generateOverageInvoiceContext) {
        final Contract contract = generateOverageInvoiceContext.getContract();

        // The report lookup and the sending both run inside the try. An exception from either is
        // logged and ends in the same failed result as a missing report.
        try {
            final Optional<OverageReport> overageReport =
                    enterpriseOverageReportingService.getOverageReport(generateOverageInvoiceContext.getOverageReportId());
            if (overageReport.isPresent()) {
                enterpriseOverageReportingService.sendEmail(contract, overageReport.get().getData(),
                        generateOverageInvoiceContext.getFromTimeEpochMs(), generateOverageInvoiceContext.getToTimeEpochMs());
                log.info("Overage invoicing finished for contract id : {} under billing account id {}", contract.getId(), contract.getAccountId());
                return ProcessResult.success();
            }
        } catch (Exception e) {
            log.error("Unable to send overage report email", e);
        }
        log.warn("Failed to send overage report over email for contract id : {} under billing account id {} for the period starting {} and ending {}",
                contract.getId(), contract.getAccountId(),
                generateOverageInvoiceContext.getFromTimeEpochMs(), generateOverageInvoiceContext.getToTimeEpochMs());
        return ProcessResult.fail();
    }

    /**
     * Logs the failure of the run with the contract id and invoice type taken from the context.
     */
    @ExceptionHandler
    private void handleException(Exception e, final GenerateOverageInvoiceContext generateOverageInvoiceContext) {
        log.warn("Overage invoicing failed for the contractId: {} and invoice type: {}",
                generateOverageInvoiceContext.getContract().getId(), generateOverageInvoiceContext.getInvoiceType(), e);
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    @Builder
    @Jacksonized
    public static class GenerateOverageInvoiceContext {
        Long fromTimeEpochMs;
        Long toTimeEpochMs;
        Contract contract;
        String invoiceType;
        UUID overageReportId;
    }
}
