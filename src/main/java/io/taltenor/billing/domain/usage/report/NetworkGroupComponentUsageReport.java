package io.taltenor.billing.domain.usage.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Usage report of the components like routers, private routers, hosted by net foundry and
 * endpoints for the given query range of each of the network within each of the
 * network group.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@EqualsAndHashCode
public class NetworkGroupComponentUsageReport {

    /**
     * Kept out of the JSON. Because it defaults to false, any report returned after a failure
     * reads as unsuccessful.
     */
    @JsonIgnore
    boolean isReportGnerationSuccess;

    /**
     * Null when no groups were built, and NON_NULL then omits it from the JSON.
     */
    private List<NetworkGroup> networkGroups;
}
