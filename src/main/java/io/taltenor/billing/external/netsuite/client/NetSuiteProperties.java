/*
 * Binds the io.taltenor.billing.netsuite configuration keys to the settings for calling NetSuite
 * REST and RESTlet services with OAuth 2.0 client credentials.
 */
package io.taltenor.billing.external.netsuite.client;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "io.taltenor.billing.netsuite")
public class NetSuiteProperties {
    /*
     * REST web services base url, e.g. https://<accountId>.suitetalk.api.netsuite.com/services/rest
     */
    private String apiBaseUrl;
    private String restletApiBaseUrl;

    /*
     * OAuth 2.0 client credentials (machine to machine) settings
     */
    private String clientId;
    private String certificateId;
    private String assertionSecretName;
    /**
     * When no value is configured, this defaults to both the REST web services scope and the
     * RESTlets scope.
     */
    private String scope = "rest_webservices,restlets";
}
