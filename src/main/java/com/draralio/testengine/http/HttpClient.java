/*
 * Declares the HTTP operations the engine needs, each implemented by a subclass. They cover JSON
 * requests by method, with or without an authorization header, retry counts or a read timeout,
 * plus form posts, storage puts, downloads and HEAD. Each typed call takes a Jackson TypeReference
 * that names the response body type T. Callers use String for raw text or a map or bean type for
 * JSON. An application context can be attached through the setter.
 */
package com.draralio.testengine.http;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.springframework.context.ApplicationContext;

/** The engine's HTTP client: JSON calls to the cloud server and other services, and downloads. */
public abstract class HttpClient implements Closeable {

    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public abstract <T> HttpResponse<T> get(String url, TypeReference<T> ref) throws IOException;

    /**
     * authHeader is the full header value; TestDeviceRunner passes Bearer followed by the JWT API
     * key.
     */
    public abstract <T> HttpResponse<T> get(String url, TypeReference<T> ref, String authHeader)
            throws IOException;

    public abstract <T> HttpResponse<T> get(String url, TypeReference<T> ref, int retryCount, int waitTime)
            throws IOException;

    public abstract <T> HttpResponse<T> put(String url, Object data, TypeReference<T> ref) throws IOException;

    /**
     * TestDeviceRunner uses this overload to put a test case result, with String as the body type.
     */
    public abstract <T> HttpResponse<T> put(String url, Object data, TypeReference<T> ref, String authHeader)
            throws IOException;

    /**
     * The body is given as a ready HttpEntity instead of an object.
     */
    public abstract <T> HttpResponse<T> put(String url, TypeReference<T> ref, String authHeader, HttpEntity entity)
            throws IOException;

    public abstract <T> HttpResponse<T> post(String url, Object data, TypeReference<T> ref) throws IOException;

    /**
     * TestDeviceRunner uses this overload for step results and screenshots, with a Map body and a
     * Map or String response type.
     */
    public abstract <T> HttpResponse<T> post(String url, Object data, TypeReference<T> ref, String authHeader)
            throws IOException;

    /**
     * socketTimeoutMs is a per-call read timeout in milliseconds.
     */
    public abstract <T> HttpResponse<T> postWithReadTimeout(String url, Object data, TypeReference<T> ref,
                                                            int socketTimeoutMs) throws IOException;

    public abstract <T> HttpResponse<T> post(String url, TypeReference<T> ref, String authHeader, HttpEntity entity)
            throws IOException;

    public abstract <T> HttpResponse<T> postFormData(String url, HttpEntity data, TypeReference<T> ref,
                                                     List<Header> headers) throws IOException;

    /**
     * This overload adds retryCount and waitTime to the form post; the implementation decides how
     * they are applied.
     */
    public abstract <T> HttpResponse<T> postFormData(String url, HttpEntity data, TypeReference<T> ref,
                                                     List<Header> headers, int retryCount, int waitTime)
            throws IOException;

    public abstract <T> HttpResponse<T> putToStorage(String url, TypeReference<T> ref, HttpEntity entity)
            throws IOException;

    public abstract <T> HttpResponse<T> patch(String url, Object data, TypeReference<T> ref, String authHeader)
            throws IOException;

    public abstract <T> HttpResponse<T> delete(String url, TypeReference<T> ref, String authHeader)
            throws IOException;

    public abstract <T> HttpResponse<T> downloadFile(String url, String filePath) throws IOException;

    public abstract <T> HttpResponse<T> downloadFile(String url, String filePath, String authHeader)
            throws IOException;

    public abstract void head(String url) throws IOException;
}
