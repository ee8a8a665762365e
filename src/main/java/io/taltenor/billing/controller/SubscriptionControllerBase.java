/*
 * Holds the shared steps that subscription controllers use to cancel, pause or resume a
 * subscription, or to lift a scheduled cancellation or pause. Each protected operation first runs
 * a private validator that throws IllegalArgumentException on a bad subscription state or request.
 * It then asks SubscriptionService for the change and throws IllegalStateException when that
 * returns an empty Optional. For cancel, pause and resume, only the IMMEDIATE mode also changes
 * the linked Contract through ContractService; any other mode returns after the subscription call.
 * Subscription status strings are compared with the enum constant names of the billing library's
 * Subscription.Status.
 */
package io.taltenor.billing.controller;

import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.ContractService;
import io.taltenor.billing.domain.contract.Status;
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.PauseSubscription;
import io.taltenor.billing.domain.subscription.ResumeSubscription;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionCancelMode;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionPauseMode;
import io.taltenor.billing.domain.subscription.SubscriptionResumeMode;
import io.taltenor.billing.domain.subscription.SubscriptionService;
import io.taltenor.billing.domain.subscription.SubscriptionState;

import java.time.Instant;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static java.time.temporal.ChronoUnit.DAYS;

@Slf4j
public class SubscriptionControllerBase {

    /**
     * Used only on the IMMEDIATE paths, to move the contract to its new status after the
     * subscription change has succeeded.
     */
    private final ContractService contractService;
    /**
     * Performs the subscription changes; callers treat an empty Optional from any of its calls as
     * failure.
     */
    private final SubscriptionService subscriptionService;

    public SubscriptionControllerBase(ContractService contractService, SubscriptionService subscriptionService) {
        this.contractService = contractService;
        this.subscriptionService = subscriptionService;
    }


    /**
     * Lifts a pending cancellation. The state argument is used only in the validator's error text,
     * and the config is passed straight through to the service.
     */
    protected Subscription removeSubscriptionCancellationSchedule(SubscriptionConfig subscriptionConfig, Subscription subscription, SubscriptionState modifySubscriptionStateCommand) {
        validateRevokeSubscriptionCancelRequest(subscription, modifySubscriptionStateCommand);

        log.info("Accepted remove subscription cancellation schedule request");

        Optional<Subscription> reactivatedSubscription = subscriptionService.removeSubscriptionCancellationSchedule(subscription,
                subscriptionConfig);

        // An empty result means the service did not clear the schedule. It is raised as
        // IllegalStateException, which keeps it apart from the IllegalArgumentException validation
        // errors.
        if (reactivatedSubscription.isEmpty())
            throw new IllegalStateException("Subscription cancellation schedule could not be removed");

        log.info("Cancellation schedule for subscription with id : {} removed successfully", reactivatedSubscription.get().getId());
        return reactivatedSubscription.get();
    }

    /**
     * Same flow as removeSubscriptionCancellationSchedule, but it depends on a pending pause date
     * instead of a cancellation time.
     */
    protected Subscription removeSubscriptionPauseSchedule(SubscriptionConfig subscriptionConfig, Subscription subscription, SubscriptionState modifySubscriptionStateCommand) {
        validateRevokeSubscriptionPauseRequest(subscription, modifySubscriptionStateCommand);

        log.info("Accepted remove subscription pause schedule request");

        Optional<Subscription> reactivatedSubscription = subscriptionService.removeSubscriptionPauseSchedule(subscription,
                subscriptionConfig);

        if (reactivatedSubscription.isEmpty())
            throw new IllegalStateException("Subscription pause schedule could not be removed");

        log.info("Pause schedule for subscription with id : {} removed successfully", reactivatedSubscription.get().getId());
        return reactivatedSubscription.get();
    }

