/*
 * Builds the low-level Elasticsearch REST client from connection properties, with basic
 * authentication, connect and socket timeouts and connection-pool limits, then wraps it in the
 * typed ElasticsearchClient, which uses Jackson for JSON. The typed client depends on the
 * RestClient bean, which Spring closes on shutdown through its close method.
 */
package io.taltenor.billing.config;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ElasticSearchConfiguration {

    @Value("${io.taltenor.billing.usage.datastore.connection.url}")
    String elasticApiBase;
    @Value("${io.taltenor.billing.usage.datastore.connection.uid}")
    String elasticUser;
    @Value("${io.taltenor.billing.usage.datastore.connection.pwd}")
    String elasticPass;
    @Value("${io.taltenor.billing.usage.datastore.connection.maxTotalconn}")
    int maxTotalconn;
    @Value("${io.taltenor.billing.usage.datastore.connection.connPerRoute}")
    int connPerRoute;
    @Value("${io.taltenor.billing.usage.datastore.connection.connTimeOut}")
    int connTimeOut;
    @Value("${io.taltenor.billing.usage.datastore.connection.socketTimeOut}")
    int socketTimeOut;

    @Bean(destroyMethod = "close")
    public RestClient elasticRestClient() {
        // Only the scheme, host and port of this URL are used below, so any path in it is dropped.
        final URI elasticUri = URI.create(elasticApiBase);

        final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY sends these basic credentials for any host or realm that asks for them.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(elasticUser, elasticPass));

        RestClientBuilder builder = RestClient.builder(new HttpHost(elasticUri.getHost(), elasticUri.getPort(), elasticUri.getScheme()))
                .setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(connTimeOut).setSocketTimeout(socketTimeOut))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
                        .setDefaultCredentialsProvider(credentialsProvider)
                        .setMaxConnTotal(maxTotalconn)
                        .setMaxConnPerRoute(connPerRoute));

        return  builder.build();
    }

    @Bean
    public ElasticsearchClient elasticsearchClient(final RestClient restClient ) {
        RestClientTransport transport = new RestClientTransport(restClient, new JacksonJsonpMapper());
        return new ElasticsearchClient(transport);
    }
}
