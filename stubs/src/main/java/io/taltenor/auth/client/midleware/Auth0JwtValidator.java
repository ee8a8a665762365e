// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.client.midleware;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Holds the Auth0 issuer and audience the service's own tokens are meant for. The stand-in signs nothing in, so it only keeps them.
 */
@Getter
@RequiredArgsConstructor
public class Auth0JwtValidator {
    private final String issuer;
    private final String audience;
    private final boolean required;
}
