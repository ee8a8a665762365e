// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.domainv2.resourcetype;

import java.util.UUID;

import lombok.Value;

/**
 * A resource type of a domain, such as {@code account}.
 */
@Value
public class ResourceType {
    UUID id;
    String name;
    UUID domainId;
}
