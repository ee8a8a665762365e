package io.taltenor.billing.domain.usage.report;

import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * List of Networks within Network Group along with total network count and its summary.
 */

@Getter
@Setter
@EqualsAndHashCode
public class NetworkGroup {
    private UUID networkGroupId;
    private List<Network> networks;
    /**
     * Set from networks.size() in prepareReport, while totalComponents holds the sums over those
     * networks.
     */
    private long networkCount;
    private ComponentUsageSummary totalComponents;
}
