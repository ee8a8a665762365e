/*
 * Plugs two extensions into Spring MVC: an injected argument resolver for controller parameters
 * and a converter for range values.
 */
package io.taltenor.billing.config;

import io.taltenor.auth.clientv2.WhereClauseHandlerMethodArgumentResolver;
import io.taltenor.common.util.converter.RangeConverter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.FormatterRegistry;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Adds the where-clause argument resolver and the range converter to the MVC configuration.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {
    /**
     * The resolver is a Spring bean injected by field, so it exists before MVC asks this
     * configurer for resolvers.
     */
    @Autowired
    private WhereClauseHandlerMethodArgumentResolver whereClauseHandlerMethodArgumentResolver;

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Resolvers added here are consulted after Spring's built-in ones.
        argumentResolvers.add(whereClauseHandlerMethodArgumentResolver);
    }

    @Override
    public void addFormatters(final FormatterRegistry registry) {
        // The registry passes itself into the converter's constructor, so the converter is built
        // with access to the registry it is added to.
        registry.addConverter(new RangeConverter(registry));
    }

}
