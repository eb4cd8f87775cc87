/*
 * Implements the HttpClient contract over one pooled Apache CloseableHttpClient that every request
 * method shares. Each public method builds an Apache request, adds a JSON body or Authorization
 * header where given, and passes it to execute. execute wraps the reply in the project's
 * HttpResponse and closes the Apache response. Retries are done inside the Apache client by two
 * hooks installed in the constructor: a retry handler for exceptions and a strategy for bad status
 * codes. Both give up once the execution count passes MAX_RETRIES. Downloads use a longer socket
 * timeout and go through FileDownloader on the same pooled client.
 */
package com.draralio.testengine.executor.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.testengine.http.FileDownloader;
import com.draralio.testengine.http.HttpClient;
import com.draralio.testengine.http.DraralioHttpClientBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Pooled keep-alive HTTP client for the executor.
 *
 * <p>Retries are counted and logged to stderr, each after a wait, up to {@code MAX_RETRIES}:
 * <ul>
 *   <li>I/O failures Apache's default retry handler accepts</li>
 *   <li>read timeouts on GET/HEAD, which Apache's handler does not retry</li>
 *   <li>status 502 or higher on GET/HEAD</li>
 * </ul>
 *
 * <p>Bounds come from {@link ExecutorHttpSettings}, so they can be overridden via system
 * properties or environment variables without rebuilding.
 */
public class ExecutorHttpClient extends HttpClient {

  /**
   * Read once when the class is initialised, so changing the property or variable later has no
   * effect in this JVM; both retry hooks compare against it.
   */
  static final int MAX_RETRIES = ExecutorHttpSettings.maxRetries();
  private static final long RETRY_WAIT_MS = ExecutorHttpSettings.retryWaitMs();
  private static final int API_SOCKET_TIMEOUT_MS = ExecutorHttpSettings.readTimeoutMs();
  /**
   * Ten minutes, used only by downloadFile through DOWNLOAD_CONFIG; every other call uses the
   * configured read timeout.
   */
  private static final int DOWNLOAD_SOCKET_TIMEOUT_MS = 10 * 60 * 1000;
  private static final int CONNECT_TIMEOUT_MS = 60 * 1000;
  /**
   * The per-route limit equals the total, so a single host can take the whole pool of 100
   * connections.
   */
  private static final int POOL_MAX_TOTAL = 100;
  private static final int POOL_MAX_PER_ROUTE = 100;
  /**
   * Pooled connections idle longer than 5 s are checked before reuse, so a socket the server
   * already closed is not written to.
   */
  private static final int VALIDATE_AFTER_INACTIVITY_MS = 5000;

  private static final String GET_METHOD = "GET";
  private static final String HEAD_METHOD = "HEAD";
  private static final String LOG_PREFIX = "test-engine executor: ";

  /**
   * Base config for API calls: the read timeout from settings, and one minute both to open a
   * socket and to lease a pooled connection.
   */
  private static final RequestConfig DEFAULT_CONFIG = RequestConfig.custom()
      .setSocketTimeout(API_SOCKET_TIMEOUT_MS)
      .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
      .setConnectTimeout(CONNECT_TIMEOUT_MS)
      .build();

  private static final RequestConfig DOWNLOAD_CONFIG = RequestConfig.custom()
      .setSocketTimeout(DOWNLOAD_SOCKET_TIMEOUT_MS)
      .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
      .setConnectTimeout(CONNECT_TIMEOUT_MS)
      .build();

  /**
   * Default Jackson mapper, used only by jsonBody to serialise request bodies.
   */
  private final ObjectMapper json = new ObjectMapper();
  private final CloseableHttpClient client;

  public ExecutorHttpClient() {
    this(DEFAULT_CONFIG);
  }

  /**
   * The public constructor passes DEFAULT_CONFIG; a different config can be supplied from within
   * the package, while the pool limits and retry hooks stay the same.
   */
  ExecutorHttpClient(RequestConfig requestConfig) {
    // Starts from the project's connection manager and then overrides its pool size and
    // stale-check interval.
    PoolingHttpClientConnectionManager connectionManager =
        DraralioHttpClientBuilder.createConnectionManager();
    connectionManager.setMaxTotal(POOL_MAX_TOTAL);
    connectionManager.setDefaultMaxPerRoute(POOL_MAX_PER_ROUTE);
    connectionManager.setValidateAfterInactivity(VALIDATE_AFTER_INACTIVITY_MS);

    HttpClientBuilder httpClientBuilder =
        DraralioHttpClientBuilder.createHttpClientBuilder(requestConfig);
    httpClientBuilder.setConnectionManager(connectionManager);
    httpClientBuilder.setRetryHandler(retryHandler());
    httpClientBuilder.setServiceUnavailableRetryStrategy(serviceUnavailableStrategy());

    client = httpClientBuilder.build();
    // Printed once per instance; the timeout shown is the socket timeout of the config passed in,
    // which may differ from the setting.
    System.err.println(LOG_PREFIX + "HTTP retry policy: maxRetries=" + MAX_RETRIES
        + ", retryWaitMs=" + RETRY_WAIT_MS
        + ", readTimeoutMs=" + requestConfig.getSocketTimeout());
  }

