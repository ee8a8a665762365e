package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/*
{
   "links":[
      {
         "rel":"current",
         "href":"https://<accountId>.restlets.api.netsuite.com/app/site/hosting/restlet.nl?script=12005&deploy=1&cfk=termId_..._applicationId_.."
      }
   ],
   "total":1,
   "items":[
      {
    	"invoiceamountunpaid": 0,
    	"invoiceduedate": "2022-07-10",
    	"invoiceamountpaid": 30,
    	"invoicedate": "2021-07-02",
    	"invoiceid": "49837",
    	"invoicestatus": "Paid In Full",
    	"invoiceamounttotal": 30,
    	"subscriptionid": "xxxxxx-xxxxxxx-xxxxxx-xxxxxxxx",
    	"transactionid": "Invoice #3988627",
    	"invoicestatusdesc": "Paid In Full",
    	"currencycode": "AUD"
      }
   ]
}
 */

@Data
public class NetSuiteSubscriptionInvoiceResponse {

	/**
	 * The response's "items" array binds to invoices. Lombok still generates accessors for this
	 * package-private field, and "links" and "total" have no field here.
	 */
	@JsonProperty("items")
	List<NetSuiteSubscriptionInvoice> invoices;
}
