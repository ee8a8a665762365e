package io.taltenor.billing.domain.subscription;

import lombok.Data;

/**
 *   A metered usage to be consumed for sub-charges associated to a subscription.
 */
@Data
public final class MeteredItemUsage {
    
    private final String id;
    
    /**
     * item price id this usage is associated to.
     **/
    private final String itemPriceId;

    /** quantity this usage represents. */
    private final Long quantityUsed;

    /**
     * date of usage. */
    private final Long usageDate;

    /** Notes about the usage entry, if any */
    private final String usageNotes;
    
    /** invoice id this usage is associated to */
    private final String invoiceId;

    /** subscription id this usage is associated to */
    private final String subscriptionId;

}
