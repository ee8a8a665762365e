// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.cloud.secretmanager;

import java.util.Optional;

/**
 * Reads secrets by name.
 */
public interface SecretManagerTemplate {

    Optional<String> getRawSecretString(String secretName);
}
