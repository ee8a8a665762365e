/*
 * Maps a NetSuite subscription lookup response into a list of Item records through Jackson, with
 * Lombok @Data supplying the accessors. Dates stay as raw strings, so callers must parse them.
 */
package io.taltenor.billing.external.netsuite.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/*
	"items": [
        {
            "billingaccountid": "7999461",
            "startdate": "2022-08-26",
            "billingsubscriptionstatus": "ACTIVE",
            "id": "8710913",
            "enddate": "22-08-28",
            "custrecordadoddomainid": "sampledomain",
            "lastmodifieddate": "2022-08-26"
        }
    ]
 */

@Data
public class NetSuiteSubscriptionDetails {

    private List<Item> items;

    @Data
    public static class Item {
        @JsonProperty("billingsubscriptionstatus")
        private String billingSubscriptionStatus;
        private String id;
        @JsonProperty("billingaccountid")
        private String billingAccountId;
        @JsonProperty("startdate")
        private String startDate;
        @JsonProperty("enddate")
        private String endDate;
        @JsonProperty("lastmodifieddate")
        private String lastModifiedDate;
    }
}
