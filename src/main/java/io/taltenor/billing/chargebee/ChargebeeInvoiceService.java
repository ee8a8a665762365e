/*
 * Wraps the Chargebee client for invoices. It turns a subscription's unbilled charges into
 * invoices, looks up or lists a subscription's invoices in four statuses, fetches invoice PDFs and
 * creates a one-off invoice from metered overage records. init sets the same global client
 * settings as the other Chargebee services. Each method logs request failures and returns an empty
 * list or Optional instead of throwing.
 */
package io.taltenor.billing.chargebee;

import com.chargebee.Environment;
import com.chargebee.ListResult;
import com.chargebee.Result;
import com.chargebee.filters.enums.SortOrder;
import com.chargebee.models.Download;
import com.chargebee.models.Invoice;
import com.chargebee.models.UnbilledCharge;
import com.chargebee.models.enums.DispositionType;

import io.taltenor.billing.domain.overage.SubmitMeteredOverage;

import jakarta.annotation.PostConstruct;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ChargebeeInvoiceService {

    private final String apiKey;
    private final String environment;

    @Autowired
    public ChargebeeInvoiceService(@Value("${io.taltenor.billing.chargebee.apikey:YOUR_CHARGEBEE_API_KEY}")
                                               String apiKey,
                                   @Value("${io.taltenor.billing.chargebee.environment:your-chargebee-site}")
                                               String environment){
        this.apiKey = apiKey;
        this.environment = environment;
    }

    /**
     * Sets the static client configuration after injection; the requests below depend on it having
     * run.
     */
    @PostConstruct
    public void init(){
        Environment.configure(environment,apiKey);
    }

    /**
     * Asks Chargebee to invoice the unbilled charges of one subscription and returns the invoices
     * from the response; a failure is logged and gives an empty list.
     */
    public List<Invoice> invoiceUnbilledCharges(String subscriptionId){
        Result generateInvoiceResult = null;
        try{
            generateInvoiceResult = UnbilledCharge.invoiceUnbilledCharges().subscriptionId(subscriptionId).request();
        }catch (Exception e){
            log.error("Error generating invoice for unbilled charges for the subscription with id : {} in Chargebee",subscriptionId,e);
        }

        return generateInvoiceResult == null ? Collections.emptyList() : generateInvoiceResult.invoices();
    }

    /**
     * Searches for an invoice matching both the id and the subscription, counting only paid,
     * payment-due, posted or not-paid invoices. An invoice in another status, or a failed request,
     * yields empty.
     */
    public Optional<Invoice> getInvoice(String subscriptionId,String invoiceId){
        ListResult invoiceResult = null;
        try{
            invoiceResult = Invoice.list()
                    .status().in(Invoice.Status.PAID,Invoice.Status.PAYMENT_DUE,Invoice.Status.POSTED,Invoice.Status.NOT_PAID)
                    .subscriptionId().is(subscriptionId)
                    .id().is(invoiceId)
                    .request();
        }catch (Exception e){
            log.error("Error getting invoice for id : {} for subscription with id : {} from Chargebee",invoiceId,subscriptionId,e);
        }

        return invoiceResult == null ? Optional.empty() : invoiceResult.stream().map(ListResult.Entry::invoice).findAny();
    }

    /**
     * Returns at most numberOfInvoices invoices of the subscription, newest first by date, limited
     * to the same four statuses as getInvoice.
     */
    public List<Invoice> listInvoices(String subscriptionId,Integer numberOfInvoices) {
        ListResult listInvoiceResult = null;
        try {
            listInvoiceResult = Invoice.list()
                    .limit(numberOfInvoices)
                    .status().in(Invoice.Status.PAID, Invoice.Status.PAYMENT_DUE, Invoice.Status.POSTED, Invoice.Status.NOT_PAID)
                    .sortByDate(SortOrder.DESC)
                    .subscriptionId().is(subscriptionId)
                    .request();
        }catch(Exception e){
            log.error("Error listing invoices for subscription with id : {} in Chargebee",subscriptionId, e);
        }

        return listInvoiceResult == null ? Collections.emptyList() : listInvoiceResult.stream().map(ListResult.Entry::invoice).collect(Collectors.toList());

    }

    /**
     * Requests the PDF download for one invoice, passing dispositionType through unchanged, and
     * returns the Download from the response or empty on failure.
     */
    public Optional<Download> downloadInvoice(String invoiceId, DispositionType dispositionType) {
        Result downloadInvoiceResult = null;
        try{
            downloadInvoiceResult = Invoice.pdf(invoiceId).dispositionType(dispositionType).request();
        }catch (Exception e){
            log.error("Error downloading pdf invoices for invoice with id : {} from Chargebee",invoiceId,e);
        }

        return downloadInvoiceResult == null ? Optional.empty() : Optional.of(downloadInvoiceResult.download());
    }

    /**
     * Builds one invoice for the customer in the given currency, with one item-price line per
     * overage record, then sends it. Building happens outside the try, so a null list or a null
     * record field throws to the caller. Only the request itself is caught and turned into an
     * empty Optional.
     */
    public Optional<Invoice> createOneTimeChargesForItems(String customerId,String currencyCode,List<SubmitMeteredOverage> submitMeteredOverageCommandList){
        Invoice.CreateForChargeItemsAndChargesRequest createRequest = Invoice.createForChargeItemsAndCharges()
                .customerId(customerId)
                .currencyCode(currencyCode);

        IntStream.range(0,submitMeteredOverageCommandList.size()).forEach(idx ->
            createRequest
                .itemPriceItemPriceId(idx,submitMeteredOverageCommandList.get(idx).getMeteredItemPriceId())
                .itemPriceDateFrom(idx,Timestamp.from(Instant.ofEpochMilli(submitMeteredOverageCommandList.get(idx).getFromTimeEpochMs())))
                .itemPriceDateTo(idx,Timestamp.from(Instant.ofEpochMilli(submitMeteredOverageCommandList.get(idx).getToTimeEpochMs())))
                .itemPriceQuantity(idx,submitMeteredOverageCommandList.get(idx).getMeteredQuantity())
                .itemPriceUnitPriceInDecimal(idx,""+submitMeteredOverageCommandList.get(idx).getPricePerUnit()));

        try{
            return Optional.of(createRequest.request().invoice());
        }catch (Exception e){
            log.error("Error creating unbilled charge : ",e);
            return Optional.empty();
        }
    }
}
