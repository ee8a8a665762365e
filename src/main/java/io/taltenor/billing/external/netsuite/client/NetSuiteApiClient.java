/*
 * Gives the billing code typed access to three NetSuite surfaces: REST record reads and writes,
 * the SuiteQL query endpoint, and an invoice-PDF restlet. Each method builds its own header
 * callback that adds a bearer token from NetSuiteAuthService. It then wraps a RestServiceClient
 * get, post or patch in a Function of Capture and runs it through tryWithCapture. SuiteQL queries
 * are text templates whose placeholder tokens are replaced by numeric ids normalised through
 * toIdLiteral, or by date strings passed through toQuotedContent, before being posted under the q
 * field. Five Caffeine caches, each expiring 60 minutes after write, hold customers, billing
 * accounts, price-interval responses, price tiers and date-ranged invoice lists. Only
 * updateCustomerPaymentProfile evicts an entry, and only from the customer cache.
 */
package io.taltenor.billing.external.netsuite.client;

import static io.taltenor.billing.util.ClientUtils.tryWithCapture;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.taltenor.billing.external.netsuite.domain.BillingAccount;
import io.taltenor.billing.external.netsuite.domain.Customer;
import io.taltenor.billing.external.netsuite.domain.NetSuiteInvoicePdfResponse;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscriptionDetails;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscriptionInvoiceResponse;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSusbscriptionUsage;
import io.taltenor.billing.external.netsuite.domain.PricingTier;
import io.taltenor.billing.external.netsuite.domain.SubscriptionPriceIntervalResponse;
import io.taltenor.billing.external.netsuite.domain.UsageRecordResponse;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriTemplate;

/**
 * As a Spring component with the default scope, one instance exists, so its caches are shared by
 * every caller of the bean.
 */
@Component
@Slf4j
public class NetSuiteApiClient {

    /**
     * Used both for the error log and for the IllegalStateException message thrown by each header
     * callback when no token can be obtained.
     */
    private static final String INVALID_TOKEN_ERROR_MSG = "Failed to obtain valid token";

    /**
     * Form field name under which every SuiteQL body carries its query text.
     */
    private static final String SUITE_SQL_PARAM = "q";

    /**
     * Placeholder tokens found by String.replace in the query templates; replace is case-sensitive
     * and hits every occurrence, so INVOICE_ID matches t.id=INVOICE_ID but not the lowercase alias
     * invoiceId.
     */
    private static final String SUB_ID = "SUB_ID";
    private static final String FROM_DATE = "FROMDATE";
    /**
     * The constant holds TODATE without an underscore, so replacing it leaves the SQL function
     * name TO_DATE( in the templates untouched.
     */
    private static final String TO_DATE = "TODATE";
    private static final String INVOICE_ID = "INVOICE_ID";

    /**
     * Added only by the SuiteQL query methods; the record reads, the usage post, the patch and the
     * restlet call do not send it.
     */
    private static final String HEADER_PARAM_PREFER = "Prefer";
    private static final String HEADER_PARAM_VALUE_TRANSIENT = "transient";

    /**
     * Column name that replaces the MOP_BIILING_ACCOUNT_CUSTRECORD token in
     * FIND_INACTIVE_SUBSCRIPTION; it is inserted as-is without quoting, so it must be a valid
     * SuiteQL column reference.
     */
    @Value("${io.taltenor.billing.netsuiteAccountId.custrecord}")
    private String mopBillingAccountCustRecord;

