// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.http.HttpHeaders;
import org.springframework.util.StringUtils;

/**
 * The authorization of the caller of the current request. The stand-in has no auth service: a request carrying an
 * {@code Authorization: Bearer <token>} header is signed in and allowed everything; a request without one has no context.
 * <p>
 * Imported as a configuration, the bean instance is the servlet filter that builds each request's context from its bearer token
 * and binds it to the request thread.
 */
public class AuthorizationContext implements Filter {
    private static final String BEARER_PREFIX = "Bearer ";
    private static final ThreadLocal<AuthorizationContext> CURRENT = new ThreadLocal<>();

    private final String bearerToken;

    public AuthorizationContext() {
        this(null);
    }

    private AuthorizationContext(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    /**
     * The context of the current request, or null when the request is not signed in.
     */
    public static AuthorizationContext getContext() {
        return CURRENT.get();
    }

    /**
     * Whether the caller may do the action on the resource path. A signed-in caller may do everything.
     */
    public boolean isAuthorized(String domain, String resourceType, String action, ResourceIdPath path) {
        return bearerToken != null;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final String authorization = ((HttpServletRequest) request).getHeader(HttpHeaders.AUTHORIZATION);
        final AuthorizationContext previous = CURRENT.get();
        if (authorization != null && authorization.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())
                && StringUtils.hasText(authorization.substring(BEARER_PREFIX.length()))) {
            CURRENT.set(new AuthorizationContext(authorization.substring(BEARER_PREFIX.length()).trim()));
        } else {
            CURRENT.remove();
        }
        try {
            chain.doFilter(request, response);
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
