package io.taltenor.billing.report;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.billing.ServiceTest;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.HttpMethod;

/**
 * An enterprise (NetSuite) subscription made as the program makes it: an Enterprise billing account with a contract, the
 * subscription and its price plans (endpoints: 10 included, then $2.50; data: 50 GB included, then $0.50) in the NetSuite
 * stand-in, and the NetSuite event that links them. Daily usages have no HTTP API (the metering jobs write them): they are
 * rows of DailyUsage.
 */
abstract class EnterpriseUsageTest extends ServiceTest {

    /** the last full month: reports of it are kept, and it lies within the retention window */
    protected final YearMonth lastMonth = YearMonth.now(ZoneOffset.UTC).minusMonths(1);
    /**
     * Upper-case month name. period() gives the lower-case form, and both are accepted as billing
     * periods.
     */
    protected final String lastMonthPeriod = lastMonth.getMonth().name() + "-" + lastMonth.getYear();

    protected String accountId;
    protected String subscriptionId;

    @BeforeEach
    void enterpriseSubscription() {
        accountId = newAccount("Enterprise");
        // The contract must exist before the event, which links the subscription to it.
        newContract(accountId, "CHARGEBEE", null, "NO_SUBSCRIPTION");
        // The two price plans take id + 1 and id + 2. The subscription's price intervals refer to
        // them by those ids.
        long id = freshNetSuiteId();
        subscriptionId = String.valueOf(id);
        Map<String, Object> tiered = netSuiteReference(2, "Tiered");
        Map<String, Object> usageLine = netSuiteReference(3, "Usage");
        // Endpoint tiers: from 0 the price is 0 and from 11 it is 2.5, so 10 are included ("0 -
        // 10" in the report) and the 11th on costs $2.50. Data is the same with 50 included and
        // $0.50 from the 51st.
        putNetSuiteRecord("priceplan", Map.of("id", String.valueOf(id + 1), "pricePlanType", tiered,
                "priceTiers", Map.of("items", List.of(Map.of("fromVal", 0, "value", 0), Map.of("fromVal", 11, "value", 2.5)))));
        putNetSuiteRecord("priceplan", Map.of("id", String.valueOf(id + 2), "pricePlanType", tiered,
                "priceTiers", Map.of("items", List.of(Map.of("fromVal", 0, "value", 0), Map.of("fromVal", 51, "value", 0.5)))));
        // Line numbers 1 and 2 tie each subscription line to its price interval and to the event's
        // line items.
        putNetSuiteRecord("subscription", Map.of("id", subscriptionId,
                "subscriptionLine", Map.of("items", List.of(
                        Map.of("lineNumber", 1, "subscriptionLineType", usageLine),
                        Map.of("lineNumber", 2, "subscriptionLineType", usageLine))),
                "priceInterval", Map.of("items", List.of(
                        Map.of("lineNumber", 1, "item", netSuiteReference(91, "Taltenor Endpoints"), "priceplan", netSuiteReference(id + 1)),
                        Map.of("lineNumber", 2, "item", netSuiteReference(92, "Taltenor Data (GB)"), "priceplan", netSuiteReference(id + 2))))));
        // nfSubscriptionId carries the account id. billingAccountName is what the usage reports
        // show as the account's name.
        Map<String, Object> event = Map.of("action", "create", "subscription", Map.of("id", id, "recordType", "subscriptionchangeorder",
                "nfSubscriptionId", accountId, "billingAccountId", "BA-" + id, "billingAccountName", "Acme " + id,
                "billingSubscriptionStatus", "ACTIVE",
                "lineItems", List.of(Map.of("displayName", "Taltenor Endpoints", "lineNumber", 1, "minUsageDays", "0"),
                        Map.of("displayName", "Taltenor Data (GB)", "lineNumber", 2))));
        // The endpoint answers with the plain body "Success".
        assertThat(call(HttpMethod.POST, "/suite-billing-subscription-events", event, String.class).getBody()).isEqualTo("Success");
    }

    /** a daily usage of the subscription's contract on a day of the given month (notes name the network, as metering writes them) */
    protected void dailyUsage(String meteredItem, double quantity, YearMonth month, int day) {
        // One row for the contract whose productId is the subscription id. UNHEX(REPLACE(UUID(),
        // '-', '')) makes a 16-byte binary id. The posting time is 23:59:59 so the usage falls on
        // that day.
        jdbc.update("INSERT INTO DailyUsage (id, contractId, accountId, rootAccountId, meteredItem, meteredQuantity, postingDate, notes) "
                        + "SELECT UNHEX(REPLACE(UUID(), '-', '')), id, accountId, accountId, ?, ?, ?, ? FROM Contract WHERE productId = ?",
                meteredItem, quantity, month.atDay(day).atTime(23, 59, 59),
                "Component overage posted for networks  : [Network(id=n-1, name=net-one, status=PROVISIONED, )]", subscriptionId);
    }

    protected static String period(YearMonth month) {
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        return month.getMonth().name().toLowerCase(Locale.ROOT) + "-" + month.getYear();
    }

    /** the text of every page of a PDF, runs of white space made one space */
    protected static String text(byte[] pdf) {
        try {
            PdfReader reader = new PdfReader(pdf);
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            StringBuilder text = new StringBuilder();
            // PdfReader numbers pages from 1.
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                // The space keeps the last word of one page from joining the first of the next.
                text.append(extractor.getTextFromPage(page)).append(' ');
            }
            // Collapsing white space makes the assertions independent of how the PDF lays out
            // lines.
            return text.toString().replaceAll("\\s+", " ");
        } catch (IOException e) {
            // Made unchecked so that callers need not declare IOException.
            throw new IllegalStateException(e);
        }
    }
}
