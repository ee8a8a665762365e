/*
 * Builds contract usage reports as PDF files with JasperReports and, on one path, stores them as
 * overage reports. Each public entry point looks up the cached subscription for the contract's
 * product and loads the period's daily usage. It logs whether any metered item exceeds its
 * entitlement, then turns each configured metered item into one report section. A master template
 * is filled, its subreports reading those sections through parameters, and exported to bytes.
 * createUsageReport then soft-deletes any active report for the same contract and month before
 * inserting the new one, while the two byte-returning entry points persist nothing.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.billing.config.NetSuiteItemConfiguration;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.contract.Provider;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.overage.OverageReportRepository;
import io.taltenor.billing.domain.subscription.SubscriptionCacheRepository;
import io.taltenor.billing.domain.subscription.entitlement.OverageCheckResult;
import io.taltenor.billing.domain.subscription.entitlement.SubscriptionEntitlementRepository;
import io.taltenor.billing.domain.subscription.entitlement.SubscriptionPriceTier;
import io.taltenor.billing.domain.usage.tracking.DailyUsage;
import io.taltenor.billing.domain.usage.tracking.DailyUsageRepository;
import io.taltenor.billing.domain.usage.tracking.DailyUsageResourceDetail;
import io.taltenor.billing.domain.usage.tracking.DailyUsageResourceDetailRepository;
import io.taltenor.billing.external.netsuite.domain.LineItemsItem;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Holds only final repository references; the compiled templates, the logo and the
 * per-network-count template cache are static and shared by every instance.
 */
@Slf4j
@Service
public class UsageReportPdfGenerator {

    /**
     * Metered-item key that switches the submitted quantity from a max-of-daily-totals rule to a
     * plain sum, and selects the data-specific headings, captions and notes.
     */
    private static final String COMPONENT_DATA = "dataGb";
    /**
     * Column names used in repository filters; the posting date column appears twice in each query
     * to give an inclusive lower and an inclusive upper bound.
     */
    private static final String COLUMN_POSTING_DATE = "postingDate";
    private static final String COLUMN_CONTRACT_ID = "contractId";
    private static final String COLUMN_ROOT_ACCOUNT_ID = "rootAccountId";
    /**
     * Metered-item key that turns on calendar-day backfill of the network facts, selects the
     * deployment wording, and sets the last flag of each Septet.
     */
    private static final String COMPONENT_NETWORK = "network";

    /**
     * Loaded during class initialization; a missing resource makes requireNonNull throw
     * NullPointerException, which is not an IOException, so it escapes the catch and fails class
     * initialization just as the wrapped IOException does.
     */
    private static final BufferedImage logoImage = loadLogo();

    private static BufferedImage loadLogo() {
        try {
            return ImageIO.read(Objects.requireNonNull(
                UsageReportPdfGenerator.class.getResource("/report-templates/netfoundrylogo.png")));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load report logo for NetSuite usage report", e);
        }
    }

    /**
     * Compiled in the static block below; a failure to read or compile any template throws there,
     * so the class never initializes with only some templates in place.
     */
    private static final JasperReport USAGE_REPORT_TEMPLATE;
    private static final JasperReport SUBMISSION_SUMMARY_TEMPLATE;
    private static final JasperReport ENTITLEMENT_SNAPSHOT_TEMPLATE;
    private static final JasperReport TIMESERIES_TEMPLATE;

    // Raw JRXML of the component crosstab. It is compiled once per network count, with the
    // column widths substituted into the source before compiling.
    private static final String COMPONENT_TEMPLATE_SOURCE;
    /**
     * Keyed by the clamped network count, which is always at least 1; computeIfAbsent on a
     * ConcurrentHashMap runs the compiler at most once per key while the entry exists.
     */
    private static final Map<Integer, JasperReport> COMPONENT_TEMPLATE_CACHE = new ConcurrentHashMap<>();

    // Crosstab column geometry. The date column starts at 80pt and the total column at 70pt.
    // The middle section (535 - 80 - 70 = 385pt) is divided by networkCount, with each network
    // column capped at 140pt; any leftover is split between the date and total columns.
    private static final int CROSSTAB_DATE_COL_BASE = 80;
    private static final int CROSSTAB_TOTAL_COL_BASE = 70;
    private static final int CROSSTAB_MAX_NETWORK_COL = 140;
    private static final int CROSSTAB_AVAILABLE_WIDTH = 535;
    /**
     * Prefix of a JRXML width attribute; patching matches the whole attribute text, so width="190"
     * is not affected by the search for width="90".
     */
    private static final String WIDTH_ATTR = "width=\"";

    /**
     * Log message templates shared by the three public entry points, which repeat the same
     * early-exit checks.
     */
    private static final String LOG_SUBSCRIPTION_NOT_FOUND = "NetSuite subscription not found in cache for productId: {} contractId: {}";
    private static final String LOG_NO_DAILY_USAGE_FOUND = "No DailyUsage records found for contractId: {} in period {} - {}";
    private static final String LOG_NO_OVERAGE_FOUND = "No overage found for contractId: {} subscriptionId: {}";
    /**
     * Accepts only unsigned decimal digits; a blank value, a sign or a decimal point all leave the
     * minimum usage days at 0.
     */
    private static final String MIN_USAGE_DAYS_PATTERN = "^[0-9]+$";

    /**
     * Fixed-layout templates used only by generatePdfReportWithoutNetworkLevelBreakUp; the legacy
     * component subreport is compiled once and never resized.
     */
    private static final JasperReport LEGACY_USAGE_REPORT_TEMPLATE;
    private static final JasperReport LEGACY_SUBMISSION_SUMMARY_TEMPLATE;
    private static final JasperReport LEGACY_COMPONENT_TEMPLATE;

    static {
        // ClassLoader lookups take resource paths without a leading slash, unlike the
        // Class.getResource call used for the logo.
        var loader = UsageReportPdfGenerator.class.getClassLoader();
        try {
            USAGE_REPORT_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/netsuite_usage_report_v1.jrxml"));
            SUBMISSION_SUMMARY_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/netsuite_submission_summary_v1.jrxml"));
            ENTITLEMENT_SNAPSHOT_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/netsuite_entitlement_snapshot_v1.jrxml"));
            TIMESERIES_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/overage_timeseries_v2.jrxml"));
            // Kept as text rather than compiled, so compileComponentTemplate can substitute column
            // widths first; it is decoded as UTF-8 so the replacements work on characters.
            COMPONENT_TEMPLATE_SOURCE = new String(
                loader.getResourceAsStream("report-templates/component_overage_v2.jrxml").readAllBytes(),
                StandardCharsets.UTF_8);
            // Legacy historic-report templates — fixed layout regardless of network count.
            LEGACY_USAGE_REPORT_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/netsuite_usage_report_v1_legacy.jrxml"));
            LEGACY_SUBMISSION_SUMMARY_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/netsuite_submission_summary_v1_legacy.jrxml"));
            LEGACY_COMPONENT_TEMPLATE = JasperCompileManager.compileReport(
                loader.getResourceAsStream("report-templates/component_overage_v2_legacy.jrxml"));
        } catch (JRException | IOException e) {
            throw new IllegalStateException("Unable to init NetSuite usage report templates", e);
        }
    }

