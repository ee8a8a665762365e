/*
 * Builds a usage PDF for one contract and billing period and stores it as an OverageReport, but
 * only when at least one metered item exceeds its entitlement. createUsageReport runs the steps in
 * order: it looks up the cached subscription by the contract's product id, loads DailyUsage rows
 * for the inclusive period, checks for overage per metered item, builds one report section per
 * configured metered item, fills the master Jasper template, and then replaces any live report for
 * the same billing period. The overage check and the section builder compute each item's submitted
 * quantity the same way, from the item's minimum-usage-days setting. Compiled templates and the
 * logo are loaded once at class initialisation and shared by every call. Each early exit logs and
 * returns null.
 */
package io.taltenor.billing.processor.usage;

import io.taltenor.billing.config.NetSuiteItemConfiguration;
import io.taltenor.billing.domain.contract.Contract;
import io.taltenor.billing.domain.overage.OverageReport;
import io.taltenor.billing.domain.overage.OverageReportRepository;
import io.taltenor.billing.domain.subscription.SubscriptionCacheRepository;
import io.taltenor.billing.domain.subscription.entitlement.SubscriptionEntitlementRepository;
import io.taltenor.billing.domain.subscription.entitlement.SubscriptionPriceTier;
import io.taltenor.billing.domain.usage.tracking.DailyUsage;
import io.taltenor.billing.domain.usage.tracking.DailyUsageRepository;
import io.taltenor.billing.external.netsuite.domain.LineItemsItem;
import io.taltenor.billing.external.netsuite.domain.NetSuiteSubscription;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.Operators;

