/*
 * Mutable bean tying a group ID and short name to a billing account.
 */
package io.taltenor.billing.processor.usage;

import java.util.UUID;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class NetworkGroup {

    private UUID id;
    private String shortName;
    private UUID billingAccountId;
}
