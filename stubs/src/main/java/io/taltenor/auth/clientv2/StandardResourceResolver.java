// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import lombok.Getter;

/**
 * Turns the service's resource classes and ids into auth resource paths of the service's domain, and asks the caller's context
 * whether an action on them is allowed. The resource type of a class is its simple name in kebab case ({@code Account} ->
 * {@code account}). The stand-in answers locally, so nothing is cached.
 */
public class StandardResourceResolver {
    private final AuthEntityResolver authEntityResolver = new AuthEntityResolver();
    @Getter
    private final Domain domain;

    public StandardResourceResolver(AuthClientV2 authClient, Domain domain, int pathCacheTtlSeconds, int resourceActionCacheTtlSeconds) {
        this.domain = domain;
    }

    /**
     * How a resource of the class is read by its id. The stand-in decides from the caller's context alone, so it needs none.
     */
    public <T> StandardResourceResolver setOptTypeResolution(Class<T> resourceClass, Function<UUID, Optional<T>> resolution) {
        return this;
    }

    /**
     * Whether the caller may do the action on the resource of the class with the id (a null id: on every resource of the class).
     */
    public boolean isAuthorized(AuthorizationContext context, Class<?> resourceClass, UUID resourceId, String action) {
        final ResourceType resourceType = getResourceType(resourceClass);
        return context.isAuthorized(domain.getName(), resourceType.getName(), action, ResourceIdPath.to(resourceType, resourceId).build());
    }

    private ResourceType getResourceType(Class<?> resourceClass) {
        final String name = resourceClass.getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
        return authEntityResolver.getResourceType(name, domain.getId()).orElseThrow();
    }
}
