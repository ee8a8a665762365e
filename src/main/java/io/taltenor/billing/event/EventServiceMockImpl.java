/*
 * Implements EventService without sending anything: publishEvent only logs the event and returns a
 * newly generated random UUID as its message id.
 */
package io.taltenor.billing.event;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EventServiceMockImpl implements EventService {

    @Override
    public String publishEvent(String event) {
        String msgid = UUID.randomUUID().toString();
        log.info("Published event : {} ; Message id : {}", event, msgid);
        return msgid;
    }

}
