/*
 * Holds the overage metering setup for one plan: an id, a plan type whose only value is
 * Enterprise, and the set of subscription items, each with a name, price id and unit.
 */
package io.taltenor.billing.config;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OverageMeteringConfig {

	private String id;
	private PlanType type;
	/**
	 * The default keeps builder-made instances from getting a null set when the items are not
	 * given.
	 */
	@Builder.Default
	private Set<SubscriptionItem> subscriptionItems = new HashSet<>();

	public static enum PlanType {
		Enterprise;
	}

	@Data
	@Builder
	@NoArgsConstructor
	@AllArgsConstructor
	public static class SubscriptionItem {
		private String name;
		private String priceId;
		private String unit;
	}
}