    /**
     * Templates expand positionally: the first argument fills {host} with the configured API base
     * URL and the second fills {id}; reads add expandSubResources=true, the PATCH target below
     * does not.
     */
    protected static final UriTemplate CUSTOMER_PAYMENT_PROFILE_BY_ID_URI =
            new UriTemplate("{host}/record/v1/customer/{id}?expandSubResources=true");
    protected static final UriTemplate UPDATE_CUSTOMER_PAYMENT_PROFILE_BY_ID_URI =
    new UriTemplate("{host}/record/v1/customer/{id}");
    protected static final UriTemplate CUSTOMER_BILLING_PROFILE_BY_ID_URI =
            new UriTemplate("{host}/record/v1/billingAccount/{id}?expandSubResources=true");
    /**
     * Shared by getSubscription and getSubscriptionPriceInterval, which read the same record into
     * different response types.
     */
    protected static final UriTemplate SUBSCRIPTION_BY_ID_URI =
            new UriTemplate("{host}/record/v1/subscription/{id}?expandSubResources=true");
    /**
     * Every SuiteQL method posts here, with the query text in the q field of the body.
     */
    protected static final UriTemplate SUITE_SQL_URI =
            new UriTemplate("{host}/query/v1/suiteql");
    protected static final UriTemplate POST_USAGE_URI =
            new UriTemplate("{host}/record/v1/usage");
    /**
     * Expanded with the restlet base URL instead of the API base; the script and deploy parameters
     * are fixed and only {id} varies per call.
     */
    protected static final UriTemplate DOWNLOAD_INVOICE_URI =
            new UriTemplate("{host}/restlet.nl?script=customscript_rl_invoice_pdf&deploy=customdeploy_deploy_rl_invoice_pdf&id={id}");


    /**
     * Selects subscriptions in status SUSPENDED, TERMINATED or CLOSED whose lastModifiedDate falls
     * within 300 days before SYSDATE. The MOP_BIILING_ACCOUNT_CUSTRECORD token is swapped for the
     * configured column and aliased billingAccountId. Trailing backslashes join the text block
     * into a single line.
     */
    private final static String FIND_INACTIVE_SUBSCRIPTION = """
            SELECT id,MOP_BIILING_ACCOUNT_CUSTRECORD as billingAccountId,billingsubscriptionstatus,startdate,enddate,lastmodifieddate FROM subscription \
            WHERE (billingSubscriptionStatus = 'SUSPENDED' OR billingSubscriptionStatus = 'TERMINATED' OR billingSubscriptionStatus = 'CLOSED') \
            AND lastModifiedDate >= SYSDATE - 300""";


    /**
     * Invoices of one subscription with type 'CustInvc' and status 'A'. The transaction-to-line
     * join yields one row per line, and every selected column is equal across lines of one
     * invoice, so DISTINCT folds them into one row per invoice.
     */
    private final static String FIND_INVOICE_DETAILS = """
            SELECT DISTINCT tl.subscription AS subscriptionId,
                 t.status as invoiceStatus,
                 t.duedate as invoiceDueDate,
                 t.id AS invoiceId,
                 t.tranid as transactionId,
                 t.foreignamountpaid as invoiceAmountPaid,
                 t.foreignamountunpaid as invoiceAmountUnPaid,
                 t.foreigntotal as invoiceAmountTotal,
                 c.symbol AS currencyCode FROM transaction t
                 JOIN transactionLine tl ON tl.transaction=t.id
                 JOIN currency c ON c.id = t.currency
                 WHERE t.type='CustInvc'
                 AND t.status='A'
                 AND tl.subscription = SUB_ID
            """;

    /**
     * Same columns as FIND_INVOICE_DETAILS but with no type or status filter; it is narrowed to
     * one invoice id instead, so that invoice is returned whatever its status.
     */
    private final static String GET_INVOICE_STATUS = """
            SELECT distinct tl.subscription AS subscriptionId,
                t.status as invoiceStatus,
                t.duedate as invoiceDueDate,
                t.id AS invoiceId,
                t.tranid as transactionId,
                t.foreignamountpaid as invoiceAmountPaid,
                t.foreignamountunpaid as invoiceAmountUnPaid,
                t.foreigntotal as invoiceAmountTotal,
                c.symbol AS currencyCode FROM transaction t
                JOIN transactionLine tl ON tl.transaction=t.id
                JOIN currency c ON c.id = t.currency
                WHERE tl.subscription=SUB_ID AND t.id=INVOICE_ID
            """;

