// Stand-in replacement for the maker's io.taltenor.common.util library (not the original code).
package io.taltenor.common.util.logging;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

/**
 * Logs each request: method, path, status and time taken. Payloads and diagnostic headers are never logged, so the url
 * patterns whose payload must not be logged (dontLogPayloadUrlPatterns) and acceptNfHeaders need nothing more here.
 */
@Slf4j
public class DiagnosticsServletFilter implements Filter {

    public DiagnosticsServletFilter(final String applicationName, final String version, final String buildTimestamp,
                                    final String dontLogPayloadUrlPatterns) {
        log.info("{} {} (built {}) request diagnostics on", applicationName, version, buildTimestamp);
    }

    public void setAcceptNfHeaders(final boolean acceptNfHeaders) {
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest httpRequest) || !(response instanceof HttpServletResponse httpResponse)) {
            chain.doFilter(request, response);
            return;
        }
        final long start = System.nanoTime();
        try {
            chain.doFilter(request, response);
        } finally {
            final long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            final String path = httpRequest.getQueryString() == null
                    ? httpRequest.getRequestURI()
                    : httpRequest.getRequestURI() + "?" + httpRequest.getQueryString();
            log.info("{} {} {} {}ms", httpRequest.getMethod(), path, httpResponse.getStatus(), elapsedMs);
        }
    }
}
