// Stand-in replacement for the maker's io.taltenor.messaging library (not the original code).
package io.taltenor.messaging.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Adds the platform messaging beans: the dead-letter exchange and the JSON message converter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(PlatformMessagingConfiguration.class)
public @interface EnablePlatformMessaging {
}