  /**
   * With MAX_RETRIES 3, calls with executionCount 1 to 3 may retry and the call after the fourth
   * failed attempt returns false, so there are at most four attempts. Passing false as the second
   * argument means Apache's handler declines a request with a body once it has been sent.
   */
  private static HttpRequestRetryHandler retryHandler() {
    DefaultHttpRequestRetryHandler apacheHandler =
        new DefaultHttpRequestRetryHandler(MAX_RETRIES, false);
    return (exception, executionCount, context) -> {
      if (executionCount > MAX_RETRIES) {
        return false;
      }
      boolean apacheWouldRetry = apacheHandler.retryRequest(exception, executionCount, context);
      // A retry happens if either Apache accepts the exception or it is a timeout on GET or HEAD,
      // which Apache alone would refuse.
      if (!apacheWouldRetry && !isRetryableTimeout(exception, context)) {
        return false;
      }
      // This path has no built-in interval, so the wait happens here on the calling thread before
      // returning true.
      reportRetry(exception.getClass().getSimpleName(), executionCount);
      waitBeforeRetry();
      return true;
    };
  }

  /**
   * SocketTimeoutException and Apache's connect-timeout exception both extend
   * InterruptedIOException, so read and connect timeouts both qualify.
   */
  private static boolean isRetryableTimeout(IOException exception, HttpContext context) {
    if (!(exception instanceof InterruptedIOException)) {
      return false;
    }
    return isSafeMethod(context);
  }

  /**
   * Only GET and HEAD count, compared case-insensitively; if the context holds no request yet,
   * nothing is treated as safe to resend.
   */
  private static boolean isSafeMethod(HttpContext context) {
    HttpRequest request = HttpClientContext.adapt(context).getRequest();
    if (request == null) {
      return false;
    }
    String method = request.getRequestLine().getMethod();
    return GET_METHOD.equalsIgnoreCase(method) || HEAD_METHOD.equalsIgnoreCase(method);
  }

