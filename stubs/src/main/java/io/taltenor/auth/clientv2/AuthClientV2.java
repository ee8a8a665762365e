// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;

/**
 * Client of the auth service. The stand-in answers every question locally, so it keeps nothing of where the service would be.
 */
public class AuthClientV2 {

    public AuthClientV2(RestServiceClient restServiceClient, InterServiceTokenProvider tokenProvider, String authServiceUrl) {
    }
}
