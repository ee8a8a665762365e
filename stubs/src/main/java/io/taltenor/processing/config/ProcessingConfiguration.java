// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing.config;

import io.taltenor.processing.ProcessBeanPostProcessor;
import io.taltenor.processing.ProcessEngine;
import io.taltenor.processing.tracking.ProcessTracker;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The process engine, its tracker, and the post-processor that turns {@code @Process} beans into processes.
 */
@Configuration(proxyBeanMethods = false)
public class ProcessingConfiguration {

    @Bean
    public static ProcessBeanPostProcessor processBeanPostProcessor(ObjectProvider<ProcessEngine> processEngine) {
        return new ProcessBeanPostProcessor(processEngine);
    }

    @Bean
    public ProcessTracker processTracker() {
        return new ProcessTracker();
    }

    @Bean
    public ProcessEngine processEngine(ProcessTracker processTracker) {
        return new ProcessEngine(processTracker);
    }
}