    // Returns a JasperReport sized for the given network count. Cached per network count so
    // repeated reports reuse the compiled template.
    public static JasperReport resolveComponentTemplate(Integer networkCount) {
        // Null, zero and negative counts all become 1, which also keeps the division in
        // compileComponentTemplate from dividing by zero; for example, null gives 1, 0 gives
        // max(1, 0) = 1, and 4 stays 4.
        int safeCount = Math.max(1, networkCount == null ? 1 : networkCount);
        return COMPONENT_TEMPLATE_CACHE.computeIfAbsent(safeCount, UsageReportPdfGenerator::compileComponentTemplate);
    }

    private static JasperReport compileComponentTemplate(int networkCount) {
        // Worked example for 3 networks: middle = 535 - 80 - 70 = 385, network = min(140, 385 / 3)
        // = 128, leftover = 385 - 384 = 1, date = 80 + 0 = 80, total = 70 + 1 = 71. For 1 network:
        // network = 140, leftover = 245, date = 80 + 122 = 202, total = 70 + 123 = 193.
        int middleWidth = CROSSTAB_AVAILABLE_WIDTH - CROSSTAB_DATE_COL_BASE - CROSSTAB_TOTAL_COL_BASE;
        int networkColWidth = Math.min(CROSSTAB_MAX_NETWORK_COL, middleWidth / networkCount);
        int leftover = middleWidth - networkColWidth * networkCount;
        int dateColWidth = CROSSTAB_DATE_COL_BASE + leftover / 2;
        int totalColWidth = CROSSTAB_TOTAL_COL_BASE + (leftover - leftover / 2);

        // String.replace rewrites every occurrence, so every element in the source whose width is
        // 90, 50 or 60 takes the date, network or total width respectively, not only the first
        // match.
        String patched = COMPONENT_TEMPLATE_SOURCE
            .replace(WIDTH_ATTR + "90\"", WIDTH_ATTR + dateColWidth + "\"")
            .replace(WIDTH_ATTR + "50\"", WIDTH_ATTR + networkColWidth + "\"")
            .replace(WIDTH_ATTR + "60\"", WIDTH_ATTR + totalColWidth + "\"");

        try {
            // If compilation throws, the exception leaves computeIfAbsent without storing a
            // mapping, so a later call for the same count tries to compile again.
            return JasperCompileManager.compileReport(
                new ByteArrayInputStream(patched.getBytes(StandardCharsets.UTF_8)));
        } catch (JRException e) {
            throw new IllegalStateException(
                "Unable to compile component_overage_v2 crosstab for networkCount: " + networkCount, e);
        }
    }
    private final DailyUsageRepository dailyUsageRepository;
    private final DailyUsageResourceDetailRepository dailyUsageResourceDetailRepository;
    private final OverageReportRepository overageReportRepository;
    private final SubscriptionCacheRepository subscriptionCacheRepository;
    /**
     * Serves both the per-item overage check and the tier listing behind the entitlement snapshot.
     */
    private final SubscriptionEntitlementRepository entitlementPlanRepository;

    public UsageReportPdfGenerator(
        DailyUsageRepository dailyUsageRepository,
        DailyUsageResourceDetailRepository dailyUsageResourceDetailRepository,
        OverageReportRepository overageReportRepository,
        SubscriptionCacheRepository subscriptionCacheRepository,
        SubscriptionEntitlementRepository entitlementPlanRepository
    ) {
        this.dailyUsageRepository = dailyUsageRepository;
        this.dailyUsageResourceDetailRepository = dailyUsageResourceDetailRepository;
        this.overageReportRepository = overageReportRepository;
        this.subscriptionCacheRepository = subscriptionCacheRepository;
        this.entitlementPlanRepository = entitlementPlanRepository;
    }

    /**
     * Returns null when the subscription is not cached, no usage is found, no metered item is
     * configured, or rendering yields no bytes; otherwise it returns the newly created report row.
     */
    public OverageReport createUsageReport(
        Long fromTimeEpochMs,
        Long toTimeEpochMs,
        Contract contract,
        String usageDate,
        NetSuiteItemConfiguration netSuiteItemConfiguration
    ) {
        log.info("Generating NetSuite usage report for contractId: {} period: {} - {}",
            contract.getId(), Instant.ofEpochMilli(fromTimeEpochMs), Instant.ofEpochMilli(toTimeEpochMs));

        // Subscriptions are cached by the contract's product id, and the same id is later passed
        // as SUBSCRIPTION_ID and used for the entitlement lookups.
        Optional<NetSuiteSubscription> netSuiteSubscription = subscriptionCacheRepository.getSubscription(contract.getProductId());
        if (netSuiteSubscription.isEmpty()) {
            log.warn(LOG_SUBSCRIPTION_NOT_FOUND, contract.getProductId(), contract.getId());
            return null;
        }

        // Also comes back empty for a trial contract whose usage belongs to another root account,
        // which ends the call here with null.
        Set<DailyUsage> allDailyUsages = fetchDailyUsages(contract, fromTimeEpochMs, toTimeEpochMs);
        if (CollectionUtils.isEmpty(allDailyUsages)) {
            log.warn(LOG_NO_DAILY_USAGE_FOUND, contract.getId(), fromTimeEpochMs, toTimeEpochMs);
            return null;
        }

        // The overage result is only logged; the report is built and saved whether or not any
        // overage exists.
        if (!hasAnyOverage(contract, allDailyUsages, netSuiteItemConfiguration, netSuiteSubscription.get())) {
            log.info(LOG_NO_OVERAGE_FOUND, contract.getId(), contract.getProductId());
        }

        JRBeanCollectionDataSource dataSource = buildUsageReportDataSource(
            contract, allDailyUsages, fromTimeEpochMs, toTimeEpochMs, usageDate, netSuiteItemConfiguration, netSuiteSubscription.get()
        );
        // Null here means every metered item in the usage lacked an entry in the item
        // configuration, so there was no section to render.
        if (dataSource == null) {
            log.warn("No usage data found for NetSuite usage report, contractId: {}", contract.getId());
            return null;
        }

        byte[] pdfBytes = generatePdf(contract, dataSource, netSuiteSubscription.get(), fromTimeEpochMs, toTimeEpochMs);
        // generatePdf catches JRException and returns an empty array instead of throwing, so an
        // empty result is the only sign of a rendering failure.
        if (ArrayUtils.isEmpty(pdfBytes)) {
            log.error("PDF generation failed for NetSuite usage report, contractId: {}", contract.getId());
            return null;
        }

        // The label comes only from the start instant's month and year in UTC; the end of the
        // period does not affect which stored report is replaced.
        String billingPeriod = toBillingPeriod(fromTimeEpochMs);
        return saveOrUpdate(pdfBytes, billingPeriod, contract);
    }

