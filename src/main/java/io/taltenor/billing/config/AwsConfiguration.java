/*
 * Builds the AWS S3 client bean for every Spring profile except "test", setting its region from
 * the aws.region property and defaulting to us-east-1 when that property is absent.
 */
package io.taltenor.billing.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

@Configuration
public class AwsConfiguration {

    @Bean
    @Profile("!test")
    public S3Client s3Client(@Value("${aws.region:us-east-1}") String awsRegion) {
        return S3Client.builder()
                .region(Region.of(awsRegion))
                .build();
    }
}
