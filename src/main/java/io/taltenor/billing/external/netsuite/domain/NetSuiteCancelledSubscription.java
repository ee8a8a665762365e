/*
 * Holds a list of items, each pairing an id with a subscription status string.
 */
package io.taltenor.billing.external.netsuite.domain;

import java.util.List;

import lombok.Data;

@Data
public class NetSuiteCancelledSubscription {
	private List<Item> items;

	/**
	 * Lombok generates getters, setters, equals and hashCode from both fields.
	 */
	@Data
	public static class Item {
		private String billingsubscriptionstatus;
		private String id;
	}
}
