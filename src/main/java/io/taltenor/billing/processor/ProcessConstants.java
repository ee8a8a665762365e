/*
 * Names of the batch processes, and the provider name that marks internal contracts; the class
 * cannot be instantiated.
 */
package io.taltenor.billing.processor;

public final class ProcessConstants {

    public static final String OFF_BOARDING_PROCESS = "off-boarding";
    public static final String ON_BOARDING_PROCESS = "on-boarding";
    /**
     * OffboardProcess compares a contract provider's name with this value to choose the short job
     * that skips subscription cancellation.
     */
    public static final String INTERNAL_PROVIDER_NAME = "TALTENOR_INTERNAL";
    public static final String SELF_SUBSCRIPTION_UPGRADE_PROCESS = "self-service-subscription-upgrade";
    public static final String SELF_TO_ENTERPRISE_SUBSCRIPTION_UPGRADE_PROCESS = "self-service-enterprise-subscription-upgrade";
    public static final String TRIAL_TO_ENTERPRISE_SUBSCRIPTION_UPGRADE_PROCESS = "trial-service-enterprise-subscription-upgrade";
    public static final String ENTERPRISE_OVERAGE_INVOICING_PROCESS = "enterprise-overage-invoicing";
    public static final String ENTERPRISE_OVERAGE_FINAL_INVOICING_PROCESS = "enterprise-overage-final-invoicing";

    /**
     * Throws even when reached by reflection, so no instance can exist.
     */
    private ProcessConstants() {
        throw new IllegalStateException("Utility class");
    }
}