    /**
     * Adds the status display text via BUILTIN.DF and the transaction date, drops the status
     * filter, and bounds trandate inclusively by two MM/DD/YYYY strings. FROMDATE and TODATE sit
     * inside single quotes, which is why their values pass through toQuotedContent.
     */
    private final static String FIND_ALL_INVOICE_DETAILS = """
            SELECT DISTINCT tl.subscription AS subscriptionId,
                 BUILTIN.DF(t.status) as invoiceStatusDesc,
                 t.status as invoiceStatus,
                 t.trandate as invoiceDate,
                 t.duedate as invoiceDueDate,
                 t.id AS invoiceId,
                 t.tranid as transactionId,
                 t.foreignamountpaid as invoiceAmountPaid,
                 t.foreignamountunpaid as invoiceAmountUnPaid,
                 t.foreigntotal as invoiceAmountTotal,
                 c.symbol AS currencyCode FROM transaction t
                 JOIN transactionLine tl ON tl.transaction=t.id
                 JOIN currency c ON c.id = t.currency
                 WHERE t.type='CustInvc'
                 AND tl.subscription = SUB_ID AND t.trandate BETWEEN TO_DATE('FROMDATE', 'MM/DD/YYYY') AND TO_DATE('TODATE', 'MM/DD/YYYY')
            """;

    /**
     * One row per price tier for each listed plan. PP_IDS becomes a comma-joined list of numeric
     * ids from toIdListLiteral, and the plan type comes back both as display text and as its raw
     * id.
     */
    private final static String FIND_PRICE_TIERS = """
            SELECT PP.ID, BUILTIN.DF(PP.PRICEPLANTYPE) AS PRICEPLANTYPE, PP.PRICEPLANTYPE AS PRICEPLANTYPEID, PT.FROMVAL, PT.VALUE FROM PRICEPLAN PP JOIN PRICETIERS PT ON PP.ID = PT.PRICEPLAN WHERE PP.ID IN (PP_IDS)""";

    /**
     * Current status, end date and last modification of one subscription, selected by SUB_ID.
     */
    private final static String FIND_SUBSCRIPTION_STATUS = """
            SELECT id, billingSubscriptionStatus, endDate,lastModifiedDate  FROM subscription WHERE id=SUB_ID""";

    /**
     * Usage rows for all subscriptions in an inclusive usagedate range, joined to item and
     * customer so names come back instead of ids; unlike the per-subscription query, it has no
     * DISTINCT and does not return usagedate.
     */
    private final static String FIND_USAGE_DETAILS = """
               SELECT u.usagesubscription,
               u.usagesubscriptionline,
               i.displayname AS itemname,
               u.usagequantity,
               c.companyname AS customername FROM usage u
               JOIN item i ON u.item = i.id
               JOIN customer c ON u.customer = c.id
                  WHERE u.usagedate >= TO_DATE('FROMDATE', 'MM/DD/YYYY') AND u.usagedate <= TO_DATE('TODATE', 'MM/DD/YYYY')
            """;

    /**
     * Adds u.usagedate and DISTINCT, so rows equal in every column collapse into one, and
     * restricts the range to one subscription.
     */
    private final static String FIND_USAGE_DETAILS_BY_SUBSCRIPTION = """
               SELECT DISTINCT u.usagesubscription,
               u.usagesubscriptionline,
               i.displayname AS itemname,
               u.usagequantity,
               c.companyname AS customername,u.usagedate FROM usage u
               JOIN item i ON u.item = i.id
               JOIN customer c ON u.customer = c.id
                  WHERE u.usagedate >= TO_DATE('FROMDATE', 'MM/DD/YYYY') AND u.usagedate <= TO_DATE('TODATE', 'MM/DD/YYYY')
                  AND u.usagesubscription = SUB_ID
            """;



    private final NetSuiteProperties netSuiteProperties;
    private final RestServiceClient restServiceClient;
    private final NetSuiteAuthService netSuiteAuthService;

