/*
 * Wires the billing service's authorization beans. Incoming JWTs are checked by a consumer whose
 * signing keys come from the auth service's JWKS endpoint. The auth client, token provider and
 * resource resolver are built from the same auth service URL. The token provider also backs the
 * service identity supplier, and the default domain feeds the resource resolver. Most beans are
 * skipped under the test profile, but jwtConsumer and the where-clause resolver are not, so a test
 * context must still supply the beans they take.
 */
package io.taltenor.billing.config;

import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.common.util.RestServiceClient;

import jakarta.validation.Validator;

import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

@Slf4j
@Configuration
@Import({
        io.taltenor.auth.clientv2.InvalidTokenControllerAdvice.class,
        io.taltenor.auth.domainv2.AuthorizationStrategy.AutoConfig.class,
        io.taltenor.auth.clientv2.AuthorizationContext.class
})
public class AuthorizationConfiguration {
    // Serves both as the audience every accepted token must name and as the domain name looked up
    // in the auth service.
    private static final String IO_TALTENOR_BILLING = "io.taltenor.billing";

    // This enables standard JSR303 validation annotations on the controller method inputs.
    @Bean
    public MethodValidationPostProcessor methodValidationPostProcessor(Validator validator) {
        MethodValidationPostProcessor mvpp = new MethodValidationPostProcessor();
        // Without this call the post-processor builds its own default validator rather than using
        // the injected one.
        mvpp.setValidator(validator);
        return mvpp;
    }

    @Bean
    @Profile("!test")
    VerificationKeyResolver jwtVerificationResolver(@Value("${io.taltenor.auth.serviceUrl}") final String authServiceUrl) {
        // The path is appended as-is, so a serviceUrl ending in a slash produces a double slash
        // before auth/jwks.
        HttpsJwks httpsJkws = new HttpsJwks(authServiceUrl + "/auth/jwks");
        return new HttpsJwksVerificationKeyResolver(httpsJkws);
    }

    // A token passes only if it is signed (alg none is refused and integrity is required),
    // verifies with a resolved key, names the billing audience and has issuer TalteNor. Time
    // checks allow 60 seconds of skew, so a token that expired 45 seconds ago is still accepted,
    // while one that expired 90 seconds ago is rejected.
    @Bean
    public JwtConsumer jwtConsumer(VerificationKeyResolver jwtVerificationResolver) {
        // @formatter:off
        return new JwtConsumerBuilder().setAllowedClockSkewInSeconds(60)
                .setJwsAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE)
                .setEnableRequireIntegrity()
                .setVerificationKeyResolver(jwtVerificationResolver)
                .setExpectedAudience(IO_TALTENOR_BILLING)
                .setExpectedIssuer("TalteNor").build();
        // @formatter:on
    }

    // Looked up once at startup. If the auth service has no such domain, context creation fails
    // with IllegalStateException.
    @Bean
    @Profile("!test")
    public io.taltenor.auth.domainv2.domain.Domain domain(io.taltenor.auth.domainv2.AuthEntityResolver authEntityResolver) {
        return authEntityResolver.getDomain(IO_TALTENOR_BILLING).orElseThrow(
                () -> new IllegalStateException("Failed to load default Domain, " + IO_TALTENOR_BILLING + ", from the Auth Service."));
    }

    // Both cache lifetimes default to 21600 seconds, which is six hours, when their properties are
    // unset.
    @Bean
    @Profile("!test")
    public io.taltenor.auth.clientv2.StandardResourceResolver resourceResolver(io.taltenor.auth.clientv2.AuthClientV2 authClient,
            Domain defaultDomain,
            @Value("${io.taltenor.auth.pathCacheTtlSeconds:21600}") int pathCacheTtlSeconds,
            @Value("${io.taltenor.auth.resourceActionCacheTtlSeconds:21600}") int resourceActionCacheTtlSeconds) {
        return new io.taltenor.auth.clientv2.StandardResourceResolver(authClient, defaultDomain, pathCacheTtlSeconds,
                resourceActionCacheTtlSeconds);
    }

    @Bean
    @Profile("!test")
    AuthClientV2 authClientV2(RestServiceClient restServiceClient, InterServiceTokenProvider tokenProvider,
            @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        return new AuthClientV2(restServiceClient, tokenProvider, authServiceUrl);
    }

    // These issuer and audience values come from the Auth0 provider properties and are separate
    // from the issuer and audience checked by jwtConsumer.
    @Bean
    @Profile("!test")
    public Auth0JwtValidator auth0JwtValidator(@Value("${io.taltenor.auth.provider.auth0.issuer}") final String issuer,
            @Value("${io.taltenor.auth.provider.auth0.audience}") final String audience) {
        return new Auth0JwtValidator(issuer, audience, true);
    }

    @Bean
    @Profile("!test")
    public InterServiceTokenProvider interServiceTokenProvider(TaskScheduler taskScheduler,
            @Value("${io.taltenor.billing.provider.auth0.clientId}") final String clientId,
            @Value("${io.taltenor.billing.provider.auth0.clientSecret}") final String clientSecret, Auth0JwtValidator auth0JwtValidator,
            RestServiceClient restServiceClient, @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        // The lambdas return strings captured at startup, so changing the credentials requires a
        // restart.
        return new InterServiceTokenProvider(taskScheduler, () -> clientId, () -> clientSecret, restServiceClient, auth0JwtValidator,
                authServiceUrl);
    }

    @Bean
    @Profile("!test")
    public Supplier<UUID> serviceIdentityIdProvider(InterServiceTokenProvider tokenProvider) {
        // Being a method reference, each get() asks the token provider again instead of fixing one
        // identity when the bean is created.
        return tokenProvider::getLocalServiceIdentity;
    }

    // This bean has no profile restriction, so the test context must provide a
    // StandardResourceResolver and a ResourceWhereClauseResolver.
    @Bean
    public io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver whereClauseHandlerMethodArgumentResolver(
            io.taltenor.auth.clientv2.StandardResourceResolver resourceResolver,
            io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver.ResourceWhereClauseResolver resourceWhereClauseResolver) {
        return new io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver(resourceResolver, resourceWhereClauseResolver);
    }

}
