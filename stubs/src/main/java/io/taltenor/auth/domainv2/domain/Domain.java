// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.domainv2.domain;

import java.util.UUID;

import lombok.Value;

/**
 * An auth domain, such as {@code io.taltenor.billing}.
 */
@Value
public class Domain {
    UUID id;
    String name;
}
