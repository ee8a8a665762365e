/*
 * Sets up RabbitMQ messaging with a two-level retry scheme. Listeners first retry a failing
 * message in place, waiting longer before each try. When those tries run out, a republishing
 * recoverer sends the message back to the exchange it came from and counts how often this has
 * happened in a message header. Past a configured count, it sends the message to the platform
 * dead-letter exchange instead. A durable queue bound to that exchange receives those messages.
 */
package io.taltenor.billing.config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Declarables;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.config.RetryInterceptorBuilder;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.amqp.rabbit.retry.RepublishMessageRecoverer;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.retry.interceptor.RetryOperationsInterceptor;

@Slf4j
@Profile("!test")
@Configuration("billing.rabbit.config")
public class RabbitMQConfiguration {
	/**
	 * The queue binding and the final send both use this key, so the two must stay equal for dead
	 * letters to reach the queue.
	 */
	private static final String DEAD_LETTER_ROUTING_KEY = "Billing.deadLetter";

	/**
	 * This header carries the republish count from one delivery to the next, because the in-memory
	 * retry state is lost when a message is republished.
	 */
	private static final String RETRIES_COUNT = "x-retries-count";

	@Primary
	@Bean
	public RabbitTemplate rabbitTemplate(
		CachingConnectionFactory connectionFactory, RabbitTemplateConfigurer configurer
	) {
		final RabbitTemplate rabbitTemplate = new RabbitTemplate();
		configurer.configure(rabbitTemplate, connectionFactory);
		// Observation is enabled on both the template and the listener factory, so sends and
		// receives are traced in the same way.
		rabbitTemplate.setObservationEnabled(true);
		return rabbitTemplate;
	}

	@Bean
	public Declarables defaultDeadLetterQueueDeclarations(
		@Qualifier("Platform-Private-DeadLetter") TopicExchange primaryPrivateDeadLetterExchange
	) {
		final Queue deadLetterQueue = QueueBuilder.durable("Billing.global.dlq").build();
		return new Declarables(
			deadLetterQueue,
			BindingBuilder.bind(deadLetterQueue)
				.to(primaryPrivateDeadLetterExchange)
				.with(DEAD_LETTER_ROUTING_KEY)
		);
	}

	@Primary
	@Bean
	public SimpleRabbitListenerContainerFactory defaultListenerContainerFactory(
		ConnectionFactory connectionFactory,
		RetryOperationsInterceptor retryOperationsInterceptor,
		SimpleRabbitListenerContainerFactoryConfigurer configurer,
		@Qualifier("platformMessageConverter") MessageConverter messageConverter
	) {
		final SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
		configurer.configure(factory, connectionFactory);
		// Every listener built by this factory runs inside the retry interceptor, so the recoverer
		// only sees a message after the local tries are used up.
		factory.setAdviceChain(retryOperationsInterceptor);
		factory.setMessageConverter(messageConverter);
		factory.setObservationEnabled(true);
		return factory;
	}

	@Bean
	public RetryOperationsInterceptor interceptor(
		@Value("${billing.messaging.local.retries:3}")
		int retries,
		@Value("${billing.messaging.local.initial-interval:PT3S}")
		Duration initialInterval,
		@Value("${billing.messaging.local.backoff-multiplier:2}")
		int multiplier,
		@Value("${billing.messaging.local.max-interval:PT10S}")
		Duration maxInterval,
		MessageRecoverer recoverer
	) {

		// Stateless retry waits 3s and then 6s between the three default tries, with each wait
		// capped at 10s, and then hands the message to the recoverer.
		return RetryInterceptorBuilder.stateless().maxAttempts(retries).backOffOptions(
			initialInterval.toMillis(), multiplier, maxInterval.toMillis()
		).recoverer(recoverer).build();
	}

	@Bean
	public MessageRecoverer recoverer(
		@Value("${billing.messaging.rabbit.max-retry-count:3}")
		int maxRetries,
		RabbitTemplate template
	) {
		// These settings change the shared singleton template bean itself, so they also apply to
		// every other user of it.
		template.setEncoding(StandardCharsets.UTF_8.toString());
		template.setUsePublisherConnection(true);
		RepublishMessageRecoverer recoverer = new RepublishMessageRecoverer(template) {
			@Override
			protected void doSend(String exchange, String routingKey, Message message) {
				String stackTrace = (String) message.getMessageProperties()
					.getHeaders()
					.get("x-exception-stacktrace");
				// The count is missing on the first exhaustion, so it starts at 1.
				int retries =
					1 + (int) message.getMessageProperties().getHeaders().getOrDefault(
						RETRIES_COUNT, 0
					);
				// With the default limit of 3, the message is republished with counts 1, 2 and 3
				// and dead-lettered at count 4. Each republish also runs the three local tries, so
				// a message gets 12 processing attempts in total.
				if (retries > maxRetries) {
					log.warn(
						"Max retries reached, sending message to exchange {} with routing key {},\n{}",
						"Platform-Private-DeadLetter",
						DEAD_LETTER_ROUTING_KEY,
						stackTrace
					);
					super.doSend(
						"Platform-Private-DeadLetter", DEAD_LETTER_ROUTING_KEY, message
					);
				} else {
					log.debug(
						"Retry ({}/{}), message from exchange {} with routing key {}",
						retries,
						maxRetries,
						message.getMessageProperties().getReceivedExchange(),
						message.getMessageProperties().getReceivedRoutingKey()
					);
					// Writing the count before sending carries it on the republished copy.
					message.getMessageProperties().setHeader(RETRIES_COUNT, retries);
					super.doSend(
						message.getMessageProperties().getReceivedExchange(),
						routingKey,
						message
					);
				}
			}
		};
		// An empty prefix keeps the routing key passed to doSend the same as the message's
		// original one, so the republished message reaches the same queues.
		recoverer.setErrorRoutingKeyPrefix("");
		return recoverer;
	}
}
