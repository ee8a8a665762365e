// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.client.midleware;

/**
 * Checks the Auth0 tokens the service's own tokens are meant for. The stand-in signs nothing in, so it keeps nothing.
 */
public class Auth0JwtValidator {

    public Auth0JwtValidator(String issuer, String audience, boolean required) {
    }
}
