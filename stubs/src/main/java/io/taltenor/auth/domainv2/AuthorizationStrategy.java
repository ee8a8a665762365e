// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.domainv2;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.InvalidTokenException;
import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.clientv2.annotation.AuthRead;
import io.taltenor.auth.clientv2.annotation.AuthUpdate;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * How the service's resources are authorized.
 */
public final class AuthorizationStrategy {
    private static final String READ_ACTION = "read";
    private static final String UPDATE_ACTION = "update";

    private AuthorizationStrategy() {
    }

    /**
     * Provides the {@link AuthEntityResolver} and enforces {@code @AuthRead}/{@code @AuthUpdate} on {@code UUID} path variables: the
     * request must be signed in (else 401) and allowed the action on that resource (else permission denied).
     */
    @Configuration
    @RequiredArgsConstructor
    public static class AutoConfig implements WebMvcConfigurer {
        private final ObjectProvider<StandardResourceResolver> resourceResolver;

        @Bean
        public AuthEntityResolver authEntityResolver() {
            return new AuthEntityResolver();
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(new HandlerInterceptor() {
                @Override
                public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
                    if (handler instanceof HandlerMethod handlerMethod) {
                        for (MethodParameter parameter : handlerMethod.getMethodParameters()) {
                            authorize(request, parameter);
                        }
                    }
                    return true;
                }
            });
        }

        private void authorize(HttpServletRequest request, MethodParameter parameter) {
            final AuthRead read = parameter.getParameterAnnotation(AuthRead.class);
            final AuthUpdate update = parameter.getParameterAnnotation(AuthUpdate.class);
            if (!UUID.class.equals(parameter.getParameterType()) || (read == null && update == null)) {
                return;
            }
            final Class<?> resourceClass = read != null ? read.on() : update.on();
            final AuthorizationContext context = AuthorizationContext.getContext();
            if (context == null) {
                throw new InvalidTokenException("A bearer token is required to access " + resourceClass.getSimpleName() + " resources");
            }
            final String action = read != null ? READ_ACTION : UPDATE_ACTION;
            if (!resourceResolver.getObject().isAuthorized(context, resourceClass, pathId(request, parameter), action)) {
                throw new PermissionDeniedException();
            }
        }

        @SuppressWarnings("unchecked")
        private UUID pathId(HttpServletRequest request, MethodParameter parameter) {
            final Map<String, String> uriVariables =
                    (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
            // The service's @AuthRead/@AuthUpdate ids are named path variables.
            final String value = uriVariables.get(parameter.getParameterAnnotation(PathVariable.class).value());
            try {
                return UUID.fromString(value);
            } catch (IllegalArgumentException e) {
                // Not an id: the binding of the parameter reports it.
                return null;
            }
        }
    }
}