    /**
     * The first three caches are keyed by record id; pricingTierCache and
     * netSuiteSubscriptionInvoiceResponseCache are keyed by the request body's string form.
     */
    private final Cache<String, Customer> customerCache;
    private final Cache<String, BillingAccount> billingAccountCache;
    private final Cache<String, SubscriptionPriceIntervalResponse> subscriptionPriceIntervalResponseCache;
    private final Cache<String, PricingTier> pricingTierCache;
    private final Cache<String, NetSuiteSubscriptionInvoiceResponse> netSuiteSubscriptionInvoiceResponseCache;


    public NetSuiteApiClient(
            NetSuiteProperties netSuiteProperties,
            RestServiceClient restServiceClient,
            NetSuiteAuthService netSuiteAuthService
    ) {
        this.netSuiteProperties = netSuiteProperties;
        this.restServiceClient = restServiceClient;
        this.netSuiteAuthService = netSuiteAuthService;

        // Each cache expires an entry 60 minutes after it is written and sets no size limit, so a
        // value can be up to an hour stale unless it is invalidated.
        this.customerCache = Caffeine.newBuilder()
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();

        this.billingAccountCache = Caffeine.newBuilder()
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();

        this.subscriptionPriceIntervalResponseCache = Caffeine.newBuilder()
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();

        this.pricingTierCache = Caffeine.newBuilder()
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();

        this.netSuiteSubscriptionInvoiceResponseCache = Caffeine.newBuilder()
                .expireAfterWrite(60L, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Not cached, so each call reads the subscription record from NetSuite.
     */
    public Optional<NetSuiteSubscription> getSubscription(String subscriptionId) {

        // Runs when the request headers are built, so the token is fetched on each call rather
        // than once; any failure from the auth service is logged and rethrown as
        // IllegalStateException.
        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        // The Capture supplied by tryWithCapture is extended with andHush for 401 and 403, the
        // same two statuses every request in this class passes.
        Function<Capture, NetSuiteSubscription> apiRequest =
                c -> restServiceClient.get(
                        SUBSCRIPTION_BY_ID_URI.expand(netSuiteProperties.getApiBaseUrl(), subscriptionId),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        // When tryWithCapture yields null, the inner orElseGet logs a warning and returns null,
        // and the outer Optional.ofNullable turns that into Optional.empty().
        return Optional.ofNullable(Optional.ofNullable(tryWithCapture(apiRequest))
                .orElseGet(
                        () -> {
                            log.warn("NetSuite subscription not found for the subscriptionId: {}", subscriptionId);
                            return null;
                        }
                ));
    }


    /**
     * Results are cached in customerCache by customerId. A loader that returns null stores nothing
     * in a Caffeine cache, so a customer that is not found is fetched again on the next call
     * rather than remembered as absent.
     */
    public Optional<Customer> getCustomerPaymentProfile(String customerId) {

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        // The loader builds the URL from its key argument id, which equals customerId.
        return Optional.ofNullable(customerCache.get(customerId, id -> {

            Function<Capture, Customer> apiRequest =
                    c -> restServiceClient.get(
                            CUSTOMER_PAYMENT_PROFILE_BY_ID_URI.expand(netSuiteProperties.getApiBaseUrl(), id),
                            netsuiteAuth,
                            new ParameterizedTypeReference<>() {
                            },
                            c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                    );
            return Optional.ofNullable(tryWithCapture(apiRequest))
                    .orElseGet(
                            () -> {
                                log.warn("NetSuite billing account not found for the billingAccountId: {}", customerId);
                                return null;
                            }
                    );
        }));
    }

    /**
     * Sends the whole Customer object as the PATCH body, discards the response, then evicts
     * paymentProfileId from customerCache so the next getCustomerPaymentProfile with that same id
     * refetches.
     */
    public void updateCustomerPaymentProfile(final String paymentProfileId, Customer customer) {
        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };
        final RestServiceClient.Command customerPatchCommand = RestServiceClient.Command.of(customer);
        Function<RestServiceClient.Capture, Customer> apiRequest =
                c -> restServiceClient.patch(customerPatchCommand,
                        UPDATE_CUSTOMER_PAYMENT_PROFILE_BY_ID_URI.expand(netSuiteProperties.getApiBaseUrl(),paymentProfileId),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        tryWithCapture(apiRequest);
        // Runs only after the patch call returns; if that call throws, the old cache entry stays
        // until it expires.
        customerCache.invalidate(paymentProfileId);
    }
    /**
     * Unlike the other record lookups, it returns the BillingAccount directly, or null when it is
     * not found, instead of an Optional. Hits are cached by billing account id, and null results
     * are not stored.
     */
    public BillingAccount getBillingProfile(String billingAccountId) {

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        return billingAccountCache.get(billingAccountId, id -> {

            Function<Capture, BillingAccount> apiRequest =
                    c -> restServiceClient.get(
                            CUSTOMER_BILLING_PROFILE_BY_ID_URI.expand(netSuiteProperties.getApiBaseUrl(), id),
                            netsuiteAuth,
                            new ParameterizedTypeReference<>() {
                            },
                            c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                    );

            return Optional.ofNullable(tryWithCapture(apiRequest))
                    .orElseGet(
                            () -> {
                                log.warn("NetSuite billing account not found for the billingAccountId: {}", billingAccountId);
                                return null;
                            }
                    );
        });
    }
    /**
     * Posts one usage record to the record API without the Prefer header and without caching; the
     * reply is parsed as JsonNode and not returned.
     */
    public void submitSubscriptionUsage(NetSuiteSusbscriptionUsage monthlyUsageRequest) {


        // Only these four fields of the request are sent, under the key names written here.
        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set("usageSubscription", monthlyUsageRequest.getUsageSubscription())
                        .set("usageSubscriptionLine", monthlyUsageRequest.getUsageSubscriptionLine())
                        .set("usagedate", monthlyUsageRequest.getUsageDate())
                        .set("usagequantity", monthlyUsageRequest.getUsageQuantity());


        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        Function<Capture, Void> apiRequest =
                c -> restServiceClient.post(
                        body,
                        POST_USAGE_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        ParameterizedTypeReference.forType(JsonNode.class),
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        tryWithCapture(apiRequest);
    }

    /**
     * Takes no arguments and is not cached, so each call runs the inactive-subscription query
     * afresh with the configured column substituted.
     */
    public NetSuiteSubscriptionDetails findInactiveSubscription() {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_INACTIVE_SUBSCRIPTION.replace("MOP_BIILING_ACCOUNT_CUSTRECORD", mopBillingAccountCustRecord));

        // Besides the token, sets Prefer to transient, as every SuiteQL method in this class does.
        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        Function<Capture, NetSuiteSubscriptionDetails> apiRequest =
                c -> restServiceClient.post(
                        body,
                        SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return tryWithCapture(apiRequest);
    }


    /**
     * toIdLiteral runs while the body is built, before any request, so a non-numeric
     * subscriptionId throws NumberFormatException here without a network call.
     */
    public NetSuiteSubscriptionInvoiceResponse findSubscriptionInvoice(String subscriptionId) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_INVOICE_DETAILS.replace(SUB_ID, toIdLiteral(subscriptionId)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        Function<Capture, NetSuiteSubscriptionInvoiceResponse> apiRequest =
                c -> restServiceClient.post(
                        body,
                        SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return tryWithCapture(apiRequest);
    }

    /**
     * With subscriptionId " 042", SUB_ID becomes 42, and each date string lands between the
     * existing quotes of TO_DATE('…', 'MM/DD/YYYY'); the dates themselves are not validated here.
     */
    public NetSuiteSubscriptionInvoiceResponse findAllSubscriptionInvoice(String subscriptionId, String startDate, String endDate) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_ALL_INVOICE_DETAILS
                                .replace(SUB_ID, toIdLiteral(subscriptionId))
                                .replace(FROM_DATE, toQuotedContent(startDate))
                                .replace(TO_DATE, toQuotedContent(endDate)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        // Keyed by body.toString() rather than by subscriptionId, so each subscription and date
        // range has its own entry. A null response is not stored, and the loader ignores its key
        // and posts the body captured from the enclosing scope.
        return netSuiteSubscriptionInvoiceResponseCache.get(body.toString(), id -> {

            Function<Capture, NetSuiteSubscriptionInvoiceResponse> apiRequest =
                    c -> restServiceClient.post(
                            body,
                            SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                            netsuiteAuth,
                            new ParameterizedTypeReference<>() {
                            },
                            c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                    );

            return tryWithCapture(apiRequest);
        });

    }


    /**
     * Both ids pass through toIdLiteral, so "7 " and "0019" become 7 and 19 in the query. There is
     * no caching, so each call reflects the invoice's current state.
     */
    public NetSuiteSubscriptionInvoiceResponse getSubscriptionInvoiceStatus(String subscriptionId, String invoiceId) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, GET_INVOICE_STATUS
                                .replace(SUB_ID, toIdLiteral(subscriptionId))
                                .replace(INVOICE_ID, toIdLiteral(invoiceId)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        Function<Capture, NetSuiteSubscriptionInvoiceResponse> apiRequest =
                c -> restServiceClient.post(
                        body,
                        SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return tryWithCapture(apiRequest);
    }



    /**
     * pricePlanId may hold several ids: "11, 12" becomes IN (11,12). An empty inner element such
     * as in "11,,12" throws NumberFormatException, while a trailing comma as in "11," is dropped.
     * Results are cached per body string.
     */
    public PricingTier findSubscriptionPricePlanTier(String pricePlanId) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_PRICE_TIERS.replace("PP_IDS", toIdListLiteral(pricePlanId)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        return pricingTierCache.get(body.toString(), id -> {

            Function<Capture, PricingTier> apiRequest =
                    c -> restServiceClient.post(
                            body,
                            SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                            netsuiteAuth,
                            new ParameterizedTypeReference<>() {
                            },
                            c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                    );
            return tryWithCapture(apiRequest);
        });
    }

    /**
     * Reads the same record as getSubscription but into SubscriptionPriceIntervalResponse, and
     * unlike getSubscription it caches the result by subscriptionId; null results are not stored.
     */
    public Optional<SubscriptionPriceIntervalResponse> getSubscriptionPriceInterval(String subscriptionId) {

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        return  Optional.ofNullable(subscriptionPriceIntervalResponseCache.get(subscriptionId, id -> {

            Function<Capture, SubscriptionPriceIntervalResponse> apiRequest =
                    c -> restServiceClient.get(
                            SUBSCRIPTION_BY_ID_URI.expand(netSuiteProperties.getApiBaseUrl(), id),
                            netsuiteAuth,
                            new ParameterizedTypeReference<>() {
                            },
                            c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                    );
            return Optional.ofNullable(tryWithCapture(apiRequest))
                    .orElseGet(
                            () -> {
                                log.warn("NetSuite subscription not found for the subscriptionId: {}", subscriptionId);
                                return null;
                            }
                    );
        }));
    }


    /**
     * Calls the invoice PDF restlet on the restlet base URL. Its headers carry a JSON Content-Type
     * in place of Prefer. It is not cached, and it returns an empty Optional, after a warning,
     * when the call yields null.
     */
    public Optional<NetSuiteInvoicePdfResponse> downloadInvoice(String invoiceId) {

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        Function<Capture, NetSuiteInvoicePdfResponse> apiRequest =
                c -> restServiceClient.get(
                        DOWNLOAD_INVOICE_URI.expand(netSuiteProperties.getRestletApiBaseUrl(), invoiceId ),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return Optional.ofNullable(Optional.ofNullable(tryWithCapture(apiRequest))
                .orElseGet(
                        () -> {
                            log.warn("invoiceId not found: {}", invoiceId);
                            return null;
                        }
                ));
    }

    /**
     * Not cached, so each call posts a fresh status query for the subscription.
     */
    public NetSuiteSubscriptionDetails findSubscriptionStatus(String subscriptionId) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_SUBSCRIPTION_STATUS.replace(SUB_ID, toIdLiteral(subscriptionId)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        Function<Capture, NetSuiteSubscriptionDetails> apiRequest =
                c -> restServiceClient.post(
                        body,
                        SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return tryWithCapture(apiRequest);
    }

    /**
     * Queries usage for every subscription between two inclusive dates. Only single quotes in the
     * dates are escaped, so each date must already be in MM/DD/YYYY form for TO_DATE to parse it.
     */
    public UsageRecordResponse findUsageDetails(String startDate, String endDate) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_USAGE_DETAILS
                                .replace(FROM_DATE, toQuotedContent(startDate))
                                .replace(TO_DATE, toQuotedContent(endDate)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };

        Function<Capture, UsageRecordResponse> apiRequest =
                c -> restServiceClient.post(
                        body,
                        SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return tryWithCapture(apiRequest);
    }

    /**
     * Placeholders are replaced in order SUB_ID, FROMDATE, TODATE. The id is normalised before the
     * request, and the dates follow the same rule as in findUsageDetails.
     */
    public UsageRecordResponse findUsageDetailsBySubscription(String subscriptionId, String startDate, String endDate) {

        final RestServiceClient.Command body =
                RestServiceClient.Command.of()
                        .set(SUITE_SQL_PARAM, FIND_USAGE_DETAILS_BY_SUBSCRIPTION
                                .replace(SUB_ID, toIdLiteral(subscriptionId))
                                .replace(FROM_DATE, toQuotedContent(startDate))
                                .replace(TO_DATE, toQuotedContent(endDate)));

        final Consumer<HttpHeaders> netsuiteAuth = headers -> {
            try {
                headers.setBearerAuth(netSuiteAuthService.getValidToken());
                headers.set(HEADER_PARAM_PREFER, HEADER_PARAM_VALUE_TRANSIENT);
            } catch (Exception exception) {
                log.error(INVALID_TOKEN_ERROR_MSG, exception);
                throw new IllegalStateException(INVALID_TOKEN_ERROR_MSG, exception);
            }
        };


        Function<Capture, UsageRecordResponse> apiRequest =
                c -> restServiceClient.post(
                        body,
                        SUITE_SQL_URI.expand(netSuiteProperties.getApiBaseUrl()),
                        netsuiteAuth,
                        new ParameterizedTypeReference<>() {
                        },
                        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN)
                );

        return tryWithCapture(apiRequest);
    }

    /**
     * Parses and reprints the id so only a decimal number reaches the query text. " 0042 " and
     * "+42" both become 42. "42;", an empty string, or a value outside the long range throws
     * NumberFormatException, and null throws NullPointerException at trim.
     */
    private static String toIdLiteral(String id) {
        return Long.toString(Long.parseLong(id.trim()));
    }

    /**
     * Splits on commas and normalises each part, so "3, 05,7" gives "3,5,7". String.split drops
     * trailing empty strings, so "3," gives "3", while an empty input yields one empty part and
     * throws NumberFormatException.
     */
    private static String toIdListLiteral(String ids) {
        return Arrays.stream(ids.split(","))
                .map(NetSuiteApiClient::toIdLiteral)
                .collect(Collectors.joining(","));
    }

    /**
     * Doubles each single quote so the value stays inside its quoted SQL literal, e.g. it's
     * becomes it''s. No other character is changed, so format checking is left to TO_DATE, and
     * null input throws NullPointerException.
     */
    private static String toQuotedContent(String value) {
        return value.replace("'", "''");
    }


}