    /**
     * Validation runs before any service call, so a rejected request leaves both the subscription
     * and the contract untouched.
     */
    protected Subscription cancelSubscription(Contract contract, SubscriptionConfig subscriptionConfig, Subscription subscription,
                                              CancelSubscription cancelSubscriptionCommand) {

        validateCancelSubscriptionRequest(subscription, cancelSubscriptionCommand);

        log.info("Accepted subscription cancel request {}", cancelSubscriptionCommand);

        Optional<Subscription> cancelledSubscription = subscriptionService.cancelSubscription(subscription, cancelSubscriptionCommand, subscriptionConfig);

        if (cancelledSubscription.isEmpty())
            throw new IllegalStateException("Subscription could not be cancelled");

        // END_OF_TERM and SCHEDULED_DATE cancellations return here, so the contract keeps its
        // current status.
        if (!cancelSubscriptionCommand.getCancelMode().equals(SubscriptionCancelMode.IMMEDIATE)) {
            log.info("Subscription with id : {} cancellation scheduled successfully", cancelledSubscription.get().getId());
            return cancelledSubscription.get();
        }
        // The contract status comes from the command when it is set, else CANCELLED_NON_USAGE.
        // This runs only after the subscription service returned a cancelled subscription.
        contractService.manageContractStateChange(contract, false, cancelSubscriptionCommand.getStatus() != null ?
                cancelSubscriptionCommand.getStatus() : Status.CANCELLED_NON_USAGE, true);
        log.info("Subscription with id : {} cancelled successfully", cancelledSubscription.get().getId());

        return cancelledSubscription.get();
    }

    protected Subscription pauseSubscription(Contract contract, SubscriptionConfig subscriptionConfig, Subscription subscription,
                                             PauseSubscription pauseSubscriptionCommand) {

        validatePauseSubscriptionRequest(subscription, pauseSubscriptionCommand);

        log.info("Accepted subscription pause request {}", pauseSubscriptionCommand);

        Optional<Subscription> pausedSubscription = subscriptionService.pauseSubscription(subscription, pauseSubscriptionCommand, subscriptionConfig);

        if (pausedSubscription.isEmpty())
            throw new IllegalStateException("Subscription could not be paused");

        // A scheduled pause returns here without touching the contract.
        if (!pauseSubscriptionCommand.getPauseMode().equals(SubscriptionPauseMode.IMMEDIATE)) {
            log.info("Subscription with id : {} pause scheduled successfully", pausedSubscription.get().getId());
            return pausedSubscription.get();
        }
        // Only the status slot of UpdateContractCommand is filled. A command without a status
        // falls back to SUSPENDED_REASON_UNKNOWN.
        contractService.updateContract(contract, new ContractController.UpdateContractCommand(null, null, null,
                pauseSubscriptionCommand.getStatus() != null ?
                        pauseSubscriptionCommand.getStatus() : Status.SUSPENDED_REASON_UNKNOWN));
        log.info("Subscription with id : {} paused successfully", pausedSubscription.get().getId());

        return pausedSubscription.get();
    }

    protected Subscription resumeSubscription(Contract contract, SubscriptionConfig subscriptionConfig, Subscription subscription,
                                              ResumeSubscription resumeSubscriptionCommand) {

        validateResumeSubscriptionRequest(subscription, resumeSubscriptionCommand);

        log.info("Accepted subscription resume request {}", resumeSubscriptionCommand);

        Optional<Subscription> updatedSubscription = subscriptionService.resumeSubscription(subscription,
                resumeSubscriptionCommand, subscriptionConfig);

        if (updatedSubscription.isEmpty())
            throw new IllegalStateException("Subscription could not be resumed");

        // A scheduled resume returns here without touching the contract.
        if (!resumeSubscriptionCommand.getResumeMode().equals(SubscriptionResumeMode.IMMEDIATE)) {
            log.info("Subscription with id : {} resume scheduled successfully", updatedSubscription.get().getId());
            return updatedSubscription.get();
        }
        // The contract is set to the command's status, or to ACTIVE_SUBSCRIPTION when none is
        // given.
        contractService.updateContract(contract, new ContractController.UpdateContractCommand(null, null, null,
                resumeSubscriptionCommand.getStatus() != null ?
                        resumeSubscriptionCommand.getStatus() : Status.ACTIVE_SUBSCRIPTION));
        log.info("Subscription with id : {} resumed successfully", updatedSubscription.get().getId());

        return updatedSubscription.get();
    }

