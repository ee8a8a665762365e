/*
 * Wraps the Chargebee Java client to create, look up, change, cancel, pause, resume and delete
 * subscriptions, and to record usage and unbilled charges against them. Spring injects the API key
 * and site name, and init then configures the client once, which must happen before any request
 * method runs. The create and update methods turn a plan config and a controller command into an
 * indexed item-price request. The base plan price goes at index 0, add-on items follow at 1, 2 and
 * so on, and all prices are looked up by a currency-and-frequency key. Most methods log a failed
 * call and return an empty Optional, null, false or an empty list instead of throwing.
 */
package io.taltenor.billing.chargebee;

import com.chargebee.Environment;
import com.chargebee.ListResult;
import com.chargebee.Result;
import com.chargebee.exceptions.PaymentException;
import com.chargebee.models.Subscription;
import com.chargebee.models.UnbilledCharge;
import com.chargebee.models.Usage;
import com.chargebee.models.enums.AutoCollection;
import com.chargebee.models.enums.CreditOptionForCurrentTermCharges;
import com.chargebee.models.enums.PauseOption;
import com.chargebee.models.enums.ResumeOption;

import io.taltenor.billing.controller.EnterpriseSubscriptionController;
import io.taltenor.billing.controller.SelfServiceSubscriptionController;
import io.taltenor.billing.domain.overage.SubmitMeteredOverage;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;
import io.taltenor.billing.domain.subscription.BillingCycle;
import io.taltenor.billing.domain.subscription.CancelSubscription;
import io.taltenor.billing.domain.subscription.PauseSubscription;
import io.taltenor.billing.domain.subscription.ResumeSubscription;
import io.taltenor.billing.domain.subscription.SubscriptionCancelMode;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionItems;
import io.taltenor.billing.domain.subscription.SubscriptionPauseMode;
import io.taltenor.billing.domain.subscription.SubscriptionResumeMode;

