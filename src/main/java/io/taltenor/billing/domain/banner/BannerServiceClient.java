/*
 * Creates, lists and deletes banners on a remote banner service over REST, with every request URI
 * built from one configured base URL. Each public method wraps its RestServiceClient call in a
 * function of a Capture and hands it to ClientUtils.tryWithCapture, returning what that yields.
 * Headers come from getHeaders, which applies the inter-service auth header before any extra
 * headers. Listing always queries the billing domain and can be narrowed by target ids.
 */
package io.taltenor.billing.domain.banner;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.billing.util.ClientUtils;
import io.taltenor.common.util.RestServiceClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriTemplate;

@Slf4j
@Service
public class BannerServiceClient {

  private final InterServiceTokenProvider interServiceTokenProvider;
  private final RestServiceClient restServiceClient;


  private final UriTemplate createBanner;
  private final UriTemplate findBanner;
  private final UriTemplate deleteBanner;


  /**
   * The templates are built once, by plain string concatenation onto the
   * io.taltenor.banner.serviceUrl value.
   */
  public BannerServiceClient(InterServiceTokenProvider interServicetokenProvider,
                         RestServiceClient restServiceClient,
                         @Value("${io.taltenor.banner.serviceUrl}") String bannerServiceBaseUrl) {
    this.interServiceTokenProvider = interServicetokenProvider;
    this.restServiceClient = restServiceClient;
    this.createBanner = new UriTemplate(bannerServiceBaseUrl + "/banners");
    this.findBanner = new UriTemplate(bannerServiceBaseUrl + "/banners?domain=io.taltenor.billing");
    this.deleteBanner = new UriTemplate(bannerServiceBaseUrl + "/banners/{bannerId}");

  }



  /**
   * The returned consumer first applies the header from the token provider obtained for
   * io.taltenor.management. It then appends each extra entry with add, so an extra header with the
   * same name sits alongside the auth header rather than replacing it. A null or empty map adds
   * nothing, and every caller here passes an empty map.
   */
  private Consumer<HttpHeaders> getHeaders(Map<String, String> headers) {
    final Consumer<HttpHeaders> authHeaderApplicator = interServiceTokenProvider.withRetry("io.taltenor.management");
    return headersToSet -> {
      authHeaderApplicator.accept(headersToSet);
      if (!CollectionUtils.isEmpty(headers)) {
        headers.forEach(headersToSet::add);
      }
    };
  }

  public Banner createBanner(Map<String, String> createBannerCommand) {
    Function<RestServiceClient.Capture, Banner> createBannerRequest = c -> restServiceClient.post(RestServiceClient.Command.of(createBannerCommand),
        createBanner.expand(),
        getHeaders(new HashMap<>()),
        new ParameterizedTypeReference<Banner>() {
        },
        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));

    return ClientUtils.tryWithCapture(createBannerRequest);
  }

  public List<Banner> findBanner(List<String> targetIds) {

    Function<RestServiceClient.Capture, List<Banner>> findBannerRequest = c -> restServiceClient.get(
        getFindBannerServiceUri(targetIds),
        getHeaders(new HashMap<>()),
        new ParameterizedTypeReference<List<Banner>>() {
        },
        c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN, HttpStatus.NOT_FOUND));

    // A null or empty result is turned into an empty list, so callers never get null from this
    // method.
    var banners = ClientUtils.tryWithCapture(findBannerRequest);
    if (CollectionUtils.isEmpty(banners)) {
      log.info("Banners not found for billing domain :{}", banners);
      return Collections.emptyList();
    }

    return banners;

  }

  public void deleteBanner(UUID bannerId) {

    // Function needs a return value, so the response body is dropped and null stands in for Void.
    Function<RestServiceClient.Capture, Void> deleteBannerRequest = c -> {
      restServiceClient.delete(RestServiceClient.Command.of(),
          deleteBanner.expand(bannerId.toString()),
          getHeaders(new HashMap<>()),
          new ParameterizedTypeReference<Object>() {
          },
          c.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
      return null;
    };

    ClientUtils.tryWithCapture(deleteBannerRequest);
  }


  /**
   * With no target ids, the plain template is used. Otherwise each id becomes a repeated targetId
   * parameter after the fixed domain parameter, so ids a and b give
   * .../banners?domain=io.taltenor.billing&targetId=a&targetId=b.
   */
  private URI getFindBannerServiceUri(List<String> targetIds){

    MultiValueMap<String, String> targetIdQP = new LinkedMultiValueMap<>();
    if (!CollectionUtils.isEmpty(targetIds)) {
      targetIdQP.put("targetId", targetIds);
    }
    try {
      return CollectionUtils.isEmpty(targetIdQP) ?
                      findBanner.expand() :
                      new URI(UriComponentsBuilder.fromHttpUrl(findBanner.expand().toString()).queryParams(targetIdQP).build().toString());
    } catch (URISyntaxException e) {
      // The builder output is not encoded, so an id with characters illegal in a URI, such as a
      // space, makes new URI fail, and the checked exception is rethrown unchecked.
      throw new IllegalArgumentException(e);
    }

  }
}
