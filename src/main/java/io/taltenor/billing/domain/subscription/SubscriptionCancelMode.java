/*
 * Enumerates three cancellation timings: immediate, end of term, or a scheduled date.
 */
package io.taltenor.billing.domain.subscription;

public enum SubscriptionCancelMode {
	IMMEDIATE,
	END_OF_TERM,
	SCHEDULED_DATE
}