import jakarta.annotation.PostConstruct;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ChargebeeSubscriptionService {

    /**
     * Custom field name under which the SAP account id is stored on a subscription. Monthly
     * self-service subscriptions get the literal "Not Applicable" here.
     */
    public static final String CF_SAP_ACCOUNT_ID = "cf_sap_account_id";
    /**
     * Custom field name for the billing account id. Create requests set it; updateSubscription
     * does not send it.
     */
    public static final String CF_MOP_BILLING_ACCOUNT_ID = "cf_mop_billing_account_id";
    /**
     * Both values come from Spring properties. The defaults are placeholders, so a real key and
     * site must be configured for any request to succeed.
     */
    private final String apiKey;
    private final String environment;


    /**
     * Only stores the credentials. The client is not configured until init runs after injection.
     */
    @Autowired
    public ChargebeeSubscriptionService(@Value("${io.taltenor.billing.chargebee.apikey:YOUR_CHARGEBEE_API_KEY}") String apiKey,
                                        @Value("${io.taltenor.billing.chargebee.environment:YOUR_CHARGEBEE_SITE}") String environment) {
        this.apiKey = apiKey;
        this.environment = environment;
    }

    /**
     * Adapts a two-argument consumer for forEach by passing counter.getAndIncrement() as the first
     * argument. The counter advances once per element, and callers may read it again inside the
     * lambda.
     */
    private static <T> Consumer<T> withCounter(AtomicInteger counter, BiConsumer<Integer, T> consumer) {
        return item -> consumer.accept(counter.getAndIncrement(), item);
    }

    /**
     * Configures the Chargebee client's static default environment. Every later request in this
     * class relies on it, so it must run before any of them.
     */
    @PostConstruct
    public void init() {
        Environment.configure(environment, apiKey);
    }

    /**
     * Builds a self-service subscription for the payment profile's customer at the USD monthly
     * base price, tagged with the billing account id. On success it returns the created
     * subscription; any failure gives an empty result.
     */
    public Optional<Subscription> createMonthlySubscriptionUSD(PaymentProfile paymentProfile, SelfServiceSubscriptionController.CreateSubscription createSubscription, SubscriptionConfig subscriptionConfig) {
        Subscription.CreateWithItemsRequest createSubscriptionRequest;
        final Result subscriptionResult;
        final String priceKey = "USD_MONTHLY";
        try {
            // This check sits inside the try block, so a plan without a USD_MONTHLY price is
            // logged and returns empty rather than propagating the IllegalStateException.
            if (subscriptionConfig.getBasePrice().get(priceKey) == null)
                throw new IllegalStateException(String.format("Unable to create subscription; price not defined for plan : %s", priceKey));

            // Subscription with items based on the paid plan for which the subscription has to be created.
            createSubscriptionRequest = Subscription.createWithItems(paymentProfile.getId())
                    .subscriptionItemItemPriceId(0, subscriptionConfig.getBasePrice().get(priceKey).getId())
                    .param(CF_MOP_BILLING_ACCOUNT_ID, createSubscription.getBillingAccountId())
                    .param(CF_SAP_ACCOUNT_ID, "Not Applicable");

            // Payment collection mode : charge automatically if the payment profile has a valid card, otherwise collect manually
            createSubscriptionRequest = paymentProfile.getCard() != null && "VALID".equals(paymentProfile.getCard().getStatus()) ? createSubscriptionRequest.autoCollection(AutoCollection.ON) : createSubscriptionRequest.autoCollection(AutoCollection.OFF);
            // Whether collection is ON or OFF depends on the payment profile's card: it is ON only
            // when a card is present and its status is exactly "VALID". A missing card or any
            // other status turns it OFF.
            subscriptionResult = createSubscriptionRequest.request();
        } catch (Exception e) {
            log.error("Could not create subscription : {}", "", e);
            return Optional.empty();
        }

        // A null result maps to empty; otherwise the subscription Chargebee returned is passed
        // back.
        return subscriptionResult != null ? Optional.of(subscriptionResult.subscription()) : Optional.empty();
    }

    /**
     * Builds an enterprise subscription request step by step and sends it once. The request
     * carries optional fixed cycles, a start date, an optional PO number and notes, the base plan
     * with a custom unit price at index 0, add-on items from index 1, and both account custom
     * fields.
     */
    public Optional<Subscription> createSubscription(String paymentProfileId, EnterpriseSubscriptionController.CreateSubscription createSubscription, SubscriptionConfig subscriptionConfig) {

        final Subscription.CreateWithItemsRequest subscriptionForCustomer = Subscription.createWithItems(paymentProfileId);

        // Cycle limits apply only to FIXED billing. Any other cycle value leaves the count unset,
        // and both this top-level setting and the base item's own cycle count are skipped.
        if (BillingCycle.FIXED.equals(createSubscription.getBillingCycle())) {
            subscriptionForCustomer.billingCycles(createSubscription.getNoOfCycles());
        }

        // The command's start date is epoch milliseconds; for example, 0 becomes
        // 1970-01-01T00:00:00Z.
        subscriptionForCustomer.startDate(Timestamp.from(Instant.ofEpochMilli(createSubscription.getStartDate())));
        // Empty or null PO numbers and notes are left off the request entirely rather than sent
        // blank.
        if (StringUtils.isNotEmpty(createSubscription.getPurchaseOrderNumber())) {
            subscriptionForCustomer.poNumber(createSubscription.getPurchaseOrderNumber());
        }

        if (StringUtils.isNotEmpty(createSubscription.getInvoiceNotes())) {
            subscriptionForCustomer.invoiceNotes(createSubscription.getInvoiceNotes());
        }

        Result subcriptionCreateResult;

        // Subscription with items based on the paid plan for which the subscription has to be created.
        final String priceKey = createSubscription.getCurrencyCode().toUpperCase(Locale.ROOT) + "_" + createSubscription.getBillingFrequency().toUpperCase(Locale.ROOT);
        // This lookup is outside the try block. If the base price map has no entry for the key,
        // the method throws instead of returning empty.
        subscriptionForCustomer.subscriptionItemItemPriceId(0, subscriptionConfig.getBasePrice().get(priceKey).getId());
        if (BillingCycle.FIXED.equals(createSubscription.getBillingCycle())) {
            subscriptionForCustomer.subscriptionItemBillingCycles(0, createSubscription.getNoOfCycles());
        }
        // The base plan is always quantity 1 at index 0; its price comes from the package cost set
        // below.
        subscriptionForCustomer.subscriptionItemQuantity(0, 1);

        // Custom package cost overrides the unit price of the base plan item.
        subscriptionForCustomer.subscriptionItemUnitPrice(0, createSubscription.getPackageCost());

        // Add Applicable subscription items :

        final AtomicInteger counter = new AtomicInteger(0);

        // Add-ons are included only when the config has a price for the item and the command gives
        // a quantity for it. They are visited in enum order. Because withCounter increments before
        // the lambda reads counter.get(), the first add-on is written at index 1, the second at 2,
        // and so on. For example, with two qualifying items the request holds the base at 0 and
        // the add-ons at 1 and 2.
        Arrays.stream(SubscriptionItems.values())
                .filter(subscriptionItem -> subscriptionConfig.getItemPrice().get(subscriptionItem.getId()) != null
                        && createSubscription.getSubscriptionItems().get(subscriptionItem) != null)
                .forEach(withCounter(counter, (i, subscriptionItem) -> {
                    // Each add-on's price id comes from the same currency-and-frequency key as the
                    // base plan, so an add-on that has no price under that key throws here.
                    final SubscriptionConfig.ItemConfig itemPrice = subscriptionConfig.getItemPrice().get(subscriptionItem.getId());
                    final Integer itemQuantity = createSubscription.getSubscriptionItems().get(subscriptionItem);
                    log.info("Counter : {} Subscription item price  : {}, item quantity : {}", counter.get(), itemPrice.getItemPrice().get(priceKey).getId(), itemQuantity);
                    subscriptionForCustomer.subscriptionItemItemPriceId(counter.get(), itemPrice.getItemPrice().get(priceKey).getId());
                    subscriptionForCustomer.subscriptionItemQuantity(counter.get(), itemQuantity);
                }));

        // Both account custom fields come from the command, and the billing account written is the
        // paid-for account id.
        subscriptionForCustomer.param(CF_SAP_ACCOUNT_ID, createSubscription.getSapAccountId())
                .param(CF_MOP_BILLING_ACCOUNT_ID, createSubscription.getPaidForBillingAccountId());

        try {
            // Only sending the request is guarded. Errors raised while building the request above
            // propagate to the caller.
            subcriptionCreateResult = subscriptionForCustomer.request();
        } catch (Exception e) {
            log.error("Could not create subscription : ", e);
            // A payment failure is rethrown as IllegalArgumentException so the caller sees it. Any
            // other error is logged and yields an empty result.
            if (e instanceof PaymentException) {
                throw new IllegalArgumentException(e);
            }
            return Optional.empty();
        }

        return subcriptionCreateResult != null ? Optional.of(subcriptionCreateResult.subscription()) : Optional.empty();
    }

    /**
     * Returns true only when a listing by customer id succeeds and holds at least one
     * subscription. A failed call leaves result null and yields false.
     */
    public boolean hasSubscriptions(String customerId) {

        ListResult result = null;
        try {
            result = Subscription.list().customerId()
                    .is(customerId).request();
        } catch (Exception e) {
            log.error("Could not find subscriptions for customer id : {}", customerId, e);
        }

        // The ListResult is used as a collection here, so null and empty both count as having no
        // subscriptions.
        return !CollectionUtils.isEmpty(result);
    }

    /**
     * Fetches one subscription by id. It returns empty when the call fails, when the response has
     * no subscription, or when Chargebee marks it deleted.
     */
    public Optional<Subscription> getSubscription(String subscriptionId) {

        Result subscriptionResult;
        try {
            subscriptionResult = Subscription.retrieve(subscriptionId).request();
        } catch (Exception e) {
            log.error("Could not find subscriptions for id : {}", subscriptionId, e);
            return Optional.empty();
        }

        // deleted() is compared with Boolean.TRUE, so only an explicit true filters the
        // subscription out.
        return subscriptionResult != null && subscriptionResult.subscription() != null && !subscriptionResult.subscription().deleted().equals(Boolean.TRUE)
                ? Optional.of(subscriptionResult.subscription()) : Optional.empty();

    }

    /**
     * Lists a customer's subscriptions from the single page the request returns. It returns null,
     * not an empty list, when the call fails or finds nothing.
     */
    public List<Subscription> findSubscription(String customerId) {

        ListResult subscriptionResultList = null;
        try {
            subscriptionResultList = Subscription.list().customerId()
                    .is(customerId).request();
        } catch (Exception e) {
            log.error("Could not find subscriptions for customer id : {}", customerId, e);
        }

        if (CollectionUtils.isEmpty(subscriptionResultList)) return null;

        return subscriptionResultList.stream()
                .map(ListResult.Entry::subscription)
                .collect(Collectors.toList());
    }

    /**
     * Collects every page of subscriptions for one item id and status, optionally within a date
     * window, and flattens the entries into subscriptions. status must be non-null because both
     * the filter switch and the log line use it.
     */
    public List<Subscription> findSubscription(String planId, Subscription.Status status, Timestamp after, Timestamp before) {

        ListResult subscriptionResultList = null;
        boolean hasMoreSubscriptions = true;
        Subscription.SubscriptionListRequest subscriptionListRequest = buildSubscriptionListRequest(planId, status, after, before);

        try {
            // Loops until Chargebee returns no next offset or a null page, feeding each page's
            // next offset back into the same request object.
            do {
                final ListResult listResult = subscriptionListRequest.request();
                if (listResult == null) {
                    hasMoreSubscriptions = false;
                } else {
                    log.info("{} subscription fetch : result size :{}, next offset : {}", status.name(), listResult.size(), listResult.nextOffset());
                    // The first non-empty page becomes the accumulator and later pages are
                    // appended to it. An empty first page is replaced by the next one.
                    if (CollectionUtils.isEmpty(subscriptionResultList)) {
                        subscriptionResultList = listResult;
                    } else {
                        subscriptionResultList.addAll(listResult);
                    }
                    if (listResult.nextOffset() != null) {
                        subscriptionListRequest.offset(listResult.nextOffset());
                    } else {
                        hasMoreSubscriptions = false;
                    }
                }
            } while (hasMoreSubscriptions);

        } catch (Exception e) {
            // The catch only logs, so if a later page fails, the pages already gathered are still
            // returned.
            log.error("Could not find subscriptions for plan id : {}", planId, e);
        }

        // No matches, or a failure before the first page, gives null rather than an empty list.
        if (CollectionUtils.isEmpty(subscriptionResultList)) return null;

        return subscriptionResultList.stream()
                .map(ListResult.Entry::subscription)
                .collect(Collectors.toList());

    }

    /**
     * Filters by item id and status. A date window is added only when both bounds are given, and
     * it applies to the creation time for ACTIVE and the cancellation time for CANCELLED. Any
     * other status gets no date filter.
     */
    private Subscription.SubscriptionListRequest buildSubscriptionListRequest(String planId, Subscription.Status status, Timestamp after, Timestamp before) {
        final Subscription.SubscriptionListRequest subscriptionListRequest = Subscription.list().itemId()
                .is(planId)
                .status()
                .is(status);
        switch (status) {
            case ACTIVE -> {
                if (after != null && before != null) subscriptionListRequest.createdAt()
                        .after(after)
                        .createdAt()
                        .before(before);
            }
            case CANCELLED -> {
                if (after != null && before != null) subscriptionListRequest.cancelledAt()
                        .after(after)
                        .cancelledAt()
                        .before(before);
            }

            default -> {

            }
        }


        return subscriptionListRequest;
    }

    /**
     * Replaces the subscription's items with the base plan and the add-ons from the update
     * command. The price key is taken from the stored subscription's currency and billing
     * frequency, not from the command.
     */
    public Optional<Subscription> updateSubscription(io.taltenor.billing.domain.subscription.Subscription subscription,
                                  EnterpriseSubscriptionController.UpdateSubscription updateSubscription,
                                  SubscriptionConfig subscriptionConfig) {

        final String priceKey = subscription.getCurrency_code().toUpperCase(Locale.ROOT) + "_" + subscription.getBilling_frequency().toUpperCase(Locale.ROOT);
        Subscription.UpdateForItemsRequest updateSubscriptionRequest = Subscription.updateForItems(subscription.getId());
        // Asking Chargebee to replace the item list means the items sent here become the full set.
        // The base plan at index 0 and every add-on to keep must therefore be present.
        updateSubscriptionRequest.replaceItemsList(true);

        if (StringUtils.isNotEmpty(updateSubscription.getPurchaseOrderNumber())) {
            updateSubscriptionRequest.poNumber(updateSubscription.getPurchaseOrderNumber());
        }

        // A null note leaves existing notes unchanged, while a blank one is sent as an empty
        // string so it is cleared.
        if (updateSubscription.getInvoiceNotes() != null) {
            if (StringUtils.isBlank(updateSubscription.getInvoiceNotes())) {
                updateSubscriptionRequest.invoiceNotes("");
            } else {
                updateSubscriptionRequest.invoiceNotes(updateSubscription.getInvoiceNotes());
            }
        }
        // The top-level cycle count is sent only for FIXED billing with a positive count. The base
        // item's cycle count below is sent for FIXED whatever the count is.
        if (BillingCycle.FIXED.equals(updateSubscription.getBillingCycle()) && updateSubscription.getNoOfCycles() > 0) {
            updateSubscriptionRequest.billingCycles(updateSubscription.getNoOfCycles());
        }

        // A start date of -1 means the start date is left unchanged; any other value is epoch
        // milliseconds.
        if (updateSubscription.getStartDate() != -1) {
            updateSubscriptionRequest.startDate(Timestamp.from(Instant.ofEpochMilli(updateSubscription.getStartDate())));
        }

        // As in createSubscription, a missing base price for the key throws here, outside the try
        // block.
        updateSubscriptionRequest.subscriptionItemItemPriceId(0, subscriptionConfig.getBasePrice().get(priceKey).getId());
        if (BillingCycle.FIXED.equals(updateSubscription.getBillingCycle())) {
            updateSubscriptionRequest.subscriptionItemBillingCycles(0, updateSubscription.getNoOfCycles());
        }
        updateSubscriptionRequest.subscriptionItemQuantity(0, 1);

        // Custom package cost overrides the unit price of the base plan item.
        updateSubscriptionRequest.subscriptionItemUnitPrice(0, updateSubscription.getPackageCost());

        // Add Applicable subscription items :

        final AtomicInteger counter = new AtomicInteger(0);

        // Add-on indexing works as in createSubscription: base at 0, qualifying items from 1 in
        // enum order.
        Arrays.stream(SubscriptionItems.values())
                .filter(subscriptionItem -> subscriptionConfig.getItemPrice().get(subscriptionItem.getId()) != null
                        && updateSubscription.getSubscriptionItems().get(subscriptionItem) != null)
                .forEach(withCounter(counter, (i, subscriptionItem) -> {
                    final SubscriptionConfig.ItemConfig itemPrice = subscriptionConfig.getItemPrice().get(subscriptionItem.getId());
                    final Integer itemQuantity = updateSubscription.getSubscriptionItems().get(subscriptionItem);
                    log.info("Counter : {} Subscription item price  : {}, item quantity : {}", counter.get(), itemPrice.getItemPrice().get(priceKey).getId(), itemQuantity);
                    updateSubscriptionRequest.subscriptionItemItemPriceId(counter.get(), itemPrice.getItemPrice().get(priceKey).getId());
                    updateSubscriptionRequest.subscriptionItemQuantity(counter.get(), itemQuantity);
                }));
        // Only the SAP account id custom field is updated; the billing account field is not sent.
        updateSubscriptionRequest.param(CF_SAP_ACCOUNT_ID, updateSubscription.getSapAccountId());

        Result subscriptionUpdateResult;
        try {
            subscriptionUpdateResult = updateSubscriptionRequest.request();
        } catch (Exception e) {
            log.error("Could not update subscription : {}", "", e);
            return Optional.empty();
        }

        return subscriptionUpdateResult != null ? Optional.of(subscriptionUpdateResult.subscription()) : Optional.empty();
    }

    /**
     * Cancels using the command's mode; if the refund flag is set, current-term charges are also
     * credited back on a prorated basis.
     */
    public Optional<Subscription> cancelSubscription(io.taltenor.billing.domain.subscription.Subscription subscription, CancelSubscription cancelSubscriptionCommand) {
        Result subscriptionCancelResult;
        Subscription.CancelForItemsRequest cancelSubscriptionRequest = Subscription.cancelForItems(subscription.getId());

        // Boolean.TRUE.equals treats a null refund flag as false.
        if (Boolean.TRUE.equals(cancelSubscriptionCommand.getInitiateRefund())) {
            cancelSubscriptionRequest.creditOptionForCurrentTermCharges(CreditOptionForCurrentTermCharges.PRORATE);
        }

        // Each mode sets only its own option. A null or unlisted mode sends none of them and
        // leaves the choice to Chargebee's defaults.
        if (SubscriptionCancelMode.END_OF_TERM.equals(cancelSubscriptionCommand.getCancelMode())) {
            cancelSubscriptionRequest.endOfTerm(true);
        }

        if (SubscriptionCancelMode.SCHEDULED_DATE.equals(cancelSubscriptionCommand.getCancelMode())) {
            // The scheduled cancel date is epoch milliseconds converted to a timestamp.
            cancelSubscriptionRequest.cancelAt(Timestamp.from(Instant.ofEpochMilli(cancelSubscriptionCommand.getCancelOnDate())));
        }

        if (SubscriptionCancelMode.IMMEDIATE.equals(cancelSubscriptionCommand.getCancelMode())) {
            cancelSubscriptionRequest.endOfTerm(false);
        }

        try {
            subscriptionCancelResult = cancelSubscriptionRequest.request();
        } catch (Exception e) {
            log.error("Could not cancel subscription : {}", "", e);
            return Optional.empty();
        }

        return subscriptionCancelResult != null ? Optional.of(subscriptionCancelResult.subscription()) : Optional.empty();
    }

    /**
     * Maps each pause mode to the matching Chargebee pause option. A scheduled pause also sends
     * its date, taken from epoch milliseconds.
     */
    public Optional<Subscription> pauseSubscription(io.taltenor.billing.domain.subscription.Subscription subscription, PauseSubscription pauseSubscriptionCommand) {
        Result subscriptionPauseResult;
        Subscription.PauseRequest pauseSubscriptionRequest = Subscription.pause(subscription.getId());

        if (SubscriptionPauseMode.END_OF_TERM.equals(pauseSubscriptionCommand.getPauseMode())) {
            pauseSubscriptionRequest.pauseOption(PauseOption.END_OF_TERM);
        }

        if (SubscriptionPauseMode.SCHEDULED_DATE.equals(pauseSubscriptionCommand.getPauseMode())) {
            pauseSubscriptionRequest.pauseOption(PauseOption.SPECIFIC_DATE);
            pauseSubscriptionRequest.pauseDate(Timestamp.from(Instant.ofEpochMilli(pauseSubscriptionCommand.getPauseOnDate())));
        }

        // If none of the three modes matches, no pause option is set on the request.
        if (SubscriptionPauseMode.IMMEDIATE.equals(pauseSubscriptionCommand.getPauseMode())) {
            pauseSubscriptionRequest.pauseOption(PauseOption.IMMEDIATELY);
        }

        try {
            subscriptionPauseResult = pauseSubscriptionRequest.request();
        } catch (Exception e) {
            log.error("Could not pause subscription : {}", "", e);
            return Optional.empty();
        }

        return subscriptionPauseResult != null ? Optional.of(subscriptionPauseResult.subscription()) : Optional.empty();
    }

    /**
     * Handles only scheduled and immediate resumes. A scheduled resume sends its epoch-millisecond
     * date; any other mode sends no resume option.
     */
    public Optional<Subscription> resumeSubscription(io.taltenor.billing.domain.subscription.Subscription subscription, ResumeSubscription resumeSubscriptionCommand) {
        Result subscriptionResumeResult;
        Subscription.ResumeRequest resumeSubscriptionRequest = Subscription.resume(subscription.getId());

        if (SubscriptionResumeMode.SCHEDULED_DATE.equals(resumeSubscriptionCommand.getResumeMode())) {
            resumeSubscriptionRequest.resumeOption(ResumeOption.SPECIFIC_DATE);
            resumeSubscriptionRequest.resumeDate(Timestamp.from(Instant.ofEpochMilli(resumeSubscriptionCommand.getResumeOnDate())));
        }

        if (SubscriptionResumeMode.IMMEDIATE.equals(resumeSubscriptionCommand.getResumeMode())) {
            resumeSubscriptionRequest.resumeOption(ResumeOption.IMMEDIATELY);
        }

        try {
            subscriptionResumeResult = resumeSubscriptionRequest.request();
        } catch (Exception e) {
            log.error("Could not resume subscription : {}", "", e);
            return Optional.empty();
        }

        return subscriptionResumeResult != null ? Optional.of(subscriptionResumeResult.subscription()) : Optional.empty();
    }

    /**
     * Returns the subscription as Chargebee reports it in the delete response, or empty if the
     * call fails.
     */
    public Optional<Subscription> deleteSubscription(String subscriptionId) {
        Result subscriptionDeleteResult;

        try {
            subscriptionDeleteResult = Subscription.delete(subscriptionId).request();
        } catch (Exception e) {
            log.error("Could not delete subscription : {}", "", e);
            return Optional.empty();
        }

        return subscriptionDeleteResult != null ? Optional.of(subscriptionDeleteResult.subscription()) : Optional.empty();
    }

    /**
     * Clears a pending scheduled cancellation and returns the updated subscription.
     */
    public Optional<Subscription> removeScheduledCancellation(String subscriptionId) {
        Result subscriptionReactivateResult;

        try {
            subscriptionReactivateResult = Subscription.removeScheduledCancellation(subscriptionId).request();
        } catch (Exception e) {
            log.error("Could not remove subscription cancellation schedule : {}", "", e);
            return Optional.empty();
        }

        return subscriptionReactivateResult != null ? Optional.of(subscriptionReactivateResult.subscription()) : Optional.empty();
    }

    /**
     * Clears a pending scheduled pause and returns the updated subscription.
     */
    public Optional<Subscription> removeScheduledPause(String subscriptionId) {
        Result subscriptionReactivateResult;

        try {
            subscriptionReactivateResult = Subscription.removeScheduledPause(subscriptionId).request();
        } catch (Exception e) {
            log.error("Could not remove subscription pause schedule : {}", "", e);
            return Optional.empty();
        }

        return subscriptionReactivateResult != null ? Optional.of(subscriptionReactivateResult.subscription()) : Optional.empty();
    }

    /**
     * Records one usage entry against a subscription's item price. The usage date is epoch
     * milliseconds, and the quantity is sent as its decimal string, so 42 becomes "42".
     */
    public Optional<Usage> createUsageForSubscription(String subscriptionId, String itemPriceId, Long usageDate, Long quantity, String usageNotes) {
        Result result;
        try {
            result = Usage.create(subscriptionId)
                    .itemPriceId(itemPriceId)
                    .usageDate(Timestamp.from(Instant.ofEpochMilli(usageDate)))
                    .note(usageNotes)
                    .quantity(String.valueOf(quantity))
                    .request();
        } catch (Exception e) {
            log.error("Could not add usage for the item price id : {} and subscription id : {}", itemPriceId, subscriptionId, e);
            return Optional.empty();
        }
        return result != null ? Optional.of(result.usage()) : Optional.empty();
    }

    /**
     * Sends all metered overages in one request, placing the overage at list position idx into
     * item-price slot idx. For example, two overages fill slots 0 and 1, each with its price id,
     * date range, quantity and unit price.
     */
    public List<UnbilledCharge> createUnbilledChargeForSubscription(String subscriptionId, String currencyCode,
                                                                    List<SubmitMeteredOverage> submitMeteredOverageCommandList) {
        UnbilledCharge.CreateRequest createRequest = UnbilledCharge.create()
                .subscriptionId(subscriptionId)
                .currencyCode(currencyCode);
        // The request is built outside the try block, so an error while reading an overage
        // propagates. Only a failure when sending returns an empty list.
        IntStream.range(0, submitMeteredOverageCommandList.size())
                .forEach(idx ->
                        createRequest.itemPriceItemPriceId(idx, submitMeteredOverageCommandList.get(idx).getMeteredItemPriceId())
                                .itemPriceDateFrom(idx, Timestamp.from(Instant.ofEpochMilli(submitMeteredOverageCommandList.get(idx).getFromTimeEpochMs())))
                                .itemPriceDateTo(idx, Timestamp.from((Instant.ofEpochMilli(submitMeteredOverageCommandList.get(idx).getToTimeEpochMs()))))
                                .itemPriceQuantity(idx, submitMeteredOverageCommandList.get(idx).getMeteredQuantity())
                                .itemPriceUnitPriceInDecimal(idx, "" + submitMeteredOverageCommandList.get(idx).getPricePerUnit())
                );
        try {
            return createRequest.request().unbilledCharges();
        } catch (Exception e) {
            log.error("Error creating unbilled charge : ", e);
            return Collections.emptyList();
        }

    }

    /**
     * Returns the deleted unbilled charge from the response, or null when the call fails.
     */
    public UnbilledCharge deleteUnbilledCharge(String unbilledChargeId) {
        try {
            return UnbilledCharge.delete(unbilledChargeId).request().unbilledCharge();
        } catch (Exception e) {
            log.error("Error deleting unbilled charge : {}", unbilledChargeId, e);
        }
        return null;
    }
}