import jakarta.validation.constraints.NotNull;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.AbstractMap;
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
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class NetSuiteUsageReportingService {

  /**
   * Metered-item key whose submitted quantity is the sum of daily quantities instead of the
   * max-over-minimum-days rule; it also selects data-specific labels and notes.
   */
  private static final String COMPONENT_DATA = "dataGb";
  /**
   * Column names used in the FlatWhere query on daily usage; both period bounds are applied to the
   * same posting-date column.
   */
  private static final String COLUMN_POSTING_DATE = "postingDate";
  private static final String COLUMN_CONTRACT_ID = "contractId";
  /**
   * Metered-item key that selects the network-specific sub-header and note text.
   */
  private static final String COMPONENT_NETWORK = "network";

  /**
   * Reads the string form of a posting Instant, where 'X' accepts the trailing 'Z'; the resulting
   * LocalDateTime keeps the UTC wall-clock fields and drops the offset.
   */
  private static final DateTimeFormatter INSTANT_DATE_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");

  /**
   * Read once when the class initialises; a read failure throws from the initialiser, so the class
   * cannot be used at all.
   */
  private static final BufferedImage logoImage = loadLogo();

  /**
   * USAGE_REPORT_TEMPLATE is the master report; the other four are handed to it as parameter
   * values in generatePdf.
   */
  private static final JasperReport USAGE_REPORT_TEMPLATE;
  private static final JasperReport SUBMISSION_SUMMARY_TEMPLATE;
  private static final JasperReport ENTITLEMENT_SNAPSHOT_TEMPLATE;
  private static final JasperReport TIMESERIES_TEMPLATE;
  private static final JasperReport COMPONENT_TEMPLATE;

  static {
    final ClassLoader loader = NetSuiteUsageReportingService.class.getClassLoader();
    try {
      USAGE_REPORT_TEMPLATE = JasperCompileManager.compileReport(
          loader.getResourceAsStream("report-templates/netsuite_usage_report_v1.jrxml"));
      SUBMISSION_SUMMARY_TEMPLATE = JasperCompileManager.compileReport(
          loader.getResourceAsStream("report-templates/netsuite_submission_summary_v1.jrxml"));
      ENTITLEMENT_SNAPSHOT_TEMPLATE = JasperCompileManager.compileReport(
          loader.getResourceAsStream("report-templates/netsuite_entitlement_snapshot_v1.jrxml"));
      TIMESERIES_TEMPLATE = JasperCompileManager.compileReport(
          loader.getResourceAsStream("report-templates/overage_timeseries_v2.jrxml"));
      // Unlike the four templates above, this one is loaded as an already compiled .jasper object
      // through JRLoader and cast, so it is not compiled from jrxml at startup.
      COMPONENT_TEMPLATE = (JasperReport) JRLoader.loadObject(
          loader.getResourceAsStream("report-templates"
              + "/component_overage_v2.jasper"));
    } catch (JRException e) {
      // An unchecked exception from a static initialiser surfaces as ExceptionInInitializerError,
      // so a broken template stops the service from being created instead of failing later per
      // report.
      throw new IllegalStateException("Unable to init NetSuite usage report templates", e);
    }
  }

  /**
   * requireNonNull turns a missing resource into a NullPointerException, which is not caught here
   * and also aborts class initialisation.
   */
  private static BufferedImage loadLogo() {
    try {
      return ImageIO.read(
          Objects.requireNonNull(
              NetSuiteUsageReportingService.class.getResource("/report-templates/netfoundrylogo.png")));
    } catch (IOException e) {
      throw new IllegalStateException("Unable to load report logo for NetSuite usage report", e);
    }
  }

  private final DailyUsageRepository dailyUsageRepository;
  private final OverageReportRepository overageReportRepository;
  private final SubscriptionCacheRepository subscriptionCacheRepository;
  /**
   * Supplies both the per-line-item overage check and the price tiers shown in the entitlement
   * snapshot.
   */
  private final SubscriptionEntitlementRepository entitlementPlanRepository;

  public NetSuiteUsageReportingService(
      final DailyUsageRepository dailyUsageRepository,
      final OverageReportRepository overageReportRepository,
      final SubscriptionCacheRepository subscriptionCacheRepository,
      final SubscriptionEntitlementRepository entitlementPlanRepository) {
    this.dailyUsageRepository = dailyUsageRepository;
    this.overageReportRepository = overageReportRepository;
    this.subscriptionCacheRepository = subscriptionCacheRepository;
    this.entitlementPlanRepository = entitlementPlanRepository;
  }

  /**
   * Creates a usage report for the given period if there is any overage.
   *
   * @param fromTimeEpochMs  the inclusive start time of the billing period
   * @param toTimeEpochMs    the inclusive end time of the billing period
   * @param contract         the contract
   * @param usageDate        the submission date shown in the report
   * @return The created OverageReport or null if no report was created
   */
  public OverageReport createUsageReport(
      final Long fromTimeEpochMs, final Long toTimeEpochMs, final Contract contract,
      final String usageDate, final NetSuiteItemConfiguration netSuiteItemConfiguration) {
    log.info(
        "Generating NetSuite usage report for contractId: {} period: {} - {}",
        contract.getId(),
        Instant.ofEpochMilli(fromTimeEpochMs),
        Instant.ofEpochMilli(toTimeEpochMs));

    // Get the subscription from cache
    final Optional<NetSuiteSubscription> netSuiteSubscription =
        subscriptionCacheRepository.getSubscription(contract.getProductId());
    // Without the subscription there is no line-item minimum-days setting and no billing account
    // name, so no report can be built.
    if (netSuiteSubscription.isEmpty()) {
      log.warn(
          "NetSuite subscription not found in cache for productId: {} contractId: {}",
          contract.getProductId(),
          contract.getId());
      return null;
    }

    // Get all the daily usage for the period
    final Set<DailyUsage> allDailyUsages =
        dailyUsageRepository.find(
            FlatWhere.all(
                COLUMN_CONTRACT_ID, contract.getId(),
                COLUMN_POSTING_DATE, Operators.gteq(Instant.ofEpochMilli(fromTimeEpochMs)),
                COLUMN_POSTING_DATE, Operators.lteq(Instant.ofEpochMilli(toTimeEpochMs))));

    // CollectionUtils.isEmpty treats a null result the same as an empty set.
    if (CollectionUtils.isEmpty(allDailyUsages)) {
      log.warn(
          "No DailyUsage records found for contractId: {} in period {} - {}",
          contract.getId(),
          fromTimeEpochMs,
          toTimeEpochMs);
      return null;
    }

    // Check if any overage exists before generating the report
    if (!hasAnyOverage(contract, allDailyUsages, netSuiteItemConfiguration, netSuiteSubscription.get())) {
      log.info(
          "No overage found for contractId: {} subscriptionId: {}, skipping usage report generation",
          contract.getId(),
          contract.getProductId());
      return null;
    }

    // A null data source means that none of the metered items had display-name configuration, so
    // there were no sections.
    final JRBeanCollectionDataSource dataSource =
        buildUsageReportDataSource(contract, allDailyUsages, fromTimeEpochMs, toTimeEpochMs,
            usageDate, netSuiteItemConfiguration, netSuiteSubscription.get());
    if (dataSource == null) {
      log.warn("No usage data found for NetSuite usage report, contractId: {}", contract.getId());
      return null;
    }

    // generatePdf signals failure with an empty array rather than an exception, so this emptiness
    // check is the only failure test.
    final byte[] pdfBytes = generatePdf(contract, dataSource, netSuiteSubscription.get());
    if (ArrayUtils.isEmpty(pdfBytes)) {
      log.error("PDF generation failed for NetSuite usage report, contractId: {}", contract.getId());
      return null;
    }

    // Persist the report for the billing period, replacing any existing one
    final String billingPeriod = toBillingPeriod(fromTimeEpochMs);
    // The period label comes from the start time alone, so a range that crosses a month boundary
    // is filed under its starting month.
    return saveOrUpdate(pdfBytes, billingPeriod, contract);
  }

  // ------------------------------------------------------------------
  // Report data source construction
  // ------------------------------------------------------------------

  private JRBeanCollectionDataSource buildUsageReportDataSource(
      final Contract contract,
      final Set<DailyUsage> allDailyUsages,
      final Long fromTimeEpochMs,
      final Long toTimeEpochMs,
      final String usageDate,
      final NetSuiteItemConfiguration netSuiteItemConfiguration,
      final NetSuiteSubscription netSuiteSubscription) {

    // groupingBy collects into a HashMap by default, so the section order in the PDF does not
    // follow posting dates or any fixed key order.
    final Map<String, Set<DailyUsage>> byMeteredItem =
        allDailyUsages.stream().collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));

    // Maps each metered-item key to the list of subscription line-item display names that
    // represent it.
    final Map<String, List<String>> suiteItemConfig = netSuiteItemConfiguration.getSuiteItemConfig();
    // Each Septet becomes one section of the report, and the whole list is passed to the master
    // template as USAGES_BY_COMPONENT.
    final List<EnterpriseOverageReportingService.Septet> sections = new ArrayList<>();

    byMeteredItem.forEach((meteredItem, dailyUsages) -> {
      final List<String> displayNames = suiteItemConfig.get(meteredItem);
      // Items are skipped by the same rule in hasAnyOverage, so the overage check and the report
      // cover the same items.
      if (CollectionUtils.isEmpty(displayNames)) {
        log.warn("No NetSuite item config for meteredItem: {}, skipping in report", meteredItem);
        return;
      }

      // Takes the first line item whose display name is configured for this metered item; a
      // missing line item, a null value or a non-digit value gives 0. For example " 3 " becomes 3,
      // while "3.5" or "" becomes 0.
      final int minUsageDays = netSuiteSubscription.getSubscription().getLineItems().stream()
          .filter(li -> displayNames.contains(li.getDisplayName()))
          .findFirst()
          .map(LineItemsItem::getMinUsageDays)
          .map(String::trim)
          .filter(d -> d.matches("^[0-9]+$"))
          .map(Integer::parseInt)
          .orElse(0);

      // Uses the same computation as hasAnyOverage, so the quantity printed matches the one
      // checked against the entitlement.
      final double submittedQty = computeSubmittedQuantity(meteredItem, dailyUsages, minUsageDays);

      // String.valueOf on the double prints a whole quantity as, for example, "12.0". The period
      // bounds are ISO-8601 instant strings in UTC.
      final NetSuiteUsageSubmissionSummary summary = new NetSuiteUsageSubmissionSummary(
          meteredItem,
          Instant.ofEpochMilli(fromTimeEpochMs).toString(),
          Instant.ofEpochMilli(toTimeEpochMs).toString(),
          String.valueOf(submittedQty),
          usageDate,
          buildAggregationMethod(meteredItem, minUsageDays),
          buildDisplayText(meteredItem, minUsageDays));

      // Two separate data-source instances wrap the same single summary, one for each summary slot
      // of the Septet.
      final JRBeanCollectionDataSource summaryDs =
          new JRBeanCollectionDataSource(Collections.singletonList(summary));
      final JRBeanCollectionDataSource summaryDs2 =
          new JRBeanCollectionDataSource(Collections.singletonList(summary));

      // The argument order must match the Septet constructor: header, two summaries, sub-header,
      // detail rows, chart rows, notes.
      sections.add(new EnterpriseOverageReportingService.Septet(
          buildSectionHeader(meteredItem),
          summaryDs,
          summaryDs2,
          buildSubSectionHeader(meteredItem),
          new JRBeanCollectionDataSource(buildDetailRows(dailyUsages)),
          new JRBeanCollectionDataSource(buildChartRows(dailyUsages)),
          buildNotes(meteredItem, minUsageDays)));
    });

    // Returning null here rather than an empty source lets createUsageReport treat a report with
    // no sections as having no data.
    return sections.isEmpty() ? null : new JRBeanCollectionDataSource(sections);
  }

  /**
   * Returns true at the first metered item whose submitted quantity checkOverage reports as over
   * the entitlement. Items with no configuration, or with no matching subscription line item, are
   * skipped. Because the map order is unspecified, which item triggers the log line can vary
   * between runs.
   */
  private boolean hasAnyOverage(
      final Contract contract,
      final Set<DailyUsage> allDailyUsages,
      final NetSuiteItemConfiguration netSuiteItemConfiguration,
      final NetSuiteSubscription netSuiteSubscription) {

    final Map<String, Set<DailyUsage>> byMeteredItem =
        allDailyUsages.stream().collect(Collectors.groupingBy(DailyUsage::getMeteredItem, Collectors.toSet()));

    final Map<String, List<String>> suiteItemConfig = netSuiteItemConfiguration.getSuiteItemConfig();

    for (final Map.Entry<String, Set<DailyUsage>> entry : byMeteredItem.entrySet()) {
      final String meteredItem = entry.getKey();
      final Set<DailyUsage> dailyUsages = entry.getValue();

      final List<String> displayNames = suiteItemConfig.get(meteredItem);
      if (CollectionUtils.isEmpty(displayNames)) {
        continue;
      }

      // The matched line item's display name, not the metered-item key, is what checkOverage is
      // queried with.
      final Optional<LineItemsItem> lineItem = netSuiteSubscription.getSubscription().getLineItems().stream()
          .filter(li -> displayNames.contains(li.getDisplayName()))
          .findFirst();
      if (lineItem.isEmpty()) {
        continue;
      }

      // Same parsing rule as in buildUsageReportDataSource: a missing or non-digit value becomes
      // 0.
      final int minUsageDays = Optional.of(lineItem.get())
          .map(LineItemsItem::getMinUsageDays)
          .map(String::trim)
          .filter(d -> d.matches("^[0-9]+$"))
          .map(Integer::parseInt)
          .orElse(0);

      final double submittedQty = computeSubmittedQuantity(meteredItem, dailyUsages, minUsageDays);

      // BigDecimal.valueOf uses the double's shortest decimal string, so 2.5 is passed as exactly
      // 2.5.
      final var result = entitlementPlanRepository.checkOverage(
          contract.getProductId(),
          lineItem.get().getDisplayName(),
          BigDecimal.valueOf(submittedQty));

      // An empty result from checkOverage counts as no overage for this item.
      if (result.isPresent() && result.get().isHasOverage()) {
        log.info(
            "Overage detected for contractId: {} meteredItem: {} submittedQty: {} entitlement: {}",
            contract.getId(),
            meteredItem,
            submittedQty,
            result.get().getEntitlementQuantity());
        return true;
      }
    }

    return false;
  }

  /**
   * For the data item it returns the plain sum. For every other item it returns the largest daily
   * quantity q such that at least minUsageDays days had a quantity of at least q, or 0 when
   * nothing qualifies or the set is empty.
   */
  private double computeSubmittedQuantity(
      final String meteredItem, final Set<DailyUsage> dailyUsages, final int minUsageDays) {
    if (COMPONENT_DATA.equals(meteredItem)) {
      return dailyUsages.stream().mapToDouble(DailyUsage::getMeteredQuantity).sum();
    }
    // Builds a map from each quantity to the number of days whose quantity is greater than or
    // equal to it. Equal quantities on different days get the same count, so the merge function's
    // choice of value does not change the result.
    final Map<Double, Long> occurrenceMap =
        dailyUsages.stream()
            .mapToDouble(DailyUsage::getMeteredQuantity)
            .mapToObj(qty -> {
              // Rescans all days for each day, so the count includes the day itself.
              final long count =
                  dailyUsages.stream()
                      .mapToDouble(DailyUsage::getMeteredQuantity)
                      .filter(other -> qty <= other)
                      .count();
              return new AbstractMap.SimpleEntry<>(qty, count);
            })
            .collect(
                java.util.stream.Collectors.toMap(
                    AbstractMap.SimpleEntry::getKey,
                    AbstractMap.SimpleEntry::getValue,
                    (a, b) -> b));

    // Example with quantities 5, 8 and 3 and minUsageDays 2: the counts are 5→2, 8→1 and 3→3, so 5
    // and 3 qualify and 5 is returned. With minUsageDays 0, every count qualifies and the maximum,
    // 8, wins.
    return occurrenceMap.entrySet().stream()
        .filter(e -> e.getValue() >= minUsageDays)
        .max(Map.Entry.comparingByKey())
        .map(Map.Entry::getKey)
        .orElse(0d);
  }

  /**
   * Text for the summary's aggregationMethod field; its wording must stay in step with
   * computeSubmittedQuantity.
   */
  private String buildAggregationMethod(final String meteredItem, final int minUsageDays) {
    if (COMPONENT_DATA.equals(meteredItem)) return "Sum Daily Usage";
    return minUsageDays > 0
        ? "Max of Daily Avg (>= " + minUsageDays + " days)"
        : "Max of Daily Average";
  }

  /**
   * Shorter label stored as submittedQuantityDisplayText.
   */
  private String buildDisplayText(final String meteredItem, final int minUsageDays) {
    if (COMPONENT_DATA.equals(meteredItem)) return "(Sum Daily Usage)";
    return minUsageDays > 0
        ? "(Max of Regd >= " + minUsageDays + " day(s))"
        : "(Max of Daily Average)";
  }

  /**
   * Pluralises by appending "s" to the capitalised key, so "network" gives "Networks".
   */
  private String buildSectionHeader(final String meteredItem) {
    return "Usage Submission Details For " + capitalize(meteredItem) + "s";
  }

  private String buildSubSectionHeader(final String meteredItem) {
    if (COMPONENT_DATA.equals(meteredItem)) return "Daily Sum Utilisation Of Data";
    if (COMPONENT_NETWORK.equals(meteredItem)) return "Daily Average deployment Of " + capitalize(meteredItem) + "s";
    return "Daily Average Utilisation Of " + capitalize(meteredItem) + "s";
  }

  /**
   * The checks run in order, with data first. For the network item, the text is the same constant
   * whether or not minUsageDays is positive. Other items mention minUsageDays only when it is
   * positive.
   */
  private String buildNotes(final String meteredItem, final int minUsageDays) {
    if (COMPONENT_DATA.equals(meteredItem)) {
      return "Note: The Submitted Quantity is the SUM of daily data utilisation for the billing period";
    }
    if (COMPONENT_NETWORK.equals(meteredItem) && minUsageDays > 0) {
      return "Note: The Submitted Quantity is the MAX of daily AVG utilisation of network deployed minimum 2 day(s) during the billing period";
    }
    if (minUsageDays > 0) {
      return "Note: The Submitted Quantity is the MAX of daily AVG utilisation of "
          + meteredItem + " registered minimum " + minUsageDays + " day(s) during the billing period";
    }
    if (COMPONENT_NETWORK.equals(meteredItem)) {
      return "Note: The Submitted Quantity is the MAX of daily AVG utilisation of network deployed minimum 2 day(s) during the billing period";
    }
    return "Note: The Submitted Quantity is the MAX of daily AVG utilisation of registered "
        + meteredItem + " during the billing period";
  }

  /**
   * Only the first character is changed; null and empty strings are returned unchanged.
   */
  private String capitalize(final String s) {
    if (s == null || s.isEmpty()) return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * One row per day, in set iteration order, each carrying the network entries parsed from that
   * day's notes.
   */
  private List<EnterpriseOverageReportingService.UsageReportRow> buildDetailRows(
      final Set<DailyUsage> dailyUsages) {
    final List<EnterpriseOverageReportingService.UsageReportRow> rows =
        dailyUsages.stream()
            .map(du -> new EnterpriseOverageReportingService.UsageReportRow(
                du.getMeteredQuantity(),
                du.getPostingDate(),
                parseNetworkInfo(du.getNotes())))
            .collect(Collectors.toList());

    // When at least one row exists, a leading row with zero quantity, the current time and no
    // network details is placed first.
    if (!rows.isEmpty()) {
      rows.add(0, new EnterpriseOverageReportingService.UsageReportRow(
          0.0, Instant.now(), Collections.emptyList()));
    }
    return rows;
  }

  /**
   * Chart x-values are java.util.Date objects. The UTC wall-clock fields of the posting time are
   * reinterpreted in the JVM default zone before conversion.
   */
  private List<EnterpriseOverageReportingService.UsageChartRow> buildChartRows(
      final Set<DailyUsage> dailyUsages) {
    return dailyUsages.stream()
        .map(du -> {
          final LocalDateTime ldt =
              LocalDateTime.parse(du.getPostingDate().toString(), INSTANT_DATE_FORMATTER);
          return new EnterpriseOverageReportingService.UsageChartRow(
              du.getMeteredQuantity(),
              Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant()));
        })
        .collect(Collectors.toList());
  }

  /**
   * Each id=… match in the notes is paired with the next status=… and name=… found from the
   * running offset. Each value runs up to the next comma, so a value without a trailing comma is
   * not captured. An id is only emitted when a status follows it, and the name defaults to "".
   */
  private List<EnterpriseOverageReportingService.NetworkDetailRow> parseNetworkInfo(final String notes) {
    if (notes == null || notes.isBlank()) {
      return Collections.emptyList();
    }

    final Pattern idPattern = Pattern.compile("id=(.*?),");
    final Pattern statusPattern = Pattern.compile("status=(.*?),");
    final Pattern namePattern = Pattern.compile("name=(.*?),");

    final List<EnterpriseOverageReportingService.NetworkDetailRow> result = new ArrayList<>();
    // A mutable holder is needed because the lambda cannot reassign a local variable. It holds one
    // less than the full-string offset where the next search starts, which is why each substring
    // adds 1.
    final AtomicInteger idx = new AtomicInteger(0);

    idPattern.matcher(notes).results().map(mr -> mr.group(1)).forEach(id -> {
      final Matcher statusMatcher = statusPattern.matcher(notes.substring(idx.get() + 1));
      final Matcher nameMatcher = namePattern.matcher(notes.substring(idx.get() + 1));
      // For example, in "id=a,name=n1,status=up,id=b,name=n2,status=down," the first search yields
      // (a, n1, up) and idx becomes 22. The second search then starts at offset 23, which is
      // "id=b,…", and yields (b, n2, down).
      if (statusMatcher.find()) {
        result.add(new EnterpriseOverageReportingService.NetworkDetailRow(
            id,
            nameMatcher.find() ? nameMatcher.group(1) : "",
            statusMatcher.group(1)));
        // Matcher positions are relative to the substring, so advance from the current offset
        idx.set(idx.get() + statusMatcher.end());
      }
    });

    return result;
  }

  // ------------------------------------------------------------------
  // PDF generation
  // ------------------------------------------------------------------

  private byte[] generatePdf(
      final Contract contract,
      final JRBeanCollectionDataSource dataSource,
      final NetSuiteSubscription netSuiteSubscription) {
    try {
      // Falls back to the account id's string form when the billing account name is null or blank.
      final String customer =
          Optional.ofNullable(netSuiteSubscription.getSubscription().getBillingAccountName())
              .filter(s -> !s.isBlank())
              .orElseGet(() -> contract.getAccountId().toString());

      // These keys are the parameter names handed to the master template, and the four subreport
      // templates travel the same way as values.
      final Map<String, Object> params = new HashMap<>();
      params.put("LOGO", logoImage);
      // The entitlement snapshot is rebuilt from the repository on every PDF, so it reflects the
      // tiers at generation time.
      params.put("ENTITLEMENT_SNAPSHOT", buildEntitlementSnapshotDataSource(contract.getProductId()));
      params.put("USAGES_BY_COMPONENT", dataSource);
      params.put("SUBSCRIPTION_ID", contract.getProductId());
      params.put("BILLING_ACCOUNT_ID", contract.getAccountId().toString());
      params.put("CUSTOMER", customer);
      params.put("SUBREPORT_ES_INPUT_STREAM", ENTITLEMENT_SNAPSHOT_TEMPLATE);
      params.put("SUBREPORT_NS_INPUT_STREAM", SUBMISSION_SUMMARY_TEMPLATE);
      params.put("SUBREPORT_OT_INPUT_STREAM", TIMESERIES_TEMPLATE);
      params.put("SUBREPORT_CO_INPUT_STREAM", COMPONENT_TEMPLATE);

      // JREmptyDataSource supplies a single empty record, so the master is filled once and all of
      // its content comes from the parameters.
      final JasperPrint jasperPrint = JasperFillManager.fillReport(
          USAGE_REPORT_TEMPLATE, params, new JREmptyDataSource());

      final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      JasperExportManager.exportReportToPdfStream(jasperPrint, out);
      return out.toByteArray();
    } catch (JRException e) {
      log.error("PDF generation failed for NetSuite usage report, contractId: {}", contract.getId(), e);
      return ArrayUtils.EMPTY_BYTE_ARRAY;
    }
  }

  /**
   * Builds a JasperReports datasource for the entitlement snapshot subreport.
   * Each record is a "SECTION_HEADER", "COL_HEADER" or "DATA_ROW" with two columns.
   */
  private JRBeanCollectionDataSource buildEntitlementSnapshotDataSource(final String productId) {
    final java.util.List<SubscriptionPriceTier> tiers =
        entitlementPlanRepository.getAllTiersForProduct(productId);

    // With no tiers, the subreport receives an empty source rather than null.
    if (tiers.isEmpty()) {
      return new JRBeanCollectionDataSource(Collections.emptyList());
    }

    // Group by lineItemName preserving insertion order
    final java.util.Map<String, java.util.List<SubscriptionPriceTier>> byLineItem =
        tiers.stream().collect(java.util.stream.Collectors.groupingBy(
            SubscriptionPriceTier::getLineItemName,
            java.util.LinkedHashMap::new,
            java.util.stream.Collectors.toList()));

    final java.util.List<EntitlementSnapshotRow> rows = new ArrayList<>();
    // Makes sure the "Recurring Charges" header and its column header are emitted once, before the
    // first recurring item, however many recurring items follow.
    boolean recurringHeaderAdded = false;

    for (final var entry : byLineItem.entrySet()) {
      final String lineItemName = entry.getKey();
      final java.util.List<SubscriptionPriceTier> itemTiers = entry.getValue();
      // The type is read from the first tier of each group and is taken to apply to the whole line
      // item; the match on "recurring" ignores case.
      final String lineItemType = itemTiers.get(0).getLineItemType();
      final boolean isRecurring = lineItemType != null
          && lineItemType.toLowerCase().contains("recurring");

      if (isRecurring) {
        // All recurring items are grouped under a single "Recurring Charges" section header
        if (!recurringHeaderAdded) {
          rows.add(new EntitlementSnapshotRow("SECTION_HEADER", "Recurring Charges", null));
          rows.add(new EntitlementSnapshotRow("COL_HEADER", "Base Subscription", "Price"));
          recurringHeaderAdded = true;
        }
        // Recurring items are always shown as Included
        rows.add(new EntitlementSnapshotRow("DATA_ROW", lineItemName, "Included"));
      } else {
        // Billable item: show tier table
        rows.add(new EntitlementSnapshotRow("SECTION_HEADER", lineItemName, null));
        // Billable items get their own section, with one row per tier in the order returned by the
        // repository.
        rows.add(new EntitlementSnapshotRow("COL_HEADER", "Quantity Range", "Price"));
        for (final SubscriptionPriceTier tier : itemTiers) {
          final String qtyRange = formatQtyRange(tier.getMinQuantity(), tier.getMaxQuantity());
          final String priceStr = formatTierPrice(tier.getPrice());
          rows.add(new EntitlementSnapshotRow("DATA_ROW", qtyRange, priceStr));
        }
      }
    }

    return new JRBeanCollectionDataSource(rows);
  }

  /**
   * min must be non-null. A null max means an open upper bound: 1000 gives "1000 +".
   * stripTrailingZeros plus toPlainString turns 1.00 and 100.0 into "1 - 100", not "1E+2".
   */
  private String formatQtyRange(
      final java.math.BigDecimal min, final java.math.BigDecimal max) {
    final String minStr = min.stripTrailingZeros().toPlainString();
    if (max == null) {
      return minStr + " +";
    }
    return minStr + " - " + max.stripTrailingZeros().toPlainString();
  }

  /**
   * Null and zero, including 0.00, both print as "Included". Other prices use US currency format,
   * so 12.5 becomes "$12.50".
   */
  private String formatTierPrice(final java.math.BigDecimal price) {
    if (price == null || price.compareTo(java.math.BigDecimal.ZERO) == 0) {
      return "Included";
    }
    return java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US).format(price);
  }

  // ------------------------------------------------------------------
  // Persistence
  // ------------------------------------------------------------------

  private OverageReport saveOrUpdate(
      final byte[] pdfBytes, final String billingPeriod, final Contract contract) {
    // Soft-deletes by setting deletedAt on the existing live report, then inserts a new row. Only
    // the one report returned by findExisting is marked.
    final Optional<OverageReport> existingReport = findExisting(billingPeriod, contract);
    existingReport.ifPresent(
        r -> overageReportRepository.updateOne(
            r, "deletedAt", Instant.now()));

    // Each save gets a fresh random id, so a regenerated report is a new row rather than an update
    // of the old one.
    return overageReportRepository.create(
        "id", UUID.randomUUID(),
        "contractId", contract.getId(),
        "data", pdfBytes,
        "billingPeriod", billingPeriod);
  }

  /**
   * "Live" means deletedAt is null. If several live reports match, findAny returns any one of
   * them.
   */
  public Optional<OverageReport> findExisting(
      final String billingPeriod, final Contract contract) {
    final Set<OverageReport> reports =
        overageReportRepository.find(
            FlatWhere.all(
                "contractId", contract.getId(),
                "billingPeriod", billingPeriod,
                "deletedAt", Operators.isNull()));
    return reports.stream().findAny();
  }

  /**
   * Uses the UTC calendar month of the start instant, upper-cased in English, so a start anywhere
   * in January UTC gives "JANUARY-" followed by the four-digit year.
   */
  private String toBillingPeriod(final Long fromTimeEpochMs) {
    final LocalDate date = LocalDate.ofInstant(Instant.ofEpochMilli(fromTimeEpochMs), ZoneOffset.UTC);
    return date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH).toUpperCase(Locale.ROOT)
        + "-" + date.getYear();
  }

  // ------------------------------------------------------------------
  // Value objects
  // ------------------------------------------------------------------

  @Value
  public static class NetSuiteUsageSubmissionSummary {
    @NotNull String componentType;
    @NotNull String billingPeriodFrom;
    @NotNull String billingPeriodTo;
    @NotNull String submittedQuantity;
    @NotNull String submissionDate;
    @NotNull String aggregationMethod;
    @NotNull String submittedQuantityDisplayText;
  }
}
