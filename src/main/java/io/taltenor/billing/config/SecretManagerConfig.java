/*
 * registers the SecretManagerTemplate bean as an AwsV2SecretManagerTemplate for the region set in
 * cloud.aws.region.static, or for us-east-1 when that property is not set.
 */
package io.taltenor.billing.config;

import io.taltenor.common.util.cloud.aws.secretmanager.AwsV2SecretManagerTemplate;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecretManagerConfig {
    @Bean
    public SecretManagerTemplate getSecretManagerTemplate(@Value("${cloud.aws.region.static:us-east-1}")String awsRegion) {
        return new AwsV2SecretManagerTemplate(awsRegion);
    }
}
