/*
 * Starts the billing service as a Spring Boot application with batch processing, servlet component
 * scanning and the processing module switched on, running headless so no display or keyboard is
 * needed.
 */
package io.taltenor.billing;

import io.taltenor.processing.config.EnableProcessing;

import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletComponentScan;

@EnableBatchProcessing
@SpringBootApplication
@ServletComponentScan
@EnableProcessing
public class Application {

    public static void main(String[] args) {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
        builder.headless(true);
        builder.run(args);
    }
}
