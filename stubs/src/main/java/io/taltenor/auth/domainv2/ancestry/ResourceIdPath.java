// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.domainv2.ancestry;

import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

/**
 * The path of a resource through its ancestors, root first, e.g. {@code account/<id>/payment-profile/*}. A null resource id stands
 * for every resource of that type under the parent; the empty path stands for the whole domain.
 */
@EqualsAndHashCode
@ToString
public class ResourceIdPath {
    static final String ANY_ID = "*";
    static final String SEPARATOR = "/";

    private final UUID domainId;
    private final List<PathElement> elements;

    ResourceIdPath(UUID domainId, List<PathElement> elements) {
        this.domainId = domainId;
        this.elements = List.copyOf(elements);
    }

    public static Builder to(ResourceType resourceType, UUID resourceId) {
        return new Builder(resourceType, resourceId);
    }

    public static ResourceIdPath empty(UUID domainId) {
        return new ResourceIdPath(domainId, List.of());
    }

    public int getSize() {
        return elements.size();
    }

    public PathElement getPathElement(int index) {
        return elements.get(index);
    }

    /**
     * {@code <domain name>/<type>/<id or *>/...}, e.g. {@code io.taltenor.billing/account/<id>/enterprise-subscription/*}.
     */
    public String toCanonicalString(Domain domain) {
        final StringBuilder canonical = new StringBuilder(domain.getName());
        for (PathElement element : elements) {
            canonical.append(SEPARATOR).append(element.getResourceType().getName())
                    .append(SEPARATOR).append(element.getResourceId() == null ? ANY_ID : element.getResourceId().toString());
        }
        return canonical.toString();
    }

    @Value
    public static class PathElement {
        ResourceType resourceType;
        UUID resourceId;
    }

    public static class Builder {
        private final LinkedList<PathElement> elements = new LinkedList<>();

        private Builder(ResourceType resourceType, UUID resourceId) {
            elements.add(new PathElement(resourceType, resourceId));
        }

        public Builder withParent(ResourceType resourceType, UUID resourceId) {
            elements.addFirst(new PathElement(resourceType, resourceId));
            return this;
        }

        public ResourceIdPath build() {
            return new ResourceIdPath(elements.getFirst().getResourceType().getDomainId(), elements);
        }
    }
}
