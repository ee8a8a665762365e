/*
 * Issues and caches the bearer token for NetSuite calls. getValidToken returns the cached token
 * while it is unexpired. Otherwise it signs a fresh JWT client assertion through
 * buildClientAssertion and toPrivateKey, posts it as a form to the token endpoint, and stores the
 * new token with an expiry set a margin early. The token and its expiry are instance state shared
 * by every caller. getValidToken is synchronized, so concurrent callers wait for one refresh
 * instead of each fetching a token.
 */
package io.taltenor.billing.external.netsuite.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.taltenor.billing.service.SecretManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

/**
 * Issues the bearer token for the NetSuite REST and RESTlet calls: OAuth 2.0 client credentials (machine to machine),
 * the client authenticated by a JWT assertion signed with the certificate key kept in the secret manager.
 * The token is kept until shortly before it expires.
 */
@Component
@Slf4j
public class NetSuiteAuthService {

    /**
     * Expanded with the API base URL; the expanded URL is also the assertion's audience claim.
     */
    protected static final UriTemplate TOKEN_URI = new UriTemplate("{host}/auth/oauth2/v1/token");

    private static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    /**
     * Subtracted from expires_in so the token is replaced before it lapses, e.g. expires_in 3600
     * caches it for 3540 seconds.
     */
    private static final long EXPIRY_MARGIN_SECONDS = 60L;
    /**
     * Each assertion is signed fresh per token request and expires this many minutes after it is
     * issued.
     */
    private static final float ASSERTION_LIFETIME_MINUTES = 5;

    private final NetSuiteProperties netSuiteProperties;
    private final SecretManager secretManager;
    private final RestTemplate restTemplate;

    private String accessToken;
    /**
     * EPOCH makes the first check fail even if a token were set, so the first call always fetches
     * one.
     */
    private Instant accessTokenExpiresAt = Instant.EPOCH;

    public NetSuiteAuthService(NetSuiteProperties netSuiteProperties,
                               SecretManager secretManager,
                               RestTemplateBuilder restTemplateBuilder) {
        this.netSuiteProperties = netSuiteProperties;
        this.secretManager = secretManager;
        this.restTemplate = restTemplateBuilder.build();
    }

    public synchronized String getValidToken() throws Exception {
        if (accessToken != null && Instant.now().isBefore(accessTokenExpiresAt)) {
            return accessToken;
        }
        final String tokenUrl = TOKEN_URI.expand(netSuiteProperties.getApiBaseUrl()).toString();

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        form.add("client_assertion_type", CLIENT_ASSERTION_TYPE);
        // The signed JWT authenticates the client in place of a client secret.
        form.add("client_assertion", buildClientAssertion(tokenUrl));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        TokenResponse tokenResponse = restTemplate.postForObject(tokenUrl, new HttpEntity<>(form, headers), TokenResponse.class);
        // A failed response throws before the cached fields change, so the next call tries again.
        if (tokenResponse == null || tokenResponse.getAccessToken() == null) {
            throw new IllegalStateException("NetSuite token endpoint returned no access token");
        }
        accessToken = tokenResponse.getAccessToken();
        // Math.max keeps the expiry from falling before now. With expires_in 30, 30 - 60 = -30
        // becomes 0 and the expiry is now, so the token is not reused and the next call fetches
        // another.
        accessTokenExpiresAt = Instant.now().plusSeconds(Math.max(0L, tokenResponse.getExpiresIn() - EXPIRY_MARGIN_SECONDS));
        log.debug("NetSuite access token obtained, valid until {}", accessTokenExpiresAt);
        return accessToken;
    }

    private String buildClientAssertion(String tokenUrl) throws Exception {
        // The key is read on every refresh; a missing secret aborts the refresh.
        final String certificateKey = secretManager.getAssetionCertSecret(netSuiteProperties.getAssertionSecretName())
                .orElseThrow(() -> new IllegalStateException("NetSuite assertion certificate secret not found : " + netSuiteProperties.getAssertionSecretName()));

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(netSuiteProperties.getClientId());
        claims.setAudience(tokenUrl);
        // The scope setting is comma-separated, e.g. "a,b" gives the claim ["a","b"]; spaces
        // around commas are kept.
        claims.setStringListClaim("scope", Arrays.asList(netSuiteProperties.getScope().split(",")));
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(ASSERTION_LIFETIME_MINUTES);

        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(toPrivateKey(certificateKey));
        jws.setKeyIdHeaderValue(netSuiteProperties.getCertificateId());
        jws.setHeader("typ", "JWT");
        // RSA-PSS with SHA-256 needs the RSA private key that toPrivateKey builds.
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_PSS_USING_SHA256);
        return jws.getCompactSerialization();
    }

    /**
     * Expects an unencrypted PKCS#8 PEM. It strips the BEGIN/END PRIVATE KEY markers and all
     * whitespace, then Base64-decodes the rest.
     */
    private static PrivateKey toPrivateKey(String pem) throws Exception {
        final String base64Key = pem
                .replaceAll("-----(BEGIN|END) PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
    }

    /**
     * Only access_token and expires_in are read and other fields are ignored; a missing expires_in
     * reads as 0, so the token is not cached.
     */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class TokenResponse {
        @JsonProperty("access_token")
        private String accessToken;
        @JsonProperty("expires_in")
        private long expiresIn;
    }
}
