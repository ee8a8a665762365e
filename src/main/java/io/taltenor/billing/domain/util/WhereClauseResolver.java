/*
 * Builds a SQL where-clause that limits a query on a resource class to the ids granted by the
 * caller's authorization paths. getWhereClause first checks the regular paths, then hands them to
 * sortIds to split them by depth into top-level and second-level ids. Only Account is supported,
 * and its id column is filtered by the top-level set; any other class raises
 * IllegalStateException.
 */
package io.taltenor.billing.domain.util;

import io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.billing.domain.account.Account;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.LogicalWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * This Class for dynamically constructing where clauses with an authorization filter.
 */
@Slf4j
@Service
public class WhereClauseResolver implements WhereClauseHandlerMethodArgumentResolver.ResourceWhereClauseResolver {


    @NotNull
    @Override
    public WhereClause getWhereClause(final @NotNull Class<?> resourceClass, final @NotNull Set<ResourceIdPath> paths,
                                      final @NotNull UUID ownerIdentityId,
                                      final @NotNull Set<ResourceIdPath> ownerIdentityDynamicPaths) {
        log.trace("Building a {} where=clause based on paths: {}", resourceClass, paths);


            // An empty path set gives a clause that never matches, whatever
            // ownerIdentityDynamicPaths holds, because owner identity authorization is not applied
            // here.
            if (paths.isEmpty()) {

                log.warn("The client of this request has the {} ownerIdentityDynamicPaths: {}\n" +
                        "But, this service does not support owner identity authorization.  This looks like a " +
                        "misconfiguration of this clients permissions.  Since the client has no regular path " +
                        "permissions, this request will be treated as if they have no permission to read the " +
                        "target resources.  (Likely a 200 empty response to a find request.)", resourceClass, ownerIdentityDynamicPaths);
                return LogicalWhere.FALSE();
            }


        final Set<UUID> topLevelIds = new HashSet<>();
        final Set<UUID> billingResourcesIds = new HashSet<>();
        // sortIds fills both sets, so they must be created empty just before it runs.
        sortIds(paths, topLevelIds, billingResourcesIds);

        if(resourceClass.equals(Account.class)) {

            log.trace("Building a Account WhereClause restricted to ids {}", topLevelIds);
            // When no one-element path was given, null is passed instead of an empty set. For
            // example, paths {[A], [A,B]} give topLevelIds {A}, while {[A,B]} alone gives null.
            return FlatWhere.column(Account.Fields.id, topLevelIds.isEmpty() ? null : topLevelIds);

        } else {
            throw new IllegalStateException("Unsupported resource type: " + resourceClass);
        }
    }



    /**
     * Fills the two caller-owned sets by path size. A one-element path adds the id at index 0 to
     * topLevelIds, and a two-element path adds the id at index 1 to billingResourceIds. Repeated
     * ids collapse because the targets are sets. Any other size, including zero, throws and aborts
     * the whole clause.
     */
    private void sortIds(final Set<ResourceIdPath> paths, final Set<UUID> topLevelIds, final Set<UUID> billingResourceIds) {
        // Sort the top level and billing resource ids.
        for (final ResourceIdPath path : paths) {
            switch (path.getSize()) {

                case 1:
                    final UUID id = path.getPathElement(0).getResourceId();
                    topLevelIds.add(id);
                    break;
                case 2:
                    final UUID billingResourceId = path.getPathElement(1).getResourceId();
                    billingResourceIds.add(billingResourceId);
                    break;
                default:
                    throw new IllegalStateException("Invalid path.  Expected size <= 2.  Path: " + path);
            }
        }
    }
}
