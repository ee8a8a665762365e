/*
 * Builds a weekly summary of one plan's subscriptions from Chargebee and emails it as an HTML
 * message with optional CSV attachments. getSubscriptionWeeklyReport queries active and cancelled
 * subscriptions, counts them into an ordered summary map and turns each list into report records
 * by looking up every subscription's customer. sendWeeklyStatusReport drives the whole flow: it
 * builds the report, writes each non-empty record set to a temporary CSV file, fills the classpath
 * HTML template through sendEmail, and finally closes and deletes the temporary files. When no
 * Mailer bean exists, the email is only logged.
 */
package io.taltenor.billing.domain.subscription;

import com.chargebee.models.Customer;
import com.chargebee.org.json.JSONException;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import io.taltenor.billing.chargebee.ChargebeeCustomerService;
import io.taltenor.billing.chargebee.ChargebeeSubscriptionService;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.activation.FileDataSource;
import javax.mail.internet.InternetAddress;

import lombok.extern.slf4j.Slf4j;

import org.simplejavamail.email.AttachmentResource;
import org.simplejavamail.email.Email;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.email.EmailPopulatingBuilder;
import org.simplejavamail.mailer.Mailer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.io.ICsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

@Slf4j
@Service
public class SelfServiceSubscriptionReportingService {

    /**
     * These labels are both the keys of the summary map and the keys
     * getSubscriptionWeeklyReportContent reads back, so renaming one changes both sides.
     */
    public static final String SUBSCRIPTION_SUMMARY_FOR_PLAN = "Subscription summary for plan";
    public static final String SUBSCRIPTION_SUMMARY_FROM_DATE = "Subscription summary from date";
    public static final String SUBSCRIPTION_SUMMARY_TO_DATE = "Subscription summary to date";
    public static final String NUMBER_OF_ACTIVE_SUBSCRIPTIONS = "Number of active subscriptions";
    public static final String NUMBER_OF_NEW_SUBSCRIPTIONS = "Number of new subscriptions";
    public static final String NUMBER_OF_CANCELLED_SUBSCRIPTIONS = "Number of cancelled subscriptions";

    /**
     * Formats the send time for the {Date} placeholder as abbreviated weekday, two-digit day,
     * abbreviated month and four-digit year, in the JVM default time zone.
     */
    private final SimpleDateFormat emailDateFormatter = new SimpleDateFormat("EEE, dd-MMM yyyy");

    private final ChargebeeSubscriptionService chargebeeSubscriptionService;
    private final ChargebeeCustomerService chargebeeCustomerService;
    /**
     * Spring injects an empty Optional when no Mailer bean is configured, which switches sendEmail
     * to log-only mode.
     */
    private final Optional<Mailer> mailer;
    private final ResourceLoader resourceLoader;
    private final String emailFromAddress;
    private final String emailFromName;
    private final String emailSubject;
    private final String emailToAddress;
    /**
     * Used as a raw string prefix for file names, so it must end with a path separator to point
     * inside a directory.
     */
    private final String attachmentTempPath;

    @Autowired
    public SelfServiceSubscriptionReportingService(ChargebeeSubscriptionService chargebeeSubscriptionService,
                                                   ChargebeeCustomerService chargebeeCustomerService,
                                                   Optional<Mailer> mailer,
                                                   ResourceLoader resourceLoader,
                                                   @Value("${io.taltenor.billing.reports.weeklysubscriptionstatus.email.name}") String emailFromName,
                                                   @Value("${io.taltenor.billing.reports.weeklysubscriptionstatus.email.from}") String emailFromAddress,
                                                   @Value("${io.taltenor.billing.reports.weeklysubscriptionstatus.email.subject}") String emailSubject,
                                                   @Value("${io.taltenor.billing.reports.weeklysubscriptionstatus.email.to}") String emailToAddress,
                                                   @Value("${io.taltenor.billing.reports.weeklysubscriptionstatus.attachment.temppath}") String attachmentTempPath) {
        this.chargebeeSubscriptionService = chargebeeSubscriptionService;
        this.chargebeeCustomerService = chargebeeCustomerService;
        this.mailer = mailer;
        this.resourceLoader = resourceLoader;
        this.emailFromName = emailFromName;
        this.emailFromAddress = emailFromAddress;
        this.emailSubject = emailSubject;
        this.emailToAddress = emailToAddress;
        this.attachmentTempPath = attachmentTempPath;

    }

