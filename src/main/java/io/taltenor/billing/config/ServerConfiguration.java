/*
 * Spring configuration for the web and integration side of the billing service, which also
 * switches on async execution, scheduling and platform messaging. It builds the REST client on a
 * Boot-configured RestTemplateBuilder and registers servlet filters for forwarded headers and
 * diagnostics. It provides an SMTP mailer only in production and staging, and binds three property
 * maps under fixed prefixes. It also exposes trace-id lookup and @Observed support, and adds
 * java.time support to the injected ObjectMapper once construction finishes.
 */
package io.taltenor.billing.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.observation.ObservationRegistry;
import io.micrometer.observation.aop.ObservedAspect;
import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;
import io.taltenor.messaging.config.EnablePlatformMessaging;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.simplejavamail.mailer.Mailer;
import org.simplejavamail.mailer.MailerBuilder;
import org.simplejavamail.mailer.config.TransportStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.client.RestTemplateBuilderConfigurer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.filter.ForwardedHeaderFilter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableAsync
@EnableScheduling
@EnablePlatformMessaging
@Slf4j
public class ServerConfiguration implements WebMvcConfigurer {
    private final Environment environment;
    /**
     * This comes from the aws.region property and falls back to us-east-1 when the property is
     * unset.
     */
    private final String awsRegion;
    private final ObjectMapper objectMapper;

    @Autowired
    public ServerConfiguration(Environment environment,
                               @Value("${aws.region:us-east-1}") String awsRegion,
                               ObjectMapper objectMapper) {
        this.environment = environment;
        this.awsRegion = awsRegion;
        this.objectMapper = objectMapper;
    }

    /**
     * The client wraps the builder bean declared below, so it inherits Boot's converters and
     * customizers.
     */
    @Bean
    public RestServiceClient restServiceClient(RestTemplateBuilder restTemplateBuilder){
        return new RestServiceClient(restTemplateBuilder);
    }

    @Bean
    public RestTemplateBuilder restTemplateBuilder(RestTemplateBuilderConfigurer restTemplateBuilderConfigurer){
        // Passing a fresh builder through the configurer applies Boot's auto-configured message
        // converters and RestTemplate customizers to it.
        return restTemplateBuilderConfigurer.configure(new RestTemplateBuilder());
    }

    /**
     * ForwardedHeaderFilter rewrites the request scheme, host and port from Forwarded and
     * X-Forwarded-* headers. It is registered with the registration bean's default order and URL
     * mapping.
     */
    @Bean
    FilterRegistrationBean<ForwardedHeaderFilter> forwardedHeaderFilter() {
        FilterRegistrationBean<ForwardedHeaderFilter> bean = new FilterRegistrationBean<>();
        bean.setFilter(new ForwardedHeaderFilter());
        return bean;
    }

    /**
     * Application name, build version and build timestamp are required properties, so startup
     * fails if they are missing. The URL-pattern property defaults to empty.
     */
    @Bean
    public DiagnosticsServletFilter diagnosticsServletFilter(
            @Value("${spring.application.name}") String applicationName,
            @Value("${build.project.version}") String buildVersion,
            @Value("${build.timestamp}") String buildTimestamp,
            @Value("${io.taltenor.audit-log.dont-log-payload.url-patterns:}") String auditLogBlackListUrlPatterns) {
        DiagnosticsServletFilter dsf = new DiagnosticsServletFilter(applicationName, buildVersion, buildTimestamp, auditLogBlackListUrlPatterns);
        dsf.setAcceptNfHeaders(true);
        return dsf;
    }

    /**
     * The mailer bean exists only under the production or staging profile. It uses STARTTLS over
     * SMTP, and the session timeout is 10 × 1000 ms, which is 10 seconds.
     */
    @Bean
    @Profile({"production", "staging"})
    public Mailer getMailer(
            @Value("${io.taltenor.billing.mailer.smtphost}") String smtpHost,
            @Value("${io.taltenor.billing.mailer.smtpport}") int smtpPort,
            @Value("${io.taltenor.billing.mailer.id}") String smtpUser,
            @Value("${io.taltenor.billing.mailer.secret}") String smtpPass) {
        return MailerBuilder
                .withSMTPServer(smtpHost, smtpPort, smtpUser, smtpPass)
                .withTransportStrategy(TransportStrategy.SMTP_TLS)
                .withSessionTimeout(10 * 1000)
                .withDebugLogging(false)
                .buildMailer();
    }

    @Bean
    @ConfigurationProperties(prefix = "io.taltenor.billing.chargebee.plans")
    public Map<String, ChargebeePlan> chargebeePlanMap(){
        return new HashMap<>();
    }

    @Bean
    @ConfigurationProperties(prefix = "io.taltenor.billing.usage.metering")
    public Map<String, UsageMeteringConfig> usageMeteringConfig(){
        return new HashMap<>();
    }

    @Bean
    @ConfigurationProperties(prefix = "io.taltenor.billing.overage.metering")
    public Map<String, OverageMeteringConfig> overageMeteringConfig(){
        return new HashMap<>();
    }

    /**
     * This runs after injection, so the shared ObjectMapper can read and write java.time values
     * for every bean that uses it.
     */
    @PostConstruct
    public void init() {
        objectMapper.registerModules(new JavaTimeModule());
    }

    @Bean
    public Supplier<String> traceIdSupplier(final Tracer tracer) {
        // Each call looks up the current span, so it returns null when there is no tracer, no
        // active span or no trace context.
        return () -> Optional.ofNullable(tracer)
                .map(Tracer::currentSpan)
                .map(Span::context)
                .map(TraceContext::traceId)
                .orElse(null);
    }

    @Bean
    public ObservedAspect observedAspect(ObservationRegistry observationRegistry) {
        return new ObservedAspect(observationRegistry);
    }

    @Bean
    public ModelMapper modelMapper(){
        ModelMapper modelMapper = new ModelMapper();
        return modelMapper;
    }
}
