/*
 * Builds PDF overage reports for enterprise contracts, stores them per billing period, and emails
 * them. createOverageReport picks a Jasper template version from the period bounds, then loads the
 * enterprise subscription, the contract's overage subscriptions and payment profile, and merges
 * entitled quantities through mapEntitledQtyToOverageSubscription. For each overage subscription
 * it queries metered overages and an aggregate, and packs a summary, detail rows, chart rows and
 * notes into a Septet; the Septets feed a main template that embeds three subreports. The
 * resulting PDF bytes replace any active report for the same contract and month. sendEmail mails
 * bytes it is given, and hasOverage runs the same lookups without rendering anything. Compiled
 * templates and the logo load once at class initialisation, and the HTML email template loads when
 * the bean is constructed.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.billing.config.ChargebeePlan;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.overage.AggregatedMeteredOverage;
import io.taltenor.billing.domain.overage.MeteredOverage;
import io.taltenor.billing.domain.overage.MeteredOverageService;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.overage.OverageReportRepository;
import io.taltenor.billing.domain.paymentprofile.PaymentProfile;
import io.taltenor.billing.domain.paymentprofile.PaymentProfileService;
import io.taltenor.billing.domain.subscription.EnterpriseSubscriptionService;
import io.taltenor.billing.domain.subscription.Subscription;
import io.taltenor.billing.domain.subscription.SubscriptionConfig;
import io.taltenor.billing.domain.subscription.SubscriptionConfigService;
import io.taltenor.billing.domain.subscription.overage.OverageSubscription;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionItem;
import io.taltenor.billing.domain.subscription.overage.OverageSubscriptionService;
import io.taltenor.billing.util.Tuple2;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.mail.internet.InternetAddress;
import javax.mail.util.ByteArrayDataSource;

import lombok.extern.slf4j.Slf4j;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.simplejavamail.email.AttachmentResource;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.email.Recipient;
import org.simplejavamail.mailer.Mailer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Service Implementation for managing enterprise overage report
 */
@Slf4j
@Service
public class EnterpriseOverageReportingService extends EnterpriseOverageServiceBase {

    /**
     * Used only by getOverageReportEmailContent. No zone or locale is set, so day and month names
     * and the calendar day follow the JVM defaults.
     */
    private final SimpleDateFormat emailDateFormatter = new SimpleDateFormat("EEE, dd-MMM yyyy");

    /**
     * Parses the text of a posting Instant back into a LocalDateTime in
     * getUsageChartReportDetails. The trailing X consumes the 'Z' offset letter that
     * Instant.toString emits, and the offset is then discarded.
     */
    private static final DateTimeFormatter instantToDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
    /**
     * Initialised before the static block below because static fields and blocks run in
     * declaration order. A missing or unreadable logo fails class initialisation, so the service
     * cannot load at all.
     */
    private static final BufferedImage logoImage = getReportLogo();
    /**
     * Keys are a template family name plus a version suffix. generateOverageReport builds each key
     * by appending the configured version string, so every version in reportTemplateVersionByDate
     * needs all four families registered here, or a lookup returns null.
     */
    private static final Map<String, JasperReport> REPORT_BY_TEMPLATE_NAME_VERSION = new HashMap<>();

