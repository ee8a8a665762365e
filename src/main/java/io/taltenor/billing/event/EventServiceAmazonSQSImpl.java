/*
 * Publishes event strings as messages to an Amazon SQS queue. The constructor resolves the queue
 * name to its URL with one GetQueueUrl call. Each publishEvent then sends to that stored URL and
 * returns the message id that SQS assigns.
 */
package io.taltenor.billing.event;

import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EventServiceAmazonSQSImpl implements EventService{

    private final String eventQueueUrl;
    private final AmazonSQS amazonSQS;

    public EventServiceAmazonSQSImpl(final String queueName, final AmazonSQS amazonSQS){
        this.amazonSQS = amazonSQS;
        //get the Queue URL
        GetQueueUrlRequest getQueueUrlRequest = new GetQueueUrlRequest(queueName);
        // Resolving the URL here means an unknown queue name makes construction fail, rather than
        // the first publish.
        this.eventQueueUrl = amazonSQS.getQueueUrl(getQueueUrlRequest).getQueueUrl();
        log.info("Event Queue URL : {}", eventQueueUrl);
    }

    public String getEventDestination(){
        return this.eventQueueUrl;
    }

    @Override
    public String publishEvent(final String event) {
        return this.amazonSQS.sendMessage(this.getEventDestination(), event).getMessageId();
    }
}
