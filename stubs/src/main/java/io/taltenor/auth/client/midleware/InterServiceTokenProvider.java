// Stand-in replacement for the maker's io.taltenor.auth library: only what the billing service calls.
package io.taltenor.auth.client.midleware;

import io.taltenor.common.util.RestServiceClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.TaskScheduler;

/**
 * Gives the service's calls to other services their bearer token. The stand-in has no auth service to ask: the token is made
 * locally from the client id and the target audience, so it is the same on every call.
 */
public class InterServiceTokenProvider {
    private final Supplier<String> clientId;

    public InterServiceTokenProvider(TaskScheduler taskScheduler, Supplier<String> clientId, Supplier<String> clientSecret,
            RestServiceClient restServiceClient, Auth0JwtValidator auth0JwtValidator, String authServiceUrl) {
        this.clientId = clientId;
    }

    /**
     * The identity this service acts as, stable for a client id.
     */
    public UUID getLocalServiceIdentity() {
        return UUID.nameUUIDFromBytes(("service:" + clientId.get()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets the {@code Authorization: Bearer} header for a call to the given audience. A local token needs no retry.
     */
    public Consumer<HttpHeaders> withRetry(String audience) {
        final String token = UUID.nameUUIDFromBytes((clientId.get() + "@" + audience).getBytes(StandardCharsets.UTF_8)).toString();
        return headers -> headers.setBearerAuth(token);
    }
}
