package io.taltenor.billing.event;

/**
 * Publishes event strings; implementations return the id the message received.
 */
public interface EventService {

    /**
     * Publish an event.
     * @param event event string.
     * @return eventId
     */
    String publishEvent(String event);
}
