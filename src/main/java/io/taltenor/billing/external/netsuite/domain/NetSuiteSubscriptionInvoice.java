/*
 * Maps one invoice entry from an invoice lookup's "items" array into a Lombok @Data bean, renaming
 * the service's all-lowercase keys to camelCase through @JsonProperty.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

/*

"items": [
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

 */

@Data
public class NetSuiteSubscriptionInvoice {

	/**
	 * Amounts use BigDecimal so currency values keep exact decimals. In the sample, total 30, paid
	 * 30 and unpaid 0 arrive as three separate fields, and none is computed here.
	 */
	@JsonProperty("invoiceamountpaid")
	private BigDecimal invoiceAmountPaid;
	@JsonProperty("invoiceamounttotal")
	private BigDecimal invoiceAmountTotal;
	@JsonProperty("invoiceamountunpaid")
	private BigDecimal invoiceAmountUnPaid;
	@JsonProperty("invoiceduedate")
	private String invoiceDueDate;
	@JsonProperty("invoicedate")
	private String invoiceDate;
	@JsonProperty("invoiceid")
	private String invoiceId;
	@JsonProperty("invoicestatus")
	private String invoiceStatus;
	@JsonProperty("invoicestatusdesc")
	private String invoiceStatusDesc;
	@JsonProperty("subscriptionid")
	private String subscriptionId;
	@JsonProperty("transactionid")
	private String transactionId;
	@JsonProperty("currencycode")
	private String currencyCode;
}