    static {
        // Any JRException while loading a compiled template aborts class loading. It is rethrown
        // unchecked because a static initializer cannot throw checked exceptions.
        try {
            REPORT_BY_TEMPLATE_NAME_VERSION.put("overage_report_v1", getReportTemplate("overage_report_v1.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("overage_report_v2", getReportTemplate("overage_report_v2.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("entitlement_overage_v1", getReportTemplate("entitlement_overage_v1.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("entitlement_overage_v2", getReportTemplate("entitlement_overage_v2.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("overage_timeseries_v1", getReportTemplate("overage_timeseries_v1.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("overage_timeseries_v2", getReportTemplate("overage_timeseries_v2.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("component_overage_v1", getReportTemplate("component_overage_v1.jasper"));
            REPORT_BY_TEMPLATE_NAME_VERSION.put("component_overage_v2", getReportTemplate("component_overage_v2.jasper"));
        } catch (JRException e) {
            throw new IllegalStateException("Unable to init overage reports", e);
        }
    }

    private final OverageSubscriptionService overageSubscriptionService;
    private final MeteredOverageService meteredOverageService;
    private final SubscriptionConfigService subscriptionConfigService;
    private final EnterpriseSubscriptionService enterpriseSubscriptionService;
    private final PaymentProfileService paymentProfileService;
    private final OverageReportRepository overageReportRepository;
    /**
     * An empty Optional puts sendEmail into log-only mode, where the built email is written to the
     * log instead of being sent.
     */
    private final Optional<Mailer> mailer;
    private final String overageReportEmailTemplate;
    private final String emailFromAddress;
    private final String emailFromName;
    private final String emailSubject;
    /**
     * Together with ccAddressesList, this flag decides recipients: the customer goes in To and the
     * list in CC, or the list alone goes in To.
     */
    private final boolean emailToEnabled;
    private final List<Recipient> ccAddressesList;
    /**
     * The first value becomes usedQuantityDisplayText and the second becomes
     * overageQuantityDisplayText, which is always empty here. For example, a non-data item with
     * minUsageDays 3 yields "(Max of Regd >= 3 day(s))", while a null or zero minUsageDays falls
     * to the daily-average text.
     */
    private final Function<OverageSubscription, Tuple2<String,String>> getUsageReportDetailsDisplayText = (OverageSubscription overageSubscription) ->{
        if (OverageSubscriptionItem.dataGb.equals(overageSubscription.getSubscriptionItem())) {
            return new Tuple2<>("(Sum Daily Usage)", "");
        } else if (overageSubscription.getMinUsageDays() != null && overageSubscription.getMinUsageDays() > 0) {
            return new Tuple2<>("(Max of Regd >= " + overageSubscription.getMinUsageDays() + " day(s))", "");
        } else
            return new Tuple2<>("(Max of Daily Average)", "");
    };
    /**
     * The first value becomes the Septet header title and the second its subtitle. Non-data items
     * use the enum constant name with the first letter capitalised plus "s", so endpoint gives
     * "Endpoints" and privateGateway gives "PrivateGateways".
     */
    private final Function<OverageSubscription,Tuple2<String,String>> getUsageReportHeaderDisplayText = (OverageSubscription overageSubscription) -> {
        if (OverageSubscriptionItem.dataGb.equals(overageSubscription.getSubscriptionItem())) {
            return new Tuple2<>( "Usage, Entitlement and Overage Summary For Data"
                    , "Daily Sum Utilisation Of Data");
        } else
            return new Tuple2<>( "Usage, Entitlement and Overage Summary For " + StringUtils.capitalize(overageSubscription.getSubscriptionItem().name()) + "s"
                    , "Daily Average Overage Of " + StringUtils.capitalize(overageSubscription.getSubscriptionItem().name()) + "s");
    };
    /**
     * Any item not listed gets an empty unit string instead of failing.
     */
    private final Function<OverageSubscription,String> getUsageReportItemUnitOfMeasure = (OverageSubscription overageSubscription) -> {
        switch (overageSubscription.getSubscriptionItem()){
            case dataGb :
                return "Per Gigabyte";
            case endpoint:
                return "Per Endpoint";
            case privateGateway:
                return "Per Router";
            case network:
                return "Per Network";
            default:
                return "";
        }
    };
    /**
     * Follows the same minUsageDays rule as getUsageReportDetailsDisplayText, so the summary label
     * and the note describe the same aggregation. The note's item wording comes from
     * getDescription rather than the enum name.
     */
    private final Function<OverageSubscription,String> getUsageReportNotes = overageSubscription -> {
        switch (overageSubscription.getSubscriptionItem()){
            case dataGb :
                return "Note: The UsedQuantity is the SUM of daily data utilisation for the billing period";
            case endpoint:
            case privateGateway:
            case network:
                return overageSubscription.getMinUsageDays() !=null && overageSubscription.getMinUsageDays() >0 ? "Note: The UsedQuantity is the MAX of daily AVG utilisation of " + overageSubscription.getSubscriptionItem().getDescription() + " registered minimum "
                        + overageSubscription.getMinUsageDays() + " day(s) during the billing period" :
                        "Note: The UsedQuantity is the MAX of daily AVG utilisation of registered " + overageSubscription.getSubscriptionItem().getDescription() + " during the billing period";
            default:
                return "";
        }
    };
    /**
     * Maps an effective date in epoch milliseconds to a template version suffix. It is read only
     * by getReportTemplateVersion.
     */
    private final Map<Long, String> reportTemplateVersionByDate;

    @Autowired
    public EnterpriseOverageReportingService(final OverageSubscriptionService overageSubscriptionService
            , final MeteredOverageService meteredOverageService
            , final SubscriptionConfigService subscriptionConfigService
            , final EnterpriseSubscriptionService enterpriseSubscriptionService
            , final PaymentProfileService paymentProfileService
            , final OverageReportRepository overageReportRepository
            , final Optional<Mailer> mailer
            , final ResourceLoader resourceLoader
            , @Value("${io.taltenor.billing.reports.overage.email.name}") final String emailFromName
            , @Value("${io.taltenor.billing.reports.overage.email.from}") final String emailFromAddress
            , @Value("${io.taltenor.billing.reports.overage.email.subject}") final String emailSubject
            , @Value("${io.taltenor.billing.reports.overage.email.to.enabled:true}") final Boolean emailToEnabled
            , @Value("${io.taltenor.billing.reports.overage.email.cc.addresses:none}") String ccAddressesListStr
            , @Value("#{${io.taltenor.billing.overage.report.versions}}") Map<Long, String> reportTemplateVersionByDate) {
        // The email template is read eagerly through getEmailTemplate. A missing or unreadable
        // file therefore stops bean creation rather than failing the first send.
        this.overageSubscriptionService = overageSubscriptionService;
        this.meteredOverageService = meteredOverageService;
        this.subscriptionConfigService = subscriptionConfigService;
        this.enterpriseSubscriptionService = enterpriseSubscriptionService;
        this.paymentProfileService = paymentProfileService;
        this.overageReportRepository = overageReportRepository;
        this.mailer = mailer;
        this.overageReportEmailTemplate = getEmailTemplate(resourceLoader);
        this.emailFromName = emailFromName;
        this.emailFromAddress = emailFromAddress;
        this.emailSubject = emailSubject;
        // Auto-unboxed from the injected Boolean, which defaults to true when the property is
        // absent.
        this.emailToEnabled = emailToEnabled;
        this.ccAddressesList = new ArrayList<>();
        // The cc property defaults to "none", which fails EmailValidator, so an unset property
        // leaves the list empty. Invalid addresses are dropped without logging. The intermediate
        // Set removes duplicate entries before they become Recipients with no name and no explicit
        // type.
        if (ccAddressesListStr != null) {
            Set<String> ccAddressSet = StringUtils.commaDelimitedListToSet(ccAddressesListStr);
            if (!CollectionUtils.isEmpty(ccAddressSet)) {
                ccAddressSet.stream()
                        .filter(emailAddress -> EmailValidator.getInstance().isValid(emailAddress))
                        .map(emailAddress -> new Recipient(null, emailAddress, null))
                        .forEach(ccAddressesList::add);
            }
        }
        // Copies the injected map into this instance's own HashMap.
        this.reportTemplateVersionByDate = new HashMap<>(reportTemplateVersionByDate);
    }

    /**
     * Loads a compiled .jasper file from the report-templates classpath folder. The result is cast
     * to JasperReport, so each file must hold a compiled report object.
     */
    private static JasperReport getReportTemplate(String templateName) throws JRException {
        var templateLoader = EnterpriseOverageReportingService.class.getClassLoader();
        return (JasperReport) JRLoader.loadObject(templateLoader.getResourceAsStream("report-templates/" + templateName));
    }

    /**
     * requireNonNull turns a missing logo resource into an exception at class initialisation
     * instead of passing null to ImageIO.
     */
    private static BufferedImage getReportLogo() {
        try {
            return ImageIO.read(
                    Objects.requireNonNull(EnterpriseOverageReportingService.class.getResource("/report-templates/netfoundrylogo.png"))
            );
        } catch (IOException e) {
            throw new IllegalStateException("Unable to init overage reports", e);
        }
    }

    /**
     * Returns null, after logging, when any prerequisite is missing. The checks run in this order:
     * template version, enterprise subscription, overage subscriptions, payment profile. It also
     * returns null when no PDF was produced. The subscription config is resolved first because
     * getSubscription needs it.
     */
    public OverageReport createOverageReport(Long fromTimeEpochMs, Long toTimeEpochMs, Contract contract) {
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
        // prepare 'metered usage data set', 'usage/overage details' for 'usage/overage report'
        // Select report template corresponding to report input date range
        Optional<String> templateVersion = getReportTemplateVersion(fromTimeEpochMs, toTimeEpochMs);
        if (templateVersion.isEmpty()) {
            log.warn("Could not find report template version matching the report input fromTimeEpochMs : {} and toTimeEpochMs : {} for billing account : {}"
                    , fromTimeEpochMs, toTimeEpochMs, contract.getAccountId());
            return null;
        }
        log.info("Selected overage report template version : {} for billing account : {}", templateVersion.get(), contract.getAccountId());
        // get subscription details for entitlement/period details
        Optional<Subscription> enterpriseSubscription = enterpriseSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);
        if (enterpriseSubscription.isEmpty()) {
            log.error("Could not get subscription details for enterprise subscription id : {}", contract.getProductId());
            return null;
        }
        // get overage subscriptions for the contract
        Set<OverageSubscription> overageSubscriptions = overageSubscriptionService.find(new ArrayList<>(List.of(contract.getId())), true);
        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            log.warn("Could not find overage subscriptions for the contract with billing account id : {}", contract.getAccountId());
            return null;
        }
        // get payment profile of the contract
        Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(contract.getProviderId());
        if (paymentProfile.isEmpty()) {
            log.warn("Payment profile with id : {} not found for the contract with billing account id : {}", contract.getProviderId(), contract.getAccountId());
            return null;
        }
        var overageSubscriptionsWithEntitlements = mapEntitledQtyToOverageSubscription(enterpriseSubscription.get(), overageSubscriptions);
        var overageReport = generateOverageReport(templateVersion.get(), fromTimeEpochMs, toTimeEpochMs, contract
                , paymentProfile.get(), enterpriseSubscription.get(), overageSubscriptionsWithEntitlements);
        // The identity comparison works because generateOverageReport returns this exact shared
        // constant for both "no data" and "render failed". A rendered PDF is always a new array.
        if (overageReport == null || overageReport == ArrayUtils.EMPTY_BYTE_ARRAY)
            return null;
        // The billing period is derived from the start bound only, so a range crossing a month
        // boundary is filed under its starting month.
        String billingPeriod = getBillingPeriod(fromTimeEpochMs);
        return saveOrUpdateOverageReport(overageReport, billingPeriod, contract);
    }

    /**
     * Uses UTC so the label does not depend on the JVM zone. For example, a start instant anywhere
     * in March UTC gives "MARCH-" followed by the four-digit year.
     */
    private String getBillingPeriod(Long fromTimeEpochMs) {
        int year = LocalDate.ofInstant(Instant.ofEpochMilli(fromTimeEpochMs), ZoneOffset.UTC).getYear();
        String monthName = LocalDate.ofInstant(Instant.ofEpochMilli(fromTimeEpochMs), ZoneOffset.UTC).getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        return monthName.toUpperCase(Locale.ROOT) + "-" + year;
    }

    /**
     * Soft-deletes the current active report for the period by setting deletedAt, then always
     * inserts a new row with a random id. Regenerating a month therefore keeps earlier versions as
     * deleted rows, and only the newest one stays visible to findOverageReport.
     */
    public OverageReport saveOrUpdateOverageReport(byte[] overageReportRaw, String billingPeriod, Contract contract) {
        var overageReport = findOverageReport(billingPeriod, contract);
        overageReport.ifPresent(report -> overageReportRepository.updateOne(report, "deletedAt", Instant.now()));
        return overageReportRepository.create("id", UUID.randomUUID()
                , "contractId", contract.getId()
                , "data", overageReportRaw
                , "billingPeriod", billingPeriod);
    }

    /**
     * Only rows with a null deletedAt count. If more than one active row matches, findAny returns
     * an arbitrary one.
     */
    public Optional<OverageReport> findOverageReport(String billingPeriod, Contract contract) {
        final Set<OverageReport> overageReports = overageReportRepository.find(FlatWhere.all("contractId", contract.getId()
                , "billingPeriod", billingPeriod, "deletedAt", Operators.isNull()));
        if (CollectionUtils.isEmpty(overageReports))
            return Optional.empty();
        return overageReports.stream().findAny();
    }

    public Optional<OverageReport> getOverageReport(UUID overageReportId) {
        return overageReportRepository.getById(overageReportId);
    }

    /**
     * Picks the latest effective date that is no later than both bounds. With keys 1000→v1 and
     * 5000→v2, the range 6000..9000 selects v2, the range 3000..9000 selects v1, and a range
     * starting at 500 matches nothing and returns empty. An empty or unset map also yields empty.
     */
    private Optional<String> getReportTemplateVersion(Long fromTimeEpochMs, Long toTimeEpochMs) {
        if (CollectionUtils.isEmpty(reportTemplateVersionByDate))
            return Optional.empty();
        var templateKey = reportTemplateVersionByDate.keySet().stream()
                .filter(effectiveDate -> fromTimeEpochMs >= effectiveDate && toTimeEpochMs >= effectiveDate)
                .mapToLong(v -> v).max();
        if (templateKey.isEmpty())
            return Optional.empty();
        return Optional.of(reportTemplateVersionByDate.get(templateKey.getAsLong()));
    }

    /**
     * Never returns null. Both the no-data case and a JRException return
     * ArrayUtils.EMPTY_BYTE_ARRAY, which createOverageReport treats as "no report".
     */
    private byte[] generateOverageReport(String templateVersion, Long fromTimeEpochMs, Long toTimeEpochMs, Contract contract, PaymentProfile paymentProfile, Subscription enterpriseSubscription, Set<OverageSubscription> overageSubscriptionsWithEntitlements) {

        var overageReportDataSource = buildOverageReportDataSource(contract, fromTimeEpochMs, toTimeEpochMs, overageSubscriptionsWithEntitlements);
        if (overageReportDataSource == null) {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
        ByteArrayOutputStream finalReport;
        try {
            // Falls back to the profile email when no company name is present.
            final String customer = paymentProfile.getCompany() != null ? paymentProfile.getCompany(): paymentProfile.getEmail();
            // prepare overage report
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("LOGO", logoImage);
            // All report content arrives through parameters. The main template is filled with a
            // JREmptyDataSource, and the per-component sections come from this collection of
            // Septets.
            parameters.put("OVERAGES_BY_COMPONENT", overageReportDataSource);
            parameters.put("SUBSCRIPTION_ID", enterpriseSubscription.getId());
            parameters.put("BILLING_ACCOUNT_ID", enterpriseSubscription.getCf_billing_account_id());
            parameters.put("CUSTOMER", customer);
            // Despite the INPUT_STREAM names, these parameters carry already compiled JasperReport
            // objects taken from the static map.
            parameters.put("SUBREPORT_EO_INPUT_STREAM", REPORT_BY_TEMPLATE_NAME_VERSION.get("entitlement_overage_" + templateVersion));
            parameters.put("SUBREPORT_OT_INPUT_STREAM", REPORT_BY_TEMPLATE_NAME_VERSION.get("overage_timeseries_" + templateVersion));
            parameters.put("SUBREPORT_CO_INPUT_STREAM", REPORT_BY_TEMPLATE_NAME_VERSION.get("component_overage_" + templateVersion));
            JasperPrint jasperPrint = JasperFillManager.fillReport(REPORT_BY_TEMPLATE_NAME_VERSION.get("overage_report_" + templateVersion), parameters, new JREmptyDataSource());
            finalReport = new ByteArrayOutputStream(); // Creating byte array to store the stream data
            // The PDF is written into memory, and the byte array is taken only after export
            // completes without a JRException.
            JasperExportManager.exportReportToPdfStream(jasperPrint, finalReport);
        } catch (JRException e) {
            log.error("Report generation exception", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
        return finalReport.toByteArray();
    }

    private JRBeanCollectionDataSource buildOverageReportDataSource(Contract contract, Long fromTimeEpochMs, Long toTimeEpochMs, Set<OverageSubscription> overageSubscriptionsWithEntitlements) {
        // One Septet is built per overage subscription. A subscription is skipped, by returning
        // null and filtering it out, when it has no metered overages in the range or no aggregate
        // summary. Collecting into a Set gives no defined order, so the order of component
        // sections in the PDF is not fixed.
        var overageReportDataSet = overageSubscriptionsWithEntitlements
                .stream()
                .map(overageSubscription -> {
                    // This per-row query drives the detail and chart tables, while
                    // getUsageReportSummary runs a separate aggregate query for the totals.
                    var meteredOverages = meteredOverageService.find(overageSubscription, fromTimeEpochMs, toTimeEpochMs);
                    if (CollectionUtils.isEmpty(meteredOverages))
                        return null;
                    // get usage/overage summary
                    var usageReportSummary = getUsageReportSummary(overageSubscription, fromTimeEpochMs, toTimeEpochMs);
                    if (usageReportSummary == null)
                        return null;
                    // get usage/overage details
                    var detailReportRows = getUsageReportDetails(meteredOverages);
                    var usageChartRows = getUsageChartReportDetails(meteredOverages);
                    var usageReportHeaderDisplayText = getUsageReportHeaderDisplayText.apply(overageSubscription);
                    // The same summary is wrapped in two separate single-row data sources in the
                    // second and third fields, so each subreport that reads it gets its own
                    // instance.
                    return new Septet(usageReportHeaderDisplayText.getFirst()
                            , new JRBeanCollectionDataSource(Collections.singletonList(usageReportSummary))
                            , new JRBeanCollectionDataSource(Collections.singletonList(usageReportSummary))
                            , usageReportHeaderDisplayText.getSecond()
                            , new JRBeanCollectionDataSource(detailReportRows)
                            , new JRBeanCollectionDataSource(usageChartRows)
                            , getUsageReportNotes.apply(overageSubscription));
                })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
        // Returning null here makes generateOverageReport return the empty array, so no report is
        // created or saved.
        if (CollectionUtils.isEmpty(overageReportDataSet)) {
            log.warn("Usage/Overage data not found for reporting : {}", contract.getAccountId());
            return null;
        }
        return new JRBeanCollectionDataSource(overageReportDataSet);
    }

    private List<UsageChartRow> getUsageChartReportDetails(Set<MeteredOverage> meteredOverages) {
        // Rebuilds each posting instant as a java.util.Date for the chart. The text is parsed as a
        // local wall-clock time and then placed in the JVM default zone, so an instant that prints
        // as midnight Z becomes midnight local time. On a non-UTC server this shifts the
        // underlying instant. Because the input is a Set, row order follows the Set's iteration
        // order.
        return meteredOverages.stream()
                .map(meteredOverage -> {
                    var localDateTime = LocalDateTime.parse(meteredOverage.getPostingDate().toString(), instantToDateFormatter);
                    return new UsageChartRow(meteredOverage.getMeteredQuantity(), Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant()));
                }).collect(Collectors.toList());
    }

    private List<UsageReportRow> getUsageReportDetails(Set<MeteredOverage> meteredOverages) {
        // One detail row is built per metered overage, with the network entries parsed from its
        // notes text.
        List<UsageReportRow> detailReportRows = meteredOverages.stream()
                .map(meteredOverage -> new UsageReportRow(meteredOverage.getMeteredQuantity()
                        , meteredOverage.getPostingDate(), getNetworkInfo(meteredOverage.getNotes())))
                .collect(Collectors.toList());
        // When there is at least one row, a placeholder row with zero quantity, the current time
        // and no network entries is inserted at the front. An empty input stays empty.
        if (!CollectionUtils.isEmpty(detailReportRows))
            detailReportRows.add(0, new UsageReportRow(0.0, Instant.now(), Collections.emptyList()));
        return detailReportRows;
    }

    /**
     * Data items are aggregated by findDataOverage. Every other item uses the
     * MAX_OF_ATLEAST_N_OCCURENCE aggregate, which matches the Sum and Max wording in the
     * display-text functions.
     */
    private AggregatedMeteredOverage getAggregatedMeteredOverage(Long fromTimeEpochMs, Long toTimeEpochMs, OverageSubscription overageSubscription) {
        if (OverageSubscriptionItem.dataGb.equals(overageSubscription.getSubscriptionItem())) {
            return meteredOverageService.findDataOverage(fromTimeEpochMs, toTimeEpochMs, overageSubscription);
        } else {
            return meteredOverageService.findAggregate(overageSubscription, fromTimeEpochMs, toTimeEpochMs,
                    MeteredOverageService.AggregationFunction.MAX_OF_ATLEAST_N_OCCURENCE);
        }
    }

    private UsageReportSummary getUsageReportSummary(OverageSubscription overageSubscription, Long fromTimeEpochMs, Long toTimeEpochMs) {

        // A null aggregate makes the caller drop this component from the report entirely.
        var aggregatedMeteredOverage = getAggregatedMeteredOverage(fromTimeEpochMs, toTimeEpochMs, overageSubscription);
        if (aggregatedMeteredOverage == null)
            return null;
        // The overage quantity, unit price and period bounds shown come from this mapped submit
        // record, not directly from the aggregate.
        var submitMeteredOverage = meteredOverageService.mapOveragesForSubmit(overageSubscription, aggregatedMeteredOverage);
        var usageDetailsDisplayText = getUsageReportDetailsDisplayText.apply(overageSubscription);
        // usedQuantity adds the aggregated quantity, the entitled quantity and the exemption (0
        // when null), each truncated by intValue before summing. For example, 12.7, 100.0 and 5
        // give "117". Entitled quantity is printed with String.valueOf rather than truncated, so
        // its text may differ from the integer used in the sum.
        return new UsageReportSummary(overageSubscription.getSubscriptionItem().name()
                , String.valueOf(aggregatedMeteredOverage.getAggregatedMeteredQuantity().intValue()  + overageSubscription.getEntitledQuantity().intValue()
                + (overageSubscription.getExemptionQuantity() != null ? overageSubscription.getExemptionQuantity().intValue() : 0))
                , String.valueOf(overageSubscription.getEntitledQuantity())
                , String.valueOf(overageSubscription.getExemptionQuantity() != null? overageSubscription.getExemptionQuantity().intValue() : 0)
                , String.valueOf(submitMeteredOverage.getMeteredQuantity() )
                , String.valueOf(submitMeteredOverage.getPricePerUnit())
                , getUsageReportItemUnitOfMeasure.apply(overageSubscription)
                , overageSubscription.getVolumePricing() != null ? "VOLUME PRICING" : "PER UNIT PRICING"
                , Instant.ofEpochMilli(submitMeteredOverage.getFromTimeEpochMs()).toString()
                , Instant.ofEpochMilli(submitMeteredOverage.getToTimeEpochMs()).toString()
                , usageDetailsDisplayText.getFirst()
                , usageDetailsDisplayText.getSecond());
    }

    // Extracts id/name/status entries from the overage notes, one row per id
    private List<NetworkDetailRow> getNetworkInfo(String input) {

        // The lazy groups capture up to the next comma, so a value containing a comma is cut short
        // and a final field needs a trailing comma to match at all.
        Pattern idPattern = Pattern.compile("id=(.*?),");
        Pattern statusPattern = Pattern.compile("status=(.*?),");
        Pattern namePattern = Pattern.compile("name=(.*?),");

        List<NetworkDetailRow> networkDetailsList = new ArrayList<>();
        // Holds the end offset of the last status match, minus one, relative to the original
        // input. Adding 1 gives the position just after that match. For
        // "id=a1,name=n1,status=ACTIVE,id=b2,status=DOWN,", the first pass searches from 1, finds
        // ACTIVE ending at 28 and stores 27. The second pass searches from 28 and yields row b2
        // with an empty name and status DOWN.
        AtomicInteger subsringIndex = new AtomicInteger(0);
        // An AtomicInteger is used because a lambda can only capture effectively final variables.
        // The offset must still advance between ids.
        idPattern.matcher(input).results().map(mr -> mr.group(1)).forEach(s -> {
            Matcher statusMatcher = statusPattern.matcher(input.substring(subsringIndex.get() + 1));
            Matcher nameMatcher = namePattern.matcher(input.substring(subsringIndex.get() + 1));
            // An id gets a row only when a status appears after the current offset. Name is
            // optional and becomes "" when absent.
            if (statusMatcher.find()) {
                networkDetailsList.add(new NetworkDetailRow(s, nameMatcher.find() ? nameMatcher.group(1) : "", statusMatcher.group(1)));
                subsringIndex.addAndGet(statusMatcher.end());
            }
        });
        return networkDetailsList;
    }

    public void sendEmail(Contract contract, byte[] overageReport, Long fromTimeEpochMs, Long toTimeEpochMs) throws Exception {

        // Nothing is sent when customer mail is disabled and no valid cc address was configured.
        if (!this.emailToEnabled && CollectionUtils.isEmpty(ccAddressesList)){
            log.info("Overage report email dispatch has been disabled for customer and internal billing support users");
            return;
        }
        // The attachment name carries the send time in epoch milliseconds, so repeated sends
        // produce distinct file names.
        var overageReportPDFName = "OverageReport_" + Instant.now().toEpochMilli() + ".pdf";
        DataSource pdfOverageReport = new ByteArrayDataSource(overageReport, "application/pdf");
        var overageReportAttachment = new AttachmentResource(overageReportPDFName, pdfOverageReport);

        // The InternetAddress constructor taking a personal name can throw a checked encoding
        // exception, which is one reason this method declares Exception.
        var emailBuilder = EmailBuilder.startingBlank().from(new InternetAddress(this.emailFromAddress, this.emailFromName))
                .withSubject(this.emailSubject);
        // With customer mail enabled, the payment profile email is To and the cc list is CC. A
        // missing profile aborts the send after logging. With it disabled, the cc list becomes the
        // To recipients.
        if (emailToEnabled){
            Optional<PaymentProfile> paymentProfile = paymentProfileService.getPaymentProfile(contract.getProviderId());
            if (paymentProfile.isEmpty()) {
                log.error("Could not find email id of the customer linked to billing account id : {}. Failed to send overage report email", contract.getAccountId());
                return;
            }
            emailBuilder.to(paymentProfile.get().getEmail());
            if (!CollectionUtils.isEmpty(ccAddressesList))
                emailBuilder.cc(ccAddressesList);
        }else
            emailBuilder.to(ccAddressesList);

        // The contract product id fills the {subscription_id} placeholder, and the period bounds
        // are converted from epoch milliseconds.
        String content = getOverageReportEmailContent(overageReportEmailTemplate, contract.getProductId(), Instant.ofEpochMilli(fromTimeEpochMs), Instant.ofEpochMilli(toTimeEpochMs));
        var email = emailBuilder.withHTMLText(content)
                .withAttachments(Stream.of(overageReportAttachment).collect(Collectors.toList()))
                .buildEmail();

        // A present Mailer sends synchronously through sendMail. Any exception it raises
        // propagates to the caller.
        if (mailer.isPresent()) {
            mailer.get().sendMail(email);
        } else {
            log.info("Configured in LOG-ONLY mode.  Email that would have been sent: {}", email);
        }
    }

    private String getEmailTemplate(ResourceLoader resourceLoader) {
        // Read as UTF-8 from the classpath. Both a missing resource and a read failure become
        // IllegalStateException, which fails construction of this service.
        var template = resourceLoader.getResource("classpath:email/OverageReport.html");
        if (!template.exists()) {
            throw new IllegalStateException( "Invalid email template filename: " + "OverageReport");
        }
        try (var reader = new InputStreamReader(template.getInputStream(), StandardCharsets.UTF_8)) {
            return IOUtils.toString(reader);
        } catch (IOException e) {
            throw new IllegalStateException( "Failed loading email template: " + "OverageReport", e);
        }
    }

    private String getOverageReportEmailContent(String template, String subscriptionId, Instant fromDate, Instant toDate){
        // Plain literal replacement of every occurrence of each placeholder. {Date} is the send
        // time, and the dates use emailDateFormatter with JVM default zone and locale.
        return template.replace("{subscription_id}", subscriptionId)
                .replace("{Date}", emailDateFormatter.format(Date.from(Instant.now())))
                .replace("{from_date}", emailDateFormatter.format(Date.from(fromDate)))
                .replace("{to_date}", emailDateFormatter.format(Date.from(toDate)));
    }

    /**
     * Mirrors createOverageReport's checks without the payment profile and without rendering.
     * Overage subscriptions are looked up before the enterprise subscription here. A true result
     * only means at least one subscription returned a non-null aggregate; it does not check that
     * the aggregated quantity is above zero.
     */
    public boolean hasOverage(Long fromTimeEpochMs, Long toTimeEpochMs, Contract contract) {
        // Select report template corresponding to report input date range
        Optional<String> templateVersion = getReportTemplateVersion(fromTimeEpochMs, toTimeEpochMs);
        if (templateVersion.isEmpty()) {
            log.warn("Could not find report template version matching the report input fromTimeEpochMs : {} and toTimeEpochMs : {} for billing account : {}"
                    , fromTimeEpochMs, toTimeEpochMs, contract.getAccountId());
            return false;
        }
        // get overage subscriptions for the contract
        Set<OverageSubscription> overageSubscriptions = overageSubscriptionService.find(new ArrayList<>(List.of(contract.getId())), true);
        if (CollectionUtils.isEmpty(overageSubscriptions)) {
            log.warn("Could not find overage subscriptions for the contract with billing account id : {}", contract.getAccountId());
            return false;
        }
        SubscriptionConfig subscriptionConfig = subscriptionConfigService.getSubscriptionConfig(contract.getProductName(), ChargebeePlan.PlanType.Enterprise);
        // get subscription details for entitlement/period details
        Optional<Subscription> enterpriseSubscription = enterpriseSubscriptionService.getSubscription(contract.getProductId(), subscriptionConfig);
        if (enterpriseSubscription.isEmpty()) {
            log.error("Could not get subscription details for enterprise subscription id : {}", contract.getProductId());
            return false;
        }
        var overageSubscriptionsWithEntitlements = mapEntitledQtyToOverageSubscription(enterpriseSubscription.get(), overageSubscriptions);
        List<AggregatedMeteredOverage> overageDataSet = overageSubscriptionsWithEntitlements
                .stream()
                .map(overageSubscription -> getAggregatedMeteredOverage(fromTimeEpochMs, toTimeEpochMs, overageSubscription))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(overageDataSet)) {
            log.warn("Usage/Overage data not found for reporting : {}", contract.getAccountId());
            return false;
        }
        return true;
    }

    @lombok.Value
    public static class Septet {
        String first;
        JRBeanCollectionDataSource second;
        JRBeanCollectionDataSource third;
        String fourth;
        JRBeanCollectionDataSource fifth;
        JRBeanCollectionDataSource sixth;
        String seventh;
    }

    @lombok.Value
    public static class UsageReportRow {
        @NotNull
        Double meteredQuantity;
        @NotNull
        Instant postingDate;
        @NotNull
        List<EnterpriseOverageReportingService.NetworkDetailRow> networkDetails;

    }

    /**
     * Every field is a preformatted string because the templates print these values as they are.
     * Numeric work is done in getUsageReportSummary.
     */
    @lombok.Value
    public static class UsageReportSummary {
        @NotNull
        String componentType;
        @NotNull
        String usedQuantity;
        @NotNull
        String entitledQuantity;
        @NotNull
        String exemptionQuantity;
        @NotNull
        String overageQuantity;
        @NotNull
        String pricePerUnit;
        @NotNull
        String unitOfMeasure;
        @NotNull
        String pricingStrategy;
        @NotNull
        String billingPeriodFrom;
        @NotNull
        String billingPeriodTo;
        @NotNull
        String usedQuantityDisplayText;
        @NotNull
        String overageQuantityDisplayText;
    }

    /**
     * networkName is "" when the notes carried no name after the id, so the field is non-null but
     * may be blank.
     */
    @lombok.Value
    public static class NetworkDetailRow{
        @NotNull
        String networkId;
        @NotNull
        String networkName;
        @NotNull
        String status;
    }

    /**
     * postingDate is a java.util.Date built in the JVM default zone for the chart subreport. It is
     * not validated, unlike the other row types.
     */
    @lombok.Value
    public static class UsageChartRow{
        Double meteredQuantity;
        Date postingDate;
    }
}