    /**
     * Generates the PDF byte array for the NetSuite usage report without persisting it.
     *
     * @return PDF bytes, or {@code null} if subscription/usage data is absent
     */
    public byte[] generatePdfBytes(
        Long fromTimeEpochMs,
        Long toTimeEpochMs,
        Contract contract,
        String usageDate,
        NetSuiteItemConfiguration netSuiteItemConfiguration
    ) {
        // Runs the same checks and builders as createUsageReport but stops after rendering:
        // nothing is saved, and a rendering failure comes back as an empty array rather than null.
        log.info("Generating NetSuite usage report PDF for contractId: {} period: {} - {}",
            contract.getId(), Instant.ofEpochMilli(fromTimeEpochMs), Instant.ofEpochMilli(toTimeEpochMs));

        Optional<NetSuiteSubscription> netSuiteSubscription = subscriptionCacheRepository.getSubscription(contract.getProductId());
        if (netSuiteSubscription.isEmpty()) {
            log.warn(LOG_SUBSCRIPTION_NOT_FOUND, contract.getProductId(), contract.getId());
            return null;
        }

        Set<DailyUsage> allDailyUsages = fetchDailyUsages(contract, fromTimeEpochMs, toTimeEpochMs);
        if (CollectionUtils.isEmpty(allDailyUsages)) {
            log.warn(LOG_NO_DAILY_USAGE_FOUND, contract.getId(), fromTimeEpochMs, toTimeEpochMs);
            return null;
        }

        if (!hasAnyOverage(contract, allDailyUsages, netSuiteItemConfiguration, netSuiteSubscription.get())) {
            log.info(LOG_NO_OVERAGE_FOUND, contract.getId(), contract.getProductId());
        }

        JRBeanCollectionDataSource dataSource = buildUsageReportDataSource(
            contract, allDailyUsages, fromTimeEpochMs, toTimeEpochMs, usageDate, netSuiteItemConfiguration,
            netSuiteSubscription.get()
        );
        if (dataSource == null) {
            log.warn("No usage data found for NetSuite usage report PDF, contractId: {}", contract.getId());
            return null;
        }

        return generatePdf(contract, dataSource, netSuiteSubscription.get(), fromTimeEpochMs, toTimeEpochMs);
    }

    /**
     * Generates the PDF using the pre-network-breakdown logic and the legacy templates
     * (buildUsageReportDataSourceHistoricLegacy / generatePdfHistoricLegacy).
     *
     * @return PDF bytes, or {@code null} if subscription/usage data is absent
     */
    public byte[] generatePdfReportWithoutNetworkLevelBreakUp(
        Long fromTimeEpochMs,
        Long toTimeEpochMs,
        Contract contract,
        String usageDate,
        NetSuiteItemConfiguration netSuiteItemConfiguration
    ) {
        // Same lookups and checks as the other entry points; only the section builder and the
        // templates differ.
        log.info("Generating NetSuite usage report PDF (historic pre-network-breakdown logic) for contractId: {} period: {} - {}",
            contract.getId(), Instant.ofEpochMilli(fromTimeEpochMs), Instant.ofEpochMilli(toTimeEpochMs));

        Optional<NetSuiteSubscription> netSuiteSubscription = subscriptionCacheRepository.getSubscription(contract.getProductId());
        if (netSuiteSubscription.isEmpty()) {
            log.warn(LOG_SUBSCRIPTION_NOT_FOUND, contract.getProductId(), contract.getId());
            return null;
        }

        Set<DailyUsage> allDailyUsages = fetchDailyUsages(contract, fromTimeEpochMs, toTimeEpochMs);
        if (CollectionUtils.isEmpty(allDailyUsages)) {
            log.warn(LOG_NO_DAILY_USAGE_FOUND, contract.getId(), fromTimeEpochMs, toTimeEpochMs);
            return null;
        }

        if (!hasAnyOverage(contract, allDailyUsages, netSuiteItemConfiguration, netSuiteSubscription.get())) {
            log.info(LOG_NO_OVERAGE_FOUND, contract.getId(), contract.getProductId());
        }

        // This builder does not take the contract, and its detail rows come from the notes text of
        // each usage rather than from stored resource details.
        JRBeanCollectionDataSource dataSource = buildUsageReportDataSourceHistoricLegacy(
            allDailyUsages, fromTimeEpochMs, toTimeEpochMs, usageDate, netSuiteItemConfiguration, netSuiteSubscription.get()
        );
        if (dataSource == null) {
            log.warn("No usage data found for NetSuite usage report PDF, contractId: {}", contract.getId());
            return null;
        }

        // Uses the legacy master template, which does not receive the billing period parameters.
        return generatePdfHistoricLegacy(contract, dataSource, netSuiteSubscription.get());
    }

