// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
// There is no AWS Secrets Manager here: a secret's value is read from the Spring setting io.taltenor.secrets.<name>.
package io.taltenor.common.util.cloud.aws.secretmanager;

import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

@Slf4j
public class AwsV2SecretManagerTemplate implements SecretManagerTemplate, EnvironmentAware {

    public static final String SECRET_PROPERTY_PREFIX = "io.taltenor.secrets.";

    private final String region;
    private Environment environment;

    public AwsV2SecretManagerTemplate(final String region) {
        this.region = region;
    }

    @Override
    public void setEnvironment(final Environment environment) {
        this.environment = environment;
    }

    @Override
    public Optional<String> getRawSecretString(final String secretName) {
        final Optional<String> secret = Optional.ofNullable(environment)
                .map(env -> env.getProperty(SECRET_PROPERTY_PREFIX + secretName));
        if (secret.isEmpty()) {
            log.warn("Secret {} not found (setting {}{}, region {})", secretName, SECRET_PROPERTY_PREFIX, secretName, region);
        }
        return secret;
    }
}