    /**
     * Returns the summary map plus record sets for active and cancelled subscriptions; a record
     * set is null, not empty, when its query returned nothing. The week runs from the Monday
     * strictly before givenDay's UTC date to the following Sunday. For example, a Wednesday gives
     * the Monday two days earlier, while a Monday gives the Monday seven days earlier.
     */
    public SubscriptionWeeklyReport getSubscriptionWeeklyReport(@NotNull String planId, @NotNull Instant givenDay) {

        // Insertion order is kept so the summary reads plan, dates and then counts. Every path
        // puts all six keys, which the template filling relies on.
        Map<String, String> subscriptionSummaryReport = new LinkedHashMap<>();

        //week start and end days
        LocalDate firstDayOfWeek = LocalDate.ofInstant(givenDay, ZoneId.ofOffset("UTC", ZoneOffset.UTC)).with(TemporalAdjusters.previous(DayOfWeek.MONDAY));
        // nextOrSame from a Monday always lands six days later.
        LocalDate lastDayOfWeek = firstDayOfWeek.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));

        log.info("Subscription summary for the plan : {}, from : {},to : {}", planId, firstDayOfWeek.atStartOfDay().toInstant(ZoneOffset.UTC).toString(), lastDayOfWeek.atStartOfDay().toInstant(ZoneOffset.UTC).toString());
        subscriptionSummaryReport.put(SUBSCRIPTION_SUMMARY_FOR_PLAN, planId);
        // The FULL localized style follows the JVM default locale and prints only the date part.
        subscriptionSummaryReport.put(SUBSCRIPTION_SUMMARY_FROM_DATE, DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(firstDayOfWeek.atStartOfDay()));
        // The 23:59:59 time is dropped by the date-only formatter, so this prints just the Sunday.
        subscriptionSummaryReport.put(SUBSCRIPTION_SUMMARY_TO_DATE, DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).format(lastDayOfWeek.atTime(23, 59, 59)));
        //get all active subscriptions until given date
        List<com.chargebee.models.Subscription> activeSubscriptions = chargebeeSubscriptionService.findSubscription(planId, com.chargebee.models.Subscription.Status.ACTIVE, null, null);
        // Stays null when there are no active subscriptions; callers test it with
        // CollectionUtils.isEmpty, which treats null as empty.
        Set<SubscriptionReportRecord> activeSubscriptionReport = null;
        if (!CollectionUtils.isEmpty(activeSubscriptions)) {
            // The count is the raw list size. The record set can hold fewer rows, because
            // subscriptions whose customer is missing or whose custom fields fail are dropped.
            subscriptionSummaryReport.put(NUMBER_OF_ACTIVE_SUBSCRIPTIONS, "" + activeSubscriptions.size());

            // The new-subscription count below keeps active subscriptions created strictly after
            // 00:00 UTC on the Sunday before the week and strictly before 00:00 UTC on the Monday
            // after it. That window covers eight days, including the preceding Sunday.
            activeSubscriptionReport = buildSubscriptionReportRecord(planId, activeSubscriptions);

            //get new subscriptions created during this week
            subscriptionSummaryReport.put(NUMBER_OF_NEW_SUBSCRIPTIONS, "" + activeSubscriptions.stream()
                    .filter(subscription -> (subscription.createdAt().before(Timestamp.from(lastDayOfWeek.atStartOfDay().toInstant(ZoneOffset.UTC).plus(1, ChronoUnit.DAYS))) &&
                            subscription.createdAt().after(Timestamp.from(firstDayOfWeek.atStartOfDay().toInstant(ZoneOffset.UTC).minus(1, ChronoUnit.DAYS))))).count());
        } else {
            // Zero strings keep every template placeholder filled when the query is empty.
            subscriptionSummaryReport.put(NUMBER_OF_ACTIVE_SUBSCRIPTIONS, "0");
            subscriptionSummaryReport.put(NUMBER_OF_NEW_SUBSCRIPTIONS, "0");
        }
        //get Cancelled subscriptions during this week
        List<com.chargebee.models.Subscription> cancelledSubscriptionsThisWeek = chargebeeSubscriptionService.findSubscription(planId,
                com.chargebee.models.Subscription.Status.CANCELLED, Timestamp.from(firstDayOfWeek.atStartOfDay().toInstant(ZoneOffset.UTC).minus(1, ChronoUnit.DAYS)), Timestamp.from(lastDayOfWeek.atStartOfDay().toInstant(ZoneOffset.UTC).plus(1, ChronoUnit.DAYS)));
        // The cancelled query passes the same Sunday-before and Monday-after instants as its third
        // and fourth arguments, where the active query passed nulls.
        Set<SubscriptionReportRecord> cancelledSubscriptionReport = null;
        if (!CollectionUtils.isEmpty(cancelledSubscriptionsThisWeek)) {
            subscriptionSummaryReport.put(NUMBER_OF_CANCELLED_SUBSCRIPTIONS, "" + cancelledSubscriptionsThisWeek.size());
            cancelledSubscriptionReport = buildSubscriptionReportRecord(planId, cancelledSubscriptionsThisWeek);
        } else {
            subscriptionSummaryReport.put(NUMBER_OF_CANCELLED_SUBSCRIPTIONS, "0");
        }
        // Null record sets pass straight into the builder; only the summary is guaranteed to be
        // filled.
        return SubscriptionWeeklyReport.builder()
                .subscriptionSummary(subscriptionSummaryReport)
                .activeSubscriptions(activeSubscriptionReport)
                .cancelledSubscriptions(cancelledSubscriptionReport)
                .build();
    }

    /**
     * Writes one header row, then one row per record, to the given writer, and closes it through
     * the CSV writer. Write failures are logged, not thrown, so the caller may go on with a
     * partial file.
     */
    public void convertToCSVFile(@NotNull Set<SubscriptionReportRecord> subscriptionReportRecords, @NotNull Writer ioWriter) {

        ICsvBeanWriter csvWriter = null;

        try {
            csvWriter = new CsvBeanWriter(ioWriter, CsvPreference.STANDARD_PREFERENCE);

            // The header labels and nameMapping are parallel arrays. Position i of the header
            // titles the column filled from bean property i, so both must change together.
            final String[] csvHeader = new String[]{"Subscription ID", "Customer ID", "Last Name", "First Name", "E-mail",
                    "Plan ID", "Subscription Status", "Current MRR", "Currency", "Billing Account ID", "Site URL",
                    "Created At", "Cancelled At"};
            final String[] nameMapping = new String[]{"subscriptionId", "customerId", "lastName",
                    "firstName", "email", "currentPlan", "subscriptionStatus", "currentMrr", "currency",
                    "billingAccountId", "siteUrl", "createdAt", "cancelledAt"};
            // write the header
            csvWriter.writeHeader(csvHeader);
            // Rows follow the set's iteration order, which has no defined order for the sets built
            // by buildSubscriptionReportRecord.
            for (SubscriptionReportRecord subscriptionReportRecord : subscriptionReportRecords) {
                csvWriter.write(subscriptionReportRecord, nameMapping);
            }

        } catch (IOException e) {
            // The exception is swallowed, so the caller cannot tell a partial file from a complete
            // one.
            log.error("Unable to write to IO stream", e);
        } finally {
            try {
                if (csvWriter != null) {
                    // Closing flushes the buffered rows, which is what makes the file complete
                    // before it is attached.
                    csvWriter.close();
                }
            } catch (IOException e) {
                log.error("Unable to write to IO stream", e);
            }
        }
    }

    /**
     * Builds the message from the configured sender, recipient and subject, fills the HTML
     * template from the report summary and sends it, or only logs it. Accepts any number of
     * attachments, including nulls.
     */
    private void sendEmail(SubscriptionWeeklyReport subscriptionWeeklyReport, AttachmentResource... attachmentResource) throws Exception {

        final EmailPopulatingBuilder emailBuilder = EmailBuilder.startingBlank()
                .from(new InternetAddress(emailFromAddress, emailFromName))
                .to(emailToAddress)
                .withSubject(emailSubject);

        // The template is read from the classpath on every send. A missing or unreadable template
        // throws IllegalStateException, which ends up in the caller's catch.
        final String template = getEmailTemplate();
        final String content = getSubscriptionWeeklyReportContent(template, subscriptionWeeklyReport);
        // Null attachments are filtered out, so the caller can pass a slot for each CSV whether or
        // not it was created.
        final Email email = emailBuilder
                .withHTMLText(content)
                .withAttachments(Stream.of(attachmentResource).filter(Objects::nonNull).collect(Collectors.toList()))
                .buildEmail();


        // Without a Mailer the whole Email object is written to the info log instead of being
        // sent.
        if (mailer.isPresent()) {
            mailer.get().sendMail(email);
        } else {
            log.info("Configured in LOG-ONLY mode.  Email that would have been sent: {}", email);
        }

    }

    /**
     * Any failure is logged rather than propagated, and the finally block always tries to remove
     * the temporary CSV files.
     */
    public void sendWeeklyStatusReport(String selfServicePlanId, Instant reportGenerationDate) {
        // The UTC calendar date of the generation instant, formatted as yyyy-MM-dd, makes the
        // attachment names distinct per report day.
        String reportNameSuffix = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                .withZone(ZoneId.from(ZoneOffset.UTC))
                .format(reportGenerationDate);

        File activeSubscriptionsCsv = null;
        FileWriter activeSubscriptionsCsvWriter = null;
        AttachmentResource activeSubscriptionsAttachment = null;

        File cancelledSubscriptionsCsv = null;
        FileWriter cancelledSubscriptionsCsvWriter = null;
        AttachmentResource cancelledSubscriptionsAttachment = null;

        try {
            // Uses reportGenerationDate as the given day, so the report covers the week before
            // that date's Monday.
            final SubscriptionWeeklyReport selfServiceSubscriptionWeeklyReport = getSubscriptionWeeklyReport(selfServicePlanId, reportGenerationDate);

            // A null or empty record set produces no file and leaves the attachment null.
            if (!CollectionUtils.isEmpty(selfServiceSubscriptionWeeklyReport.getActiveSubscriptions())) {
                // The name is just attachmentTempPath concatenated with the file name, so without
                // a trailing separator the file lands beside the directory instead of inside it.
                activeSubscriptionsCsv = new File(attachmentTempPath + "active_subscriptions_" + reportNameSuffix + ".csv");
                activeSubscriptionsCsvWriter = new FileWriter(activeSubscriptionsCsv);
                // convertToCSVFile closes its CSV writer, flushing the rows, before FileDataSource
                // wraps the file, so the attachment reads the finished content.
                convertToCSVFile(selfServiceSubscriptionWeeklyReport.getActiveSubscriptions(), activeSubscriptionsCsvWriter);
                activeSubscriptionsAttachment = new AttachmentResource(activeSubscriptionsCsv.getName(), new FileDataSource(activeSubscriptionsCsv));
            }

            if (!CollectionUtils.isEmpty(selfServiceSubscriptionWeeklyReport.getCancelledSubscriptions())) {
                cancelledSubscriptionsCsv = new File(attachmentTempPath + "cancelled_subscriptions_" + reportNameSuffix + ".csv");
                cancelledSubscriptionsCsvWriter = new FileWriter(cancelledSubscriptionsCsv);
                convertToCSVFile(selfServiceSubscriptionWeeklyReport.getCancelledSubscriptions(), cancelledSubscriptionsCsvWriter);
                cancelledSubscriptionsAttachment = new AttachmentResource(cancelledSubscriptionsCsv.getName(), new FileDataSource(cancelledSubscriptionsCsv));

            }

            // Either attachment may still be null here; sendEmail drops nulls.
            sendEmail(selfServiceSubscriptionWeeklyReport, activeSubscriptionsAttachment, cancelledSubscriptionsAttachment);

        } catch (Exception exception) {
            // Catching Exception covers template errors, file errors and mailer failures alike;
            // the method never throws to its caller.
            log.error("Error sending subscription weekly status report", exception);
        } finally {
            // Writers are closed before their files are deleted. An IOException from one close
            // skips every remaining close and delete in this block.
            try {
                if (activeSubscriptionsCsvWriter != null) {
                    activeSubscriptionsCsvWriter.close();
                }
                if (activeSubscriptionsCsv != null) {
                    activeSubscriptionsCsv.delete();
                }
                if (cancelledSubscriptionsCsvWriter != null) {
                    cancelledSubscriptionsCsvWriter.close();
                }
                if (cancelledSubscriptionsCsv != null) {
                    cancelledSubscriptionsCsv.delete();
                }
            } catch (IOException ioException) {
                log.error("Error sending subscription weekly status report", ioException);
            }
        }

    }

    /**
     * Plain literal replacement of each {name} placeholder with the matching summary value. A
     * placeholder absent from the template is simply ignored, and extra ones stay as written.
     */
    private String getSubscriptionWeeklyReportContent(String template, SubscriptionWeeklyReport subscriptionWeeklyReport) {
        // {Date} is the moment of sending, not a date from the report.
        return template.replace("{plan_id}", subscriptionWeeklyReport.getSubscriptionSummary().get(SUBSCRIPTION_SUMMARY_FOR_PLAN))
                .replace("{Date}", emailDateFormatter.format(Date.from(Instant.now())))
                .replace("{from_date}", subscriptionWeeklyReport.getSubscriptionSummary().get(SUBSCRIPTION_SUMMARY_FROM_DATE))
                .replace("{to_date}", subscriptionWeeklyReport.getSubscriptionSummary().get(SUBSCRIPTION_SUMMARY_TO_DATE))
                .replace("{active_subscriptions_count}", subscriptionWeeklyReport.getSubscriptionSummary().get(NUMBER_OF_ACTIVE_SUBSCRIPTIONS))
                .replace("{new_subscriptions_count}", subscriptionWeeklyReport.getSubscriptionSummary().get(NUMBER_OF_NEW_SUBSCRIPTIONS))
                .replace("{cancelled_subscriptions_count}", subscriptionWeeklyReport.getSubscriptionSummary().get(NUMBER_OF_CANCELLED_SUBSCRIPTIONS));
    }

    /**
     * Loads the template as UTF-8 text. Both a missing resource and a read failure surface as
     * IllegalStateException.
     */
    private String getEmailTemplate() {
        final Resource template = resourceLoader.getResource("classpath:email/SelfServiceSubscriptionWeeklyStatus.html");

        if (!template.exists()) {
            throw new IllegalStateException("Invalid email template filename: " + "SelfServiceSubscriptionWeeklyStatus");
        }

        try (Reader reader = new InputStreamReader(template.getInputStream(), Charsets.UTF_8)) {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Failed loading email template: " + "SelfServiceSubscriptionWeeklyStatus", e);
        }
    }

    /**
     * Maps each subscription to a report row enriched with its customer's name, email and two
     * custom fields. Makes one customer lookup per subscription and keeps only the rows that could
     * be built.
     */
    private Set<SubscriptionReportRecord> buildSubscriptionReportRecord(String planId, List<com.chargebee.models.Subscription> subscriptions) {
        final Set<SubscriptionReportRecord> subscriptionReportRecords = subscriptions.stream()
                .map(subscription -> {
                    SubscriptionReportRecord subscriptionReportLineItem = null;

                    // If the customer is not found, the line item stays null and is dropped below.
                    Optional<Customer> customer = chargebeeCustomerService.getCustomer(subscription.customerId());
                    if (customer.isPresent()) {

                        try {
                            // getString on the customer's JSON throws JSONException when a cf_
                            // field is absent, so a customer lacking either custom field yields no
                            // row.
                            subscriptionReportLineItem = SubscriptionReportRecord.builder()
                                    .subscriptionId(subscription.id())
                                    .subscriptionStatus(subscription.status() != null ? subscription.status().name() : null)
                                    .createdAt(subscription.createdAt() != null ? subscription.createdAt().toInstant().toString() : null)
                                    .cancelledAt(subscription.cancelledAt() != null ? subscription.cancelledAt().toInstant().toString() : null)
                                    .currency(subscription.baseCurrencyCode())
                                    .currentMrr("" + subscription.mrr())
                                    .currentPlan(planId)
                                    .customerId(subscription.customerId())
                                    .email(customer.get().email())
                                    .firstName(customer.get().firstName())
                                    .lastName(customer.get().lastName())
                                    .billingAccountId(customer.get().jsonObj.getString("cf_billing_account_id"))
                                    .siteUrl(customer.get().jsonObj.getString("cf_site_url"))
                                    .build();
                        } catch (JSONException e) {
                            log.error("Unable to map subscription info for report : {}", subscription.id(), e);
                        }
                    }
                    // Nulls are removed before collecting. Rows that compare equal under
                    // SubscriptionReportRecord's equality collapse into one set element.
                    return subscriptionReportLineItem;
                }).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        return subscriptionReportRecords;
    }

}
