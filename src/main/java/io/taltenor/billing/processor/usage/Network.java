/*
 * Holds one network's id, group, name, product version, status and deletion time, with Lombok
 * accessors, equality, toString and builder.
 */
package io.taltenor.billing.processor.usage;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class Network {
    private UUID id;
    private UUID networkGroupId;
    private String name;
    private String productVersion;
    private String status;
    private Date deletedAt;
}
