package com.draralio.testengine.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Status and body of a response, both read in the constructor because the underlying response is
 * closed as soon as it returns. A {@code String} type keeps the body as text; other types are
 * read as JSON; a null type leaves the body unread.
 */
public class HttpResponse<T> {

    /**
     * One shared mapper. ObjectMapper is thread-safe once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final int statusCode;
    private final T responseEntity;

    public HttpResponse(org.apache.http.HttpResponse response, TypeReference<T> ref) throws IOException {
        this.statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // With no entity or no type, the body stays null.
        String body = entity == null || ref == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        this.responseEntity = read(body, ref);
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(String body, TypeReference<T> ref) throws IOException {
        if (body == null) {
            return null;
        }
        // A String type gets the text as is, even when it is blank or not JSON.
        if (ref.getType() == String.class) {
            return (T) body;
        }
        // A blank body, such as an empty 204, gives null in place of a Jackson parse error.
        return body.isBlank() ? null : MAPPER.readValue(body, ref);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getResponseEntity() {
        return responseEntity;
    }
}