    /**
     * The checks run in a fixed order and the first one that fails throws. So a subscription in
     * the wrong state is reported before any problem in the request fields.
     */
    private void validateCancelSubscriptionRequest(Subscription subscription, CancelSubscription cancelSubscriptionCommand) {
        // NON_RENEWING and CANCELLED both reject the request before the mode is looked at.
        if (com.chargebee.models.Subscription.Status.NON_RENEWING.name().equals(subscription.getStatus())
                || com.chargebee.models.Subscription.Status.CANCELLED.name().equals(subscription.getStatus()))
            throw new IllegalArgumentException(format("Subscription with id: %s cannot be cancelled; current status : %s, scheduled to cancel on %s",
                    subscription.getId(), subscription.getStatus(), subscription.getCancelled_at()));

        // Must come before the FUTURE check below, which calls equals on the mode and would throw
        // NullPointerException for null.
        if (cancelSubscriptionCommand.getCancelMode() == null) {
            throw new IllegalArgumentException(format("cancelMode: must not be null ; Subscription id: %s",
                    subscription.getId()));
        }
        // A subscription whose status is FUTURE may only be cancelled with IMMEDIATE.
        if (com.chargebee.models.Subscription.Status.FUTURE.name().equals(subscription.getStatus())
                && !cancelSubscriptionCommand.getCancelMode().equals(SubscriptionCancelMode.IMMEDIATE)) {
            throw new IllegalArgumentException(format(
                    "Subscription with id: %s cannot be cancelled; current status : %s, Only 'IMMEDIATE' cancelMode allowed for future dated subscriptions.",
                    subscription.getId(), subscription.getStatus()));
        }
        // A cancelOnDate sent with any mode other than SCHEDULED_DATE is rejected rather than
        // ignored.
        if (!SubscriptionCancelMode.SCHEDULED_DATE.equals(cancelSubscriptionCommand.getCancelMode()) &&
                cancelSubscriptionCommand.getCancelOnDate() != null)
            throw new IllegalArgumentException(format("Cancel on date field applicable only for scheduled cancellation; Subscription id: %s",
                    subscription.getId()));
        // Both instants are cut to whole UTC days and the date must be strictly later. At 10:00
        // UTC on day D, a date of 23:59 on day D truncates to D, which is not after D, and is
        // rejected. A date of 00:00 on D+1 passes.
        if (SubscriptionCancelMode.SCHEDULED_DATE.equals(cancelSubscriptionCommand.getCancelMode()) &&
                (cancelSubscriptionCommand.getCancelOnDate() == null ||
                        !Instant.ofEpochMilli(cancelSubscriptionCommand.getCancelOnDate()).truncatedTo(DAYS).isAfter(Instant.now().truncatedTo(DAYS))))
            throw new IllegalArgumentException(format("For scheduled cancellation, cancellation day is mandatory and should be greater than today;" +
                    " Subscription id: %s", subscription.getId()));

        // initiateRefund must be present for every mode, even when its value is false.
        if (cancelSubscriptionCommand.getInitiateRefund() == null) {
            throw new IllegalArgumentException(format("initiateRefund: must not be null ; Subscription id: %s",
                    subscription.getId()));
        }
        // TRUE is refused only with END_OF_TERM. FALSE always passes, and IMMEDIATE or
        // SCHEDULED_DATE may carry either value.
        if (SubscriptionCancelMode.END_OF_TERM.equals(cancelSubscriptionCommand.getCancelMode()) &&
                TRUE.equals(cancelSubscriptionCommand.getInitiateRefund()))
            throw new IllegalArgumentException(format("Cannot initiate refund for end of term subscription cancel mode; Subscription id: %s",
                    subscription.getId()));

    }

    private void validatePauseSubscriptionRequest(Subscription subscription, PauseSubscription pauseSubscription) {
        // PAUSED joins NON_RENEWING and CANCELLED as states that cannot take a new pause.
        if (com.chargebee.models.Subscription.Status.NON_RENEWING.name().equals(subscription.getStatus())
                || com.chargebee.models.Subscription.Status.CANCELLED.name().equals(subscription.getStatus())
                || com.chargebee.models.Subscription.Status.PAUSED.name().equals(subscription.getStatus()))
            throw new IllegalArgumentException(format("Subscription with id: %s cannot be paused; current status : %s, scheduled to pause on %s",
                    subscription.getId(), subscription.getStatus(), subscription.getCancelled_at()));

        // A set pause date means a pause is already pending, so a second one is refused even when
        // the status passed the check above.
        if (subscription.getPause_date() != null) {
            throw new IllegalArgumentException(format("Subscription with id: %s cannot be paused; current status : %s, scheduled to pause on %s",
                    subscription.getId(), subscription.getStatus(), subscription.getPause_date()));
        }
        if (pauseSubscription.getPauseMode() == null) {
            throw new IllegalArgumentException(format("pauseMode: must not be null ; Subscription id: %s",
                    subscription.getId()));
        }
        if (!SubscriptionPauseMode.SCHEDULED_DATE.equals(pauseSubscription.getPauseMode()) &&
                pauseSubscription.getPauseOnDate() != null)
            throw new IllegalArgumentException(format("Pause on date field applicable only for scheduled pause; Subscription id: %s",
                    subscription.getId()));
        // Same whole-day rule as for cancellation: the pause day must be strictly after today in
        // UTC.
        if (SubscriptionPauseMode.SCHEDULED_DATE.equals(pauseSubscription.getPauseMode()) &&
                (pauseSubscription.getPauseOnDate() == null ||
                        !Instant.ofEpochMilli(pauseSubscription.getPauseOnDate()).truncatedTo(DAYS).isAfter(Instant.now().truncatedTo(DAYS))))
            throw new IllegalArgumentException(format("For scheduled pause, pause on day is mandatory and should be greater than today;" +
                    " Subscription id: %s", subscription.getId()));

    }

