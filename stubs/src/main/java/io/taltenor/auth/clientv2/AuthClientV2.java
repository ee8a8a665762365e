// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Client of the auth service. The stand-in answers every question locally, so this only carries where the service would be.
 */
@Getter
@RequiredArgsConstructor
public class AuthClientV2 {
    private final RestServiceClient restServiceClient;
    private final InterServiceTokenProvider tokenProvider;
    private final String authServiceUrl;
}
