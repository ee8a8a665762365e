package io.taltenor.billing.service;

import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SecretManager {

  private final SecretManagerTemplate secretManagerTemplate;

  /**
   * The template is the only dependency and is never reassigned.
   */
  public SecretManager(SecretManagerTemplate secretManagerTemplate) {
    this.secretManagerTemplate = secretManagerTemplate;
  }

  /**
   * <p>
   * Looks up assertion certificate based on the secret id provided
   * </p>
   * 
   * @param tokenAssertionSecretName <code>String</code> id of the secret
   * @return <code>Optional&lt;String&gt;</code> assertion if cert is found else <code>Optional.empty</code>
   * 
   */
  public Optional<String> getAssetionCertSecret(String tokenAssertionSecretName) {
    // Passes the template's Optional straight through, so each caller decides how to handle a
    // missing secret.
    return this.secretManagerTemplate.getRawSecretString(tokenAssertionSecretName);
  }

}
