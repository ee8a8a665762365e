package io.taltenor.billing.domain.usage.report;

import java.util.UUID;

import lombok.Value;

/**
 * Simple value object representing network data quantity
 */
@Value
public class NetworkDataUsage {
	UUID networkID;
	/**
	 * Gigabytes, rounded to two decimals.
	 */
	Double dataQuantity;
}