    private JRBeanCollectionDataSource buildUsageReportDataSourceHistoricLegacy(
        Set<DailyUsage> allDailyUsages,
        Long fromTimeEpochMs,
        Long toTimeEpochMs,
        String usageDate,
        NetSuiteItemConfiguration netSuiteItemConfiguration,
        NetSuiteSubscription netSuiteSubscription
    ) {
        // One entry per distinct metered item; each entry becomes at most one report section.
        Map<String, Set<DailyUsage>> byMeteredItem = allDailyUsages.stream()
            .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));
        Map<String, List<String>> suiteItemConfig = netSuiteItemConfiguration.getSuiteItemConfig();

        List<LegacySeptet> sections = new ArrayList<>();

        byMeteredItem.forEach((meteredItem, dailyUsages) -> {
            List<String> displayNames = suiteItemConfig.get(meteredItem);
            // Metered items without display names in the configuration are left out of the report,
            // not failed on.
            if (CollectionUtils.isEmpty(displayNames)) {
                log.warn("No NetSuite item config for meteredItem: {}, skipping in report", meteredItem);
                return;
            }

            // Takes the first subscription line item whose display name is configured for this
            // metered item; a value of " 3 " gives 3, while "3.5", null or no matching line item
            // gives 0.
            int minUsageDays = netSuiteSubscription.getSubscription() == null ? 0
                : netSuiteSubscription.getSubscription().getLineItems().stream()
                    .filter(li -> displayNames.contains(li.getDisplayName()))
                    .findFirst()
                    .map(LineItemsItem::getMinUsageDays)
                    .map(String::trim)
                    .filter(d -> d.matches(MIN_USAGE_DAYS_PATTERN))
                    .map(Integer::parseInt)
                    .orElse(0);

            double submittedQty = computeSubmittedQuantity(meteredItem, dailyUsages, minUsageDays);

            NetSuiteUsageSubmissionSummary summary = new NetSuiteUsageSubmissionSummary(
                meteredItem,
                Instant.ofEpochMilli(fromTimeEpochMs).toString(),
                Instant.ofEpochMilli(toTimeEpochMs).toString(),
                String.valueOf(submittedQty),
                usageDate,
                buildAggregationMethod(meteredItem, minUsageDays),
                buildDisplayText(meteredItem, minUsageDays)
            );

            // Two separate data sources over the same single summary, because each subreport reads
            // through its own source and one instance cannot be read twice.
            JRBeanCollectionDataSource summaryDs = new JRBeanCollectionDataSource(Collections.singletonList(summary));
            JRBeanCollectionDataSource summaryDs2 = new JRBeanCollectionDataSource(Collections.singletonList(summary));
            // Seven fields in template order: section header, two summary sources, sub-header,
            // per-day detail rows, chart rows and the notes text.
            sections.add(new LegacySeptet(
                buildSectionHeader(meteredItem),
                summaryDs,
                summaryDs2,
                buildSubSectionHeader(meteredItem),
                new JRBeanCollectionDataSource(buildDetailRowsHistoricLegacy(dailyUsages)),
                new JRBeanCollectionDataSource(buildChartRows(dailyUsages)),
                buildNotes(meteredItem, minUsageDays)
            ));
        });

        // Null tells the caller that no section was produced.
        if (sections.isEmpty()) return null;
        return new JRBeanCollectionDataSource(sections);
    }

    private List<LegacyUsageReportRow> buildDetailRowsHistoricLegacy(Set<DailyUsage> dailyUsages) {
        // Usage is grouped by posting date truncated to the UTC day, so several records on one day
        // merge into a single row, ordered by day.
        List<LegacyUsageReportRow> rows = dailyUsages.stream()
            .collect(Collectors.groupingBy(du -> du.getPostingDate().truncatedTo(ChronoUnit.DAYS)))
            .entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(e -> {
                // The row's quantity is the sum of all metered quantities posted that day.
                double totalQty = e.getValue().stream().mapToDouble(DailyUsage::getMeteredQuantity).sum();
                // Rows parsed from notes carry no quantity; they list the networks named in each
                // record's notes.
                List<NetworkDetailRow> networks = e.getValue().stream()
                    .flatMap(du -> parseNetworkInfo(du.getNotes()).stream())
                    .collect(Collectors.toList());
                return new LegacyUsageReportRow(totalQty, e.getKey(), networks);
            })
            .collect(Collectors.toList());

        // When any day rows exist, a zero-quantity row stamped with the current instant and no
        // networks is placed at index 0, ahead of the dated rows.
        if (!rows.isEmpty()) {
            rows.add(0, new LegacyUsageReportRow(0.0, Instant.now(), Collections.emptyList()));
        }
        return rows;
    }

    private byte[] generatePdfHistoricLegacy(
        Contract contract,
        JRBeanCollectionDataSource dataSource,
        NetSuiteSubscription netSuiteSubscription
    ) {
        try {
            // The customer shown is the subscription's billing account name when it is present and
            // not blank, otherwise the contract's account id.
            var customer = netSuiteSubscription.getSubscription() == null ? contract.getAccountId().toString()
                : Optional.ofNullable(netSuiteSubscription.getSubscription().getBillingAccountName())
                .filter(s -> !s.isBlank()).orElseGet(() -> contract.getAccountId().toString());

            Map<String, Object> params = new HashMap<>();
            params.put("LOGO", logoImage);
            // Every provider other than SUITEBILLING is rendered as a trial.
            params.put("IS_TRIAL", contract.getProvider() != Provider.SUITEBILLING);
            params.put("ENTITLEMENT_SNAPSHOT", buildEntitlementSnapshotDataSource(contract.getProductId()));
            params.put("USAGES_BY_COMPONENT", dataSource);
            params.put("SUBSCRIPTION_ID", contract.getProductId());
            params.put("BILLING_ACCOUNT_ID", contract.getAccountId().toString());
            params.put("CUSTOMER", customer);
            params.put("SUBREPORT_ES_INPUT_STREAM", ENTITLEMENT_SNAPSHOT_TEMPLATE);
            params.put("SUBREPORT_NS_INPUT_STREAM", LEGACY_SUBMISSION_SUMMARY_TEMPLATE);
            params.put("SUBREPORT_OT_INPUT_STREAM", TIMESERIES_TEMPLATE);
            // The legacy component subreport is passed in directly; the current path in
            // generatePdf does not set this parameter.
            params.put("SUBREPORT_CO_INPUT_STREAM", LEGACY_COMPONENT_TEMPLATE);

            // JREmptyDataSource with its default single record makes the master report render
            // once, with all its content coming from parameters.
            JasperPrint jasperPrint = JasperFillManager.fillReport(LEGACY_USAGE_REPORT_TEMPLATE, params, new JREmptyDataSource());

            var out = new ByteArrayOutputStream();
            JasperExportManager.exportReportToPdfStream(jasperPrint, out);
            return out.toByteArray();
        } catch (JRException e) {
            log.error("Historic-legacy PDF generation failed for NetSuite usage report, contractId: {}", contract.getId(), e);
            // An empty array rather than null, matching generatePdf so callers can test both with
            // ArrayUtils.isEmpty.
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    // Usages of a trial account that belongs to another root account are excluded here; they are
    // fetched by the root account's rootAccountId and reported in that account's PDF.
    private Set<DailyUsage> fetchDailyUsages(Contract contract, Long fromTimeEpochMs, Long toTimeEpochMs) {
        // Enterprise contracts query by root account id, so usage from every account under this
        // root falls into one report.
        if (Provider.SUITEBILLING == contract.getProvider()) {
            log.info("Fetching DailyUsage by rootAccountId: {} for enterprise contract: {}",
                contract.getAccountId(), contract.getId());
            return dailyUsageRepository.find(FlatWhere.all(
                COLUMN_ROOT_ACCOUNT_ID, contract.getAccountId(),
                COLUMN_POSTING_DATE, Operators.gteq(Instant.ofEpochMilli(fromTimeEpochMs)),
                COLUMN_POSTING_DATE, Operators.lteq(Instant.ofEpochMilli(toTimeEpochMs))
            ));
        }

        // This first query, by contract id, only serves to decide whether the account reports
        // under a different root.
        Set<DailyUsage> contractUsages = dailyUsageRepository.find(FlatWhere.all(
            COLUMN_CONTRACT_ID, contract.getId(),
            COLUMN_POSTING_DATE, Operators.gteq(Instant.ofEpochMilli(fromTimeEpochMs)),
            COLUMN_POSTING_DATE, Operators.lteq(Instant.ofEpochMilli(toTimeEpochMs))
        ));

        // One record whose root account differs from the contract's account is enough; records
        // with a null root account are ignored for this test.
        boolean isChildOfEnterprise = contractUsages.stream()
                .anyMatch(u -> u.getRootAccountId() != null &&
                        !u.getRootAccountId().equals(contract.getAccountId()));

        if (isChildOfEnterprise) {
            log.info("Skipping PDF for contractId: {} — trial account is a child of enterprise, usage included in parent PDF", contract.getId());
            // An empty set makes every caller return null, so no PDF is produced for this
            // contract.
            return Set.of();
        }

        log.info("Fetching DailyUsage by rootAccountId: {} for trial contract: {}",
            contract.getAccountId(), contract.getId());
        // Widens the query to all usage whose root account is this contract's account, so the
        // result can include records beyond those tied to this contract id.
        return dailyUsageRepository.find(FlatWhere.all(
            COLUMN_ROOT_ACCOUNT_ID, contract.getAccountId(),
            COLUMN_POSTING_DATE, Operators.gteq(Instant.ofEpochMilli(fromTimeEpochMs)),
            COLUMN_POSTING_DATE, Operators.lteq(Instant.ofEpochMilli(toTimeEpochMs))
        ));
    }

    private JRBeanCollectionDataSource buildUsageReportDataSource(
        Contract contract,
        Set<DailyUsage> allDailyUsages,
        Long fromTimeEpochMs,
        Long toTimeEpochMs,
        String usageDate,
        NetSuiteItemConfiguration netSuiteItemConfiguration,
        NetSuiteSubscription netSuiteSubscription
    ) {
        // Same grouping as the legacy builder; the set per item is used both for the submitted
        // quantity and for the network facts.
        Map<String, Set<DailyUsage>> byMeteredItem = allDailyUsages.stream()
            .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));
        Map<String, List<String>> suiteItemConfig = netSuiteItemConfiguration.getSuiteItemConfig();

        List<Septet> sections = new ArrayList<>();

        byMeteredItem.forEach((meteredItem, dailyUsages) -> {
            List<String> displayNames = suiteItemConfig.get(meteredItem);
            if (CollectionUtils.isEmpty(displayNames)) {
                log.warn("No NetSuite item config for meteredItem: {}, skipping in report", meteredItem);
                return;
            }

            // The same minimum-usage-days derivation as in the legacy builder, so both layouts
            // report the same submitted quantity for an item.
            int minUsageDays = netSuiteSubscription.getSubscription() == null ? 0
                : netSuiteSubscription.getSubscription().getLineItems().stream()
                    .filter(li -> displayNames.contains(li.getDisplayName()))
                    .findFirst()
                    .map(LineItemsItem::getMinUsageDays)
                    .map(String::trim)
                    .filter(d -> d.matches(MIN_USAGE_DAYS_PATTERN))
                    .map(Integer::parseInt)
                    .orElse(0);

            double submittedQty = computeSubmittedQuantity(meteredItem, dailyUsages, minUsageDays);
            // Computed once because both the summary row and the pivot caption show it.
            String aggregationMethod = buildAggregationMethod(meteredItem, minUsageDays);

            NetSuiteUsageSubmissionSummary summary = new NetSuiteUsageSubmissionSummary(
                meteredItem,
                Instant.ofEpochMilli(fromTimeEpochMs).toString(),
                Instant.ofEpochMilli(toTimeEpochMs).toString(),
                String.valueOf(submittedQty),
                usageDate,
                aggregationMethod,
                buildDisplayText(meteredItem, minUsageDays)
            );

            // Separate instances for the two subreports that read the summary, since each source
            // is read through only once.
            JRBeanCollectionDataSource summaryDs = new JRBeanCollectionDataSource(Collections.singletonList(summary));
            JRBeanCollectionDataSource summaryDs2 = new JRBeanCollectionDataSource(Collections.singletonList(summary));
            // Facts are built from stored resource details where they exist and from notes
            // otherwise; network items also get placeholder days.
            List<NetworkDailyUsageFact> networkDailyFacts = buildNetworkDailyFacts(dailyUsages, meteredItem, fromTimeEpochMs, toTimeEpochMs);
            // Counts distinct network names; placeholder days reuse an existing name, so they
            // never raise the count. With no facts the count is 0, which resolveComponentTemplate
            // turns into 1.
            int networkCount = (int) networkDailyFacts.stream()
                .map(NetworkDailyUsageFact::getNetworkName)
                .distinct()
                .count();

            // Field order: header, two summary sources, sub-header, network facts, chart rows,
            // notes, network count, data flag, pivot heading, pivot caption and network flag.
            sections.add(new Septet(
                buildSectionHeader(meteredItem),
                summaryDs,
                summaryDs2,
                buildSubSectionHeader(meteredItem),
                new JRBeanCollectionDataSource(networkDailyFacts),
                new JRBeanCollectionDataSource(buildChartRows(dailyUsages)),
                buildNotes(meteredItem, minUsageDays),
                networkCount,
                COMPONENT_DATA.equals(meteredItem),
                buildPivotedHeading(meteredItem),
                buildPivotedCaption(meteredItem, aggregationMethod, submittedQty),
                COMPONENT_NETWORK.equals(meteredItem)
            ));
        });

        // Null signals that no metered item had configuration, and the caller stops without
        // rendering.
        if (sections.isEmpty()) return null;
        return new JRBeanCollectionDataSource(sections);
    }

    /**
     * Returns true at the first configured metered item whose submitted quantity the entitlement
     * repository reports as an overage; items without configuration or without a matching line
     * item are skipped.
     */
    private boolean hasAnyOverage(Contract contract, Set<DailyUsage> allDailyUsages, NetSuiteItemConfiguration netSuiteItemConfiguration, NetSuiteSubscription netSuiteSubscription) {
        Map<String, Set<DailyUsage>> byMeteredItem = allDailyUsages.stream()
            .collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));
        Map<String, List<String>> suiteItemConfig = netSuiteItemConfiguration.getSuiteItemConfig();

        for (Map.Entry<String, Set<DailyUsage>> entry : byMeteredItem.entrySet()) {
            String meteredItem = entry.getKey();
            Set<DailyUsage> dailyUsages = entry.getValue();

            List<String> displayNames = suiteItemConfig.get(meteredItem);
            if (CollectionUtils.isEmpty(displayNames)) continue;
            // With no subscription body there are no line items to match, so the check ends as no
            // overage.
            if (netSuiteSubscription.getSubscription() == null) return false;
            Optional<LineItemsItem> lineItem = netSuiteSubscription.getSubscription().getLineItems().stream()
                .filter(li -> displayNames.contains(li.getDisplayName()))
                .findFirst();
            if (lineItem.isEmpty()) continue;

            // Parsed the same way as in the section builders: trimmed digits only, 0 otherwise.
            int minUsageDays = Optional.of(lineItem.get())
                .map(LineItemsItem::getMinUsageDays)
                .map(String::trim)
                .filter(d -> d.matches(MIN_USAGE_DAYS_PATTERN))
                .map(Integer::parseInt)
                .orElse(0);
            double submittedQty = computeSubmittedQuantity(meteredItem, dailyUsages, minUsageDays);

            // The check is keyed by the product id and the matched line item's display name;
            // BigDecimal.valueOf uses the double's canonical string form, so 7.0 is passed as 7.0.
            Optional<OverageCheckResult> result = entitlementPlanRepository.checkOverage(
                contract.getProductId(), lineItem.get().getDisplayName(), BigDecimal.valueOf(submittedQty)
            );
            // An empty result counts as no overage for this item, and the loop goes on to the next
            // one.
            if (result.isPresent() && result.get().isHasOverage()) {
                log.info("Overage detected for contractId: {} meteredItem: {} submittedQty: {} entitlement: {}",
                    contract.getId(), meteredItem, submittedQty, result.get().getEntitlementQuantity());
                return true;
            }
        }
        return false;
    }

    /**
     * For the data item the result is the plain sum of all quantities. Otherwise it is the largest
     * daily total reached or exceeded on at least minUsageDays posting dates; empty input yields
     * 0.0.
     */
    private double computeSubmittedQuantity(String meteredItem, Set<DailyUsage> dailyUsages, int minUsageDays) {
        if (COMPONENT_DATA.equals(meteredItem)) {
            return dailyUsages.stream().mapToDouble(DailyUsage::getMeteredQuantity).sum();
        }
        // Highest per-posting-date total that was reached or exceeded on at least minUsageDays posting dates
        Map<Instant, Double> dailyTotals = dailyUsages.stream()
            .collect(Collectors.groupingBy(DailyUsage::getPostingDate, Collectors.summingDouble(DailyUsage::getMeteredQuantity)));

        // Maps each daily total to how many daily totals are at least as large. Totals 5, 8, 8 and
        // 3 give 5→3, 8→2 and 3→4; equal totals share a key and have the same count, so the merge
        // function keeps one.
        Map<Double, Long> occurrenceMap = dailyTotals.values().stream()
            .mapToDouble(Double::doubleValue)
            .mapToObj(qty -> new AbstractMap.SimpleEntry<>(qty, dailyTotals.values().stream().mapToDouble(Double::doubleValue).filter(other -> qty <= other).count()))
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (a, b) -> b));

        // With minUsageDays 2 all three keys pass and 8 is returned; with 3 only 5 and 3 pass,
        // giving 5; with 0 every key passes, giving the largest daily total.
        return occurrenceMap.entrySet().stream()
            .filter(e -> e.getValue() >= minUsageDays)
            .max(Map.Entry.comparingByKey())
            .map(Map.Entry::getKey)
            .orElse(0.0);
    }

    /**
     * For example, 3 days gives "Max of Daily Avg (>= 3 days)", and 0 days gives "Max of Daily
     * Average".
     */
    private String buildAggregationMethod(String meteredItem, int minUsageDays) {
        if (COMPONENT_DATA.equals(meteredItem)) return "Sum Daily Usage";
        return minUsageDays > 0
            ? "Max of Daily Avg (>= " + minUsageDays + " days)"
            : "Max of Daily Average";
    }

    /**
     * Short text shown beside the submitted quantity; the data item ignores minUsageDays.
     */
    private String buildDisplayText(String meteredItem, int minUsageDays) {
        if (COMPONENT_DATA.equals(meteredItem)) return "(Sum Daily Usage)";
        return minUsageDays > 0 ? "(Max of Regd >= " + minUsageDays + " day(s))" : "(Max of Daily Average)";
    }

    /**
     * "network" gives "Usage Submission Details For Networks"; the plural is formed by appending
     * "s" to the capitalized key.
     */
    private String buildSectionHeader(String meteredItem) {
        return "Usage Submission Details For " + capitalize(meteredItem) + "s";
    }

    /**
     * Data, network and all other items each have their own wording; only the data item does not
     * use the capitalized key.
     */
    private String buildSubSectionHeader(String meteredItem) {
        if (COMPONENT_DATA.equals(meteredItem)) return "Daily Sum Utilisation Of Data";
        if (COMPONENT_NETWORK.equals(meteredItem)) return "Daily Average deployment Of " + capitalize(meteredItem) + "s";
        return "Daily Average Utilisation Of " + capitalize(meteredItem) + "s";
    }

    // Heading for the per-network pivot table of a section.
    private String buildPivotedHeading(String meteredItem) {
        if (COMPONENT_DATA.equals(meteredItem)) return capitalize(meteredItem) + "s — Daily Sum Utilisation";
        if (COMPONENT_NETWORK.equals(meteredItem)) return capitalize(meteredItem) + "s — Daily Average deployment";
        return capitalize(meteredItem) + "s — Daily Average Utilisation";
    }

    // Caption for the pivot table, restating the aggregation method and submitted quantity.
    private String buildPivotedCaption(String meteredItem, String aggregationMethod, double submittedQty) {
        // The data item shows the raw double, such as 12.5, while other items are rounded to a
        // whole number, so 7.6 is shown as 8.
        String qtyDisplay = COMPONENT_DATA.equals(meteredItem)
            ? String.valueOf(submittedQty)
            : String.valueOf(Math.round(submittedQty));
        return "Aggregation method: <b>" + aggregationMethod + "</b>"
            + " · Submitted quantity: <b>" + qtyDisplay + "</b>";
    }

    /**
     * Checks run in order: data first, then network with a day minimum, any item with a day
     * minimum, network without one, and finally the generic text.
     */
    private String buildNotes(String meteredItem, int minUsageDays) {
        if (COMPONENT_DATA.equals(meteredItem)) {
            return "The Submitted Quantity is the SUM of daily data utilisation for the billing period";
        }
        if (COMPONENT_NETWORK.equals(meteredItem) && minUsageDays > 0) {
            return "The Submitted Quantity is the MAX of daily AVG utilisation of network deployed minimum " + minUsageDays + " day(s) during the billing period";
        }
        if (minUsageDays > 0) {
            return "The Submitted Quantity is the MAX of daily AVG utilisation of " + meteredItem + " registered minimum " + minUsageDays + " day(s) during the billing period";
        }
        if (COMPONENT_NETWORK.equals(meteredItem)) {
            return "The Submitted Quantity is the MAX of daily AVG utilisation of networks deployed during the billing period";
        }
        return "The Submitted Quantity is the MAX of daily AVG utilisation of registered " + meteredItem + " during the billing period";
    }

    private String capitalize(String s) {
        // Returns null or empty input unchanged, so a null metered item yields the text "null" in
        // the headers rather than an exception here.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Produces one fact per network per UTC day, ordered by day, with facts without a quantity
     * dropped before the optional backfill adds placeholder days.
     */
    private List<NetworkDailyUsageFact> buildNetworkDailyFacts(Set<DailyUsage> dailyUsages, String meteredItem, Long fromTimeEpochMs, Long toTimeEpochMs) {
        // Batch-load all resource details in one query instead of one query per DailyUsage
        Map<UUID, List<DailyUsageResourceDetail>> detailsByDailyUsageId = fetchNetworkDetailsBatch(dailyUsages);

        // Rows with a null quantity are dropped; in the notes fallback this removes every parsed
        // network except the first, which carries the record's quantity.
        List<NetworkDailyUsageFact> facts = dailyUsages.stream()
            .collect(Collectors.groupingBy(du -> du.getPostingDate().truncatedTo(ChronoUnit.DAYS)))
            .entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .flatMap(e -> e.getValue().stream()
                .flatMap(du -> fetchNetworkDetails(du, detailsByDailyUsageId.getOrDefault(du.getId(), Collections.emptyList())).stream())
                .filter(nd -> nd.getQuantity() != null)
                .map(nd -> new NetworkDailyUsageFact(e.getKey(), nd.getNetworkName(), nd.getQuantity())))
            .collect(Collectors.toCollection(ArrayList::new));

        // Only the network item receives placeholder days; other items show only the days that
        // have data.
        if (COMPONENT_NETWORK.equals(meteredItem)) {
            backfillMissingCalendarDays(facts, fromTimeEpochMs, toTimeEpochMs);
        }

        return facts;
    }

    // Adds a placeholder fact (null quantity) for every calendar day of the period that has no
    // fact, so the day still appears as a row. The placeholder reuses the network name of the
    // first fact so no extra network column is introduced.
    private void backfillMissingCalendarDays(List<NetworkDailyUsageFact> facts, Long fromTimeEpochMs, Long toTimeEpochMs) {
        // An empty list has no network name to borrow, so no placeholder days are added.
        if (facts.isEmpty()) return;
        String anchorNetwork = facts.get(0).getNetworkName();
        Set<Instant> datesWithFacts = facts.stream()
            .map(NetworkDailyUsageFact::getPostingDate)
            .collect(Collectors.toSet());
        // Inclusive of toTimeEpochMs so a missing final day still renders as a placeholder row.
        Instant lastDay = Instant.ofEpochMilli(toTimeEpochMs).truncatedTo(ChronoUnit.DAYS);
        // Walks whole UTC days from the start through the end day. Over a five-day period with
        // facts only on days 1 and 3, placeholders are added for days 2, 4 and 5, appended after
        // the existing, sorted facts.
        for (Instant day = Instant.ofEpochMilli(fromTimeEpochMs).truncatedTo(ChronoUnit.DAYS);
             !day.isAfter(lastDay); day = day.plus(1, ChronoUnit.DAYS)) {
            if (!datesWithFacts.contains(day)) {
                facts.add(new NetworkDailyUsageFact(day, anchorNetwork, null));
            }
        }
    }

    /**
     * One chart point per UTC day holding the day's summed quantity, sorted by day and converted
     * to java.util.Date for the chart template.
     */
    private List<UsageChartRow> buildChartRows(Set<DailyUsage> dailyUsages) {
        return dailyUsages.stream()
            .collect(Collectors.groupingBy(du -> du.getPostingDate().truncatedTo(ChronoUnit.DAYS),
                Collectors.summingDouble(DailyUsage::getMeteredQuantity)))
            .entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .map(e -> new UsageChartRow(e.getValue(), Date.from(e.getKey())))
            .collect(Collectors.toList());
    }

    private Map<UUID, List<DailyUsageResourceDetail>> fetchNetworkDetailsBatch(Set<DailyUsage> dailyUsages) {
        Set<UUID> dailyUsageIds = dailyUsages.stream().map(DailyUsage::getId).collect(Collectors.toSet());
        // Returns early so the repository is never queried with an empty IN list.
        if (dailyUsageIds.isEmpty()) return Collections.emptyMap();

        Set<DailyUsageResourceDetail> details = dailyUsageResourceDetailRepository.find(FlatWhere.all(
            DailyUsageResourceDetail.Fields.dailyUsageId, Operators.in(dailyUsageIds)
        ));
        // Groups the details by their daily usage id; ids with no details are absent from the map,
        // and the caller then supplies an empty list.
        return details.stream().collect(Collectors.groupingBy(DailyUsageResourceDetail::getDailyUsageId));
    }

    /**
     * Stored resource details take precedence; each becomes a row with the resource id, name,
     * status and its own metered quantity.
     */
    private List<NetworkDetailRow> fetchNetworkDetails(DailyUsage dailyUsage, List<DailyUsageResourceDetail> details) {
        if (!details.isEmpty()) {
            return details.stream()
                .map(d -> new NetworkDetailRow(d.getResourceId().toString(), d.getResourceName(), d.getResourceStatus(), d.getMeteredQuantity()))
                .collect(Collectors.toList());
        }
        // Fallback: parse network info from notes when no resource details exist
        List<NetworkDetailRow> legacyRows = new ArrayList<>(parseNetworkInfo(dailyUsage.getNotes()));
        // Parsed rows have no quantity, so the whole record's metered quantity is assigned to the
        // first parsed network only.
        if (!legacyRows.isEmpty()) {
            NetworkDetailRow first = legacyRows.get(0);
            legacyRows.set(0, new NetworkDetailRow(first.getNetworkId(), first.getNetworkName(), first.getStatus(), dailyUsage.getMeteredQuantity()));
        }
        return legacyRows;
    }

    /**
     * Reads id, name and status values, each ending at the next comma, from free-form notes; blank
     * or null notes give an empty list.
     */
    private List<NetworkDetailRow> parseNetworkInfo(String notes) {
        if (notes == null || notes.isBlank()) return Collections.emptyList();

        Pattern idPattern = Pattern.compile("id=(.*?),");
        Pattern statusPattern = Pattern.compile("status=(.*?),");
        Pattern namePattern = Pattern.compile("name=(.*?),");

        List<NetworkDetailRow> result = new ArrayList<>();
        AtomicInteger idx = new AtomicInteger(0);

        // For each id found, status and name are searched in the text after the current offset. A
        // row is added only when a status is found, and the offset then moves past that status
        // match.
        idPattern.matcher(notes)
            .results()
            .map(mr -> mr.group(1))
                .forEach(id -> {
                    Matcher statusMatcher = statusPattern.matcher(notes.substring(idx.get() + 1));
                    Matcher nameMatcher = namePattern.matcher(notes.substring(idx.get() + 1));
                    if (statusMatcher.find()) {
                        // A missing name becomes an empty string; the quantity stays null for the
                        // caller to fill in.
                        result.add(new NetworkDetailRow(id, nameMatcher.find() ? nameMatcher.group(1) : "", statusMatcher.group(1), null));
                        idx.set(idx.get() + 1 + statusMatcher.end());
                    }
                });

        return result;
    }

    /**
     * Fills the current master template with the section data and the billing period, and exports
     * it to PDF bytes; on JRException it logs and returns an empty array.
     */
    private byte[] generatePdf(
        Contract contract,
        JRBeanCollectionDataSource dataSource,
        NetSuiteSubscription netSuiteSubscription,
        Long fromTimeEpochMs,
        Long toTimeEpochMs
    ) {
        try {
            var customer = netSuiteSubscription.getSubscription() == null ? contract.getAccountId().toString()
                : Optional.ofNullable(netSuiteSubscription.getSubscription().getBillingAccountName())
                    .filter(s -> !s.isBlank()).orElseGet(() -> contract.getAccountId().toString());

            Map<String, Object> params = new HashMap<>();
            params.put("LOGO", logoImage);
            params.put("IS_TRIAL", contract.getProvider() != Provider.SUITEBILLING);
            params.put("ENTITLEMENT_SNAPSHOT", buildEntitlementSnapshotDataSource(contract.getProductId()));
            params.put("USAGES_BY_COMPONENT", dataSource);
            params.put("SUBSCRIPTION_ID", contract.getProductId());
            params.put("BILLING_ACCOUNT_ID", contract.getAccountId().toString());
            params.put("CUSTOMER", customer);
            // Period bounds are shown as ISO dates of the UTC day containing each instant.
            params.put("BILLING_PERIOD_FROM", LocalDate.ofInstant(Instant.ofEpochMilli(fromTimeEpochMs), ZoneOffset.UTC).toString());
            params.put("BILLING_PERIOD_TO", LocalDate.ofInstant(Instant.ofEpochMilli(toTimeEpochMs), ZoneOffset.UTC).toString());
            // The subreport parameters carry compiled templates, not streams, despite their names;
            // the component crosstab template is not set here.
            params.put("SUBREPORT_ES_INPUT_STREAM", ENTITLEMENT_SNAPSHOT_TEMPLATE);
            params.put("SUBREPORT_NS_INPUT_STREAM", SUBMISSION_SUMMARY_TEMPLATE);
            params.put("SUBREPORT_OT_INPUT_STREAM", TIMESERIES_TEMPLATE);

            // The single record of JREmptyDataSource makes the master report render once, with all
            // content coming from parameters.
            JasperPrint jasperPrint = JasperFillManager.fillReport(USAGE_REPORT_TEMPLATE, params, new JREmptyDataSource());

            var out = new ByteArrayOutputStream();
            JasperExportManager.exportReportToPdfStream(jasperPrint, out);
            return out.toByteArray();
        } catch (JRException e) {
            log.error("PDF generation failed for NetSuite usage report, contractId: {}", contract.getId(), e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * Builds the entitlement table rows for the product: recurring line items share one "Recurring
     * Charges" block, and every other line item gets its own block of tier rows.
     */
    private JRBeanCollectionDataSource buildEntitlementSnapshotDataSource(String productId) {
        List<SubscriptionPriceTier> tiers = entitlementPlanRepository.getAllTiersForProduct(productId);
        // With no tiers the subreport still gets a data source, just an empty one.
        if (tiers.isEmpty()) return new JRBeanCollectionDataSource(Collections.emptyList());

        // LinkedHashMap keeps line items in the order the repository returned their first tier.
        Map<String, List<SubscriptionPriceTier>> byLineItem = tiers.stream()
            .collect(Collectors.groupingBy(SubscriptionPriceTier::getLineItemName, LinkedHashMap::new, Collectors.toList()));

        List<EntitlementSnapshotRow> rows = new ArrayList<>();
        boolean recurringHeaderAdded = false;

        for (var entry : byLineItem.entrySet()) {
            String lineItemName = entry.getKey();
            List<SubscriptionPriceTier> itemTiers = entry.getValue();
            String lineItemType = itemTiers.get(0).getLineItemType();
            // The type of a line item is taken from its first tier and matched case-insensitively,
            // so "Recurring" and "recurring fee" both count as recurring.
            boolean isRecurring = lineItemType != null && lineItemType.toLowerCase().contains("recurring");

            if (isRecurring) {
                // The recurring header and column header are added once, before the first
                // recurring item, wherever that item falls in the order.
                if (!recurringHeaderAdded) {
                    rows.add(new EntitlementSnapshotRow("SECTION_HEADER", "Recurring Charges", null));
                    rows.add(new EntitlementSnapshotRow("COL_HEADER", "Base Subscription", "Price"));
                    recurringHeaderAdded = true;
                }
                rows.add(new EntitlementSnapshotRow("DATA_ROW", lineItemName, "Included"));
            } else {
                // Each non-recurring item opens its own section, followed by one row per tier in
                // the order returned.
                rows.add(new EntitlementSnapshotRow("SECTION_HEADER", lineItemName, null));
                rows.add(new EntitlementSnapshotRow("COL_HEADER", "Quantity Range", "Price"));
                for (SubscriptionPriceTier tier : itemTiers) {
                    rows.add(new EntitlementSnapshotRow("DATA_ROW",
                        formatQtyRange(tier.getMinQuantity(), tier.getMaxQuantity()),
                        formatTierPrice(tier.getPrice())));
                }
            }
        }

        return new JRBeanCollectionDataSource(rows);
    }

    /**
     * Trailing zeros are stripped and plain notation is kept, so 1000.00 with no max gives "1000
     * +", and 0 with max 500.0 gives "0 - 500".
     */
    private String formatQtyRange(BigDecimal min, BigDecimal max) {
        String minStr = min.stripTrailingZeros().toPlainString();
        if (max == null) return minStr + " +";
        return minStr + " - " + max.stripTrailingZeros().toPlainString();
    }

    private String formatTierPrice(BigDecimal price) {
        // A null or numerically zero price, including 0.00, shows as "Included"; other prices use
        // US currency format, such as $12.50.
        if (price == null || price.compareTo(BigDecimal.ZERO) == 0) return "Included";
        return NumberFormat.getCurrencyInstance(Locale.US).format(price);
    }

    private OverageReport saveOrUpdate(byte[] pdfBytes, String billingPeriod, Contract contract) {
        // The existing active report is soft-deleted before the insert; if the lookup came after
        // the insert, it could find and delete the new row.
        findExisting(billingPeriod, contract).ifPresent(r ->
            overageReportRepository.updateOne(r, "deletedAt", Instant.now())
        );

        // A fresh random id is used on every call, so each regeneration adds a new row rather than
        // overwriting one.
        return overageReportRepository.create(
            "id", UUID.randomUUID(),
            COLUMN_CONTRACT_ID, contract.getId(),
            "data", pdfBytes,
            "billingPeriod", billingPeriod
        );
    }

    /**
     * Finds an active report, one with no deletion time, for this contract and billing period; if
     * several exist, any one of them is returned.
     */
    public Optional<OverageReport> findExisting(String billingPeriod, Contract contract) {
        Set<OverageReport> reports = overageReportRepository.find(FlatWhere.all(
            COLUMN_CONTRACT_ID, contract.getId(),
            "billingPeriod", billingPeriod,
            "deletedAt", Operators.isNull()
        ));

        return reports.stream().findAny();
    }

    private String toBillingPeriod(Long fromTimeEpochMs) {
        LocalDate date = LocalDate.ofInstant(Instant.ofEpochMilli(fromTimeEpochMs), ZoneOffset.UTC);
        // The month name comes in English and upper case, so a start time in March (UTC) gives
        // "MARCH-" followed by the four-digit year.
        return date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toUpperCase(Locale.ROOT) + "-" + date.getYear();
    }

    /**
     * Per-day row of the legacy detail table: the summed quantity, the day, and the networks
     * parsed from notes.
     */
    @Value
    public static class LegacyUsageReportRow {
        Double meteredQuantity;
        Instant postingDate;
        List<NetworkDetailRow> networkDetails;
    }

    /**
     * Section bean for the legacy templates; its fields are read by position-named getters in the
     * order built by buildUsageReportDataSourceHistoricLegacy.
     */
    @Value
    public static class LegacySeptet {
        String first;
        JRBeanCollectionDataSource second;
        JRBeanCollectionDataSource third;
        String fourth;
        JRBeanCollectionDataSource fifth;
        JRBeanCollectionDataSource sixth;
        String seventh;
    }

    /**
     * The NotNull markers are bean validation annotations; rows parsed from notes use an empty
     * string when no name is found, and quantity may be null.
     */
    @Value
    public static class NetworkDetailRow {
        @NotNull String networkId;
        @NotNull String networkName;
        @NotNull String status;
        Double quantity;
    }

    /**
     * One network's quantity on one UTC day, the input to the per-network crosstab.
     */
    @Value
    public static class NetworkDailyUsageFact {
        Instant postingDate;
        String networkName;
        // Nullable. Null marks a backfilled day without any observation.
        Double quantity;
    }

    /**
     * One chart point; the posting date is a java.util.Date converted from the day-truncated
     * instant.
     */
    @Value
    public static class UsageChartRow {
        Double meteredQuantity;
        Date postingDate;
    }

    /**
     * Section bean for the current templates; the first seven fields match LegacySeptet, and the
     * remaining five carry the network count, the data flag, the pivot heading, the pivot caption
     * and the network flag.
     */
    @Value
    public static class Septet {
        String first;
        JRBeanCollectionDataSource second;
        JRBeanCollectionDataSource third;
        String fourth;
        JRBeanCollectionDataSource fifth;
        JRBeanCollectionDataSource sixth;
        String seventh;
        Integer eighth;
        Boolean ninth;
        String tenth;
        String eleventh;
        Boolean twelfth;
    }

    /**
     * Single summary row per section; the quantity is carried as text produced by String.valueOf
     * of the double.
     */
    @Value
    public static class NetSuiteUsageSubmissionSummary {
        String componentType;
        String billingPeriodFrom;
        String billingPeriodTo;
        String submittedQuantity;
        String submissionDate;
        String aggregationMethod;
        String submittedQuantityDisplayText;
    }

}
