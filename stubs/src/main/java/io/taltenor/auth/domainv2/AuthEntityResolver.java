// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

/**
 * Looks up auth domains and resource types by name. The stand-in answers locally: every name is known and its id is a UUID
 * derived from the name, so it is the same on every start.
 */
public class AuthEntityResolver {

    public Optional<Domain> getDomain(String name) {
        return Optional.of(new Domain(nameUuid("domain:" + name), name));
    }

    public Optional<ResourceType> getResourceType(String name, UUID domainId) {
        return Optional.of(new ResourceType(nameUuid("resource-type:" + domainId + ":" + name), name, domainId));
    }

    private static UUID nameUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }
}