  /**
   * Only GET and HEAD are retried, and only for status 502 or above, so 500 and 501 go back to the
   * caller. Example: a GET answered 503 at executionCount 1 logs "status 503 (attempt 1 of 3)",
   * waits getRetryInterval and is resent. Once the count passes MAX_RETRIES, the last response is
   * returned as it is.
   */
  private static ServiceUnavailableRetryStrategy serviceUnavailableStrategy() {
    return new ServiceUnavailableRetryStrategy() {
      @Override
      public boolean retryRequest(HttpResponse response, int executionCount,
          HttpContext context) {
        if (executionCount > MAX_RETRIES || !isSafeMethod(context)) {
          return false;
        }
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode < HttpStatus.SC_BAD_GATEWAY) {
          return false;
        }
        reportRetry("status " + statusCode, executionCount);
        return true;
      }

      @Override
      public long getRetryInterval() {
        // Apache sleeps for this interval between status retries, so waitBeforeRetry is not called
        // on this path.
        return RETRY_WAIT_MS;
      }
    };
  }

  /**
   * executionCount is the number of attempts already made, so the message before the first retry
   * reads "attempt 1 of 3".
   */
  private static void reportRetry(String reason, int executionCount) {
    System.err.println(LOG_PREFIX + "retrying HTTP request after " + reason
        + " (attempt " + executionCount + " of " + MAX_RETRIES + ")");
  }

  /**
   * If interrupted, the flag is restored and the method returns early; the caller still returns
   * true, so the retry goes ahead without the full wait.
   */
  private static void waitBeforeRetry() {
    try {
      Thread.sleep(RETRY_WAIT_MS);
    } catch (InterruptedException stopping) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Closes the pooled client and its connections; the instance cannot send requests afterwards.
   */
  @Override
  public void close() throws IOException {
    client.close();
  }

  /**
   * The Apache response is closed as soon as the project's HttpResponse has been built, so
   * anything needed from the body must be read in that constructor.
   */
  private <T> com.draralio.testengine.http.HttpResponse<T> execute(HttpUriRequest request,
      TypeReference<T> ref) throws IOException {
    try (CloseableHttpResponse res = client.execute(request)) {
      return new com.draralio.testengine.http.HttpResponse<>(res, ref);
    }
  }

  /**
   * A null or blank header adds no Authorization header, so the request goes out unauthenticated.
   */
  private void auth(HttpRequestBase request, String authHeader) {
    if (authHeader != null && !authHeader.isBlank()) {
      request.setHeader("Authorization", authHeader);
    }
  }

  /**
   * Serialisation errors surface as IOException before anything is sent.
   */
  private StringEntity jsonBody(Object data) throws IOException {
    return new StringEntity(json.writeValueAsString(data), ContentType.APPLICATION_JSON);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> get(String url, TypeReference<T> ref) throws IOException {
    return execute(new HttpGet(url), ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> get(String url, TypeReference<T> ref, String authHeader) throws IOException {
    HttpGet request = new HttpGet(url);
    auth(request, authHeader);
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> get(String url, TypeReference<T> ref, int retryCount, int waitTime) throws IOException {
    return execute(new HttpGet(url), ref);
  }

  /**
   * A null map sends no extra headers; setHeader replaces any header of the same name.
   */
  public <T> com.draralio.testengine.http.HttpResponse<T> get(String url, Map<String, String> headers, TypeReference<T> ref, int retryCount, int waitTime) throws IOException {
    HttpGet request = new HttpGet(url);
    if (headers != null) {
      headers.forEach(request::setHeader);
    }
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> put(String url, Object data, TypeReference<T> ref) throws IOException {
    HttpPut request = new HttpPut(url);
    request.setEntity(jsonBody(data));
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> put(String url, Object data, TypeReference<T> ref,
      String authHeader) throws IOException {
    HttpPut request = new HttpPut(url);
    request.setEntity(jsonBody(data));
    auth(request, authHeader);
    return execute(request, ref);
  }

  /**
   * The entity is sent as given, with no JSON conversion.
   */
  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> put(String url, TypeReference<T> ref, String authHeader, HttpEntity entity) throws IOException {
    HttpPut request = new HttpPut(url);
    request.setEntity(entity);
    auth(request, authHeader);
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> post(String url, Object data, TypeReference<T> ref) throws IOException {
    HttpPost request = new HttpPost(url);
    request.setEntity(jsonBody(data));
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> post(String url, Object data, TypeReference<T> ref,
      String authHeader) throws IOException {
    HttpPost request = new HttpPost(url);
    request.setEntity(jsonBody(data));
    auth(request, authHeader);
    return execute(request, ref);
  }

  /**
   * Copies DEFAULT_CONFIG so the connect and lease timeouts stay and only the read timeout
   * changes. As a POST, a timeout here is retried only if Apache's own handler accepts it.
   */
  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> postWithReadTimeout(String url, Object data, TypeReference<T> ref,
      int socketTimeoutMs) throws IOException {
    HttpPost request = new HttpPost(url);
    request.setEntity(jsonBody(data));
    request.setConfig(RequestConfig.copy(DEFAULT_CONFIG)
        .setSocketTimeout(socketTimeoutMs)
        .build());
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> post(String url, TypeReference<T> ref, String authHeader, HttpEntity entity) throws IOException {
    HttpPost request = new HttpPost(url);
    request.setEntity(entity);
    auth(request, authHeader);
    return execute(request, ref);
  }

  /**
   * Headers are applied with setHeader, so when the list repeats a name, the last value wins.
   */
  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> postFormData(String url, HttpEntity data, TypeReference<T> ref,
      List<Header> headers) throws IOException {
    HttpPost request = new HttpPost(url);
    request.setEntity(data);
    if (headers != null) {
      headers.forEach(request::setHeader);
    }
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> postFormData(String url, HttpEntity data, TypeReference<T> ref,
      List<Header> headers, int retryCount, int waitTime) throws IOException {
    return postFormData(url, data, ref, headers);
  }

  /**
   * Sends no Authorization header.
   */
  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> putToStorage(String url, TypeReference<T> ref, HttpEntity entity) throws IOException {
    HttpPut request = new HttpPut(url);
    request.setEntity(entity);
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> patch(String url, Object data, TypeReference<T> ref,
      String authHeader) throws IOException {
    HttpPatch request = new HttpPatch(url);
    request.setEntity(jsonBody(data));
    auth(request, authHeader);
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> delete(String url, TypeReference<T> ref, String authHeader) throws IOException {
    HttpDelete request = new HttpDelete(url);
    auth(request, authHeader);
    return execute(request, ref);
  }

  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> downloadFile(String url, String filePath) throws IOException {
    return downloadFile(url, filePath, null);
  }

  /**
   * Uses the ten-minute socket timeout; because it is a GET, timeouts and status 502 or above are
   * retried like any API GET.
   */
  @Override
  public <T> com.draralio.testengine.http.HttpResponse<T> downloadFile(String url, String filePath, String authHeader)
      throws IOException {
    HttpGet request = new HttpGet(url);
    request.setConfig(DOWNLOAD_CONFIG);
    auth(request, authHeader);
    return new FileDownloader().downloadFile(client, request, Paths.get(filePath));
  }

  /**
   * The entity is consumed so the connection goes back to the pool; the status is not checked, so
   * any final status returns normally.
   */
  @Override
  public void head(String url) throws IOException {
    try (CloseableHttpResponse res = client.execute(new HttpHead(url))) {
      EntityUtils.consumeQuietly(res.getEntity());
    }
  }
}
