// Stand-in replacement for the maker's io.taltenor.messaging library (not the original code).
package io.taltenor.messaging.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The platform messaging beans imported by {@link EnablePlatformMessaging}.
 */
@Configuration(proxyBeanMethods = false)
public class PlatformMessagingConfiguration {

    public static final String DEAD_LETTER_EXCHANGE = "Platform-Private-DeadLetter";

    @Bean(DEAD_LETTER_EXCHANGE)
    public TopicExchange platformPrivateDeadLetterExchange() {
        return new TopicExchange(DEAD_LETTER_EXCHANGE, true, false);
    }

    @Bean
    public MessageConverter platformMessageConverter(final ObjectMapper objectMapper) {
        return new Jackson2JsonMessageConverter(objectMapper);
    }
}