    private void validateResumeSubscriptionRequest(Subscription subscription, ResumeSubscription resumeSubscription) {
        // Only a subscription whose status is exactly PAUSED can be resumed. One that is ACTIVE
        // with a pending pause date fails here.
        if (!com.chargebee.models.Subscription.Status.PAUSED.name().equals(subscription.getStatus()))
            throw new IllegalArgumentException(format("Subscription with id: %s cannot be resumed; current status : %s",
                    subscription.getId(), subscription.getStatus()));

        if (resumeSubscription.getResumeMode() == null) {
            throw new IllegalArgumentException(format("resumeMode: must not be null ; Subscription id: %s",
                    subscription.getId()));
        }
        if (!SubscriptionResumeMode.SCHEDULED_DATE.equals(resumeSubscription.getResumeMode()) &&
                resumeSubscription.getResumeOnDate() != null)
            throw new IllegalArgumentException(format("Resume on date field applicable only for scheduled resumption; Subscription id: %s",
                    subscription.getId()));
        // Same whole-day rule: the resume day must be strictly after today in UTC.
        if (SubscriptionResumeMode.SCHEDULED_DATE.equals(resumeSubscription.getResumeMode()) &&
                (resumeSubscription.getResumeOnDate() == null ||
                        !Instant.ofEpochMilli(resumeSubscription.getResumeOnDate()).truncatedTo(DAYS).isAfter(Instant.now().truncatedTo(DAYS))))
            throw new IllegalArgumentException(format("For scheduled resume, resume on day is mandatory and should be greater than today;" +
                    " Subscription id: %s", subscription.getId()));

    }

    /**
     * Requires a set cancelled_at and a status of NON_RENEWING or ACTIVE. targetState only appears
     * in the error text.
     */
    private void validateRevokeSubscriptionCancelRequest(Subscription subscription, SubscriptionState targetState) {
        if (subscription.getCancelled_at() == null)
            throw new IllegalArgumentException(format("Subscription %s should be due for cancellation in order to process this request, current state :%s",
                    subscription.getId(), subscription.getStatus()));

        if (!com.chargebee.models.Subscription.Status.NON_RENEWING.name().equals(subscription.getStatus())
                && !com.chargebee.models.Subscription.Status.ACTIVE.name().equals(subscription.getStatus()))
            throw new IllegalArgumentException(format("Subscription with id: %s cannot be moved to %s state ; set target state to : %s",
                    subscription.getId(), targetState, subscription.getStatus()));
    }

    /**
     * Requires a set pause_date and a status of NON_RENEWING or ACTIVE. targetState only appears
     * in the error text.
     */
    private void validateRevokeSubscriptionPauseRequest(Subscription subscription, SubscriptionState targetState) {
        if (subscription.getPause_date() == null)
            throw new IllegalArgumentException(format("Subscription %s should be due for pause in order to process this request, current state :%s",
                    subscription.getId(), subscription.getStatus()));

        if (!com.chargebee.models.Subscription.Status.NON_RENEWING.name().equals(subscription.getStatus())
                && !com.chargebee.models.Subscription.Status.ACTIVE.name().equals(subscription.getStatus()))
            throw new IllegalArgumentException(format("Subscription with id: %s cannot be moved to %s state ; set target state to : %s",
                    subscription.getId(), targetState, subscription.getStatus()));
    }
}
