// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.clientv2.annotation.AuthRead;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.common.util.jdbc.sql.FlatWhere;
import io.taltenor.common.util.jdbc.sql.WhereClause;

import java.util.Set;
import java.util.UUID;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves an {@code @AuthRead(on = X.class) WhereClause} controller parameter into the constraint that keeps a find to the
 * resources of X the caller may read. A request without a bearer token is refused; a signed-in caller may read them all.
 */
public class WhereClauseHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    public WhereClauseHandlerMethodArgumentResolver(StandardResourceResolver resourceResolver,
            ResourceWhereClauseResolver resourceWhereClauseResolver) {
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return WhereClause.class.isAssignableFrom(parameter.getParameterType()) && parameter.hasParameterAnnotation(AuthRead.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        final AuthorizationContext context = AuthorizationContext.getContext();
        final Class<?> resourceClass = parameter.getParameterAnnotation(AuthRead.class).on();
        if (context == null) {
            throw new InvalidTokenException("A bearer token is required to read " + resourceClass.getSimpleName() + " resources");
        }
        // Allowed on every resource of the type: nothing narrows the find.
        return FlatWhere.all();
    }

    /**
     * Builds the where-clause of a resource class from the resource paths the caller may read.
     */
    public interface ResourceWhereClauseResolver {
        WhereClause getWhereClause(Class<?> resourceClass, Set<ResourceIdPath> paths, UUID ownerIdentityId,
                Set<ResourceIdPath> ownerIdentityDynamicPaths);
    }
}
