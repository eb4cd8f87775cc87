package com.draralio.testengine.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;

/** Streams a response body into a file; a non-2xx answer leaves the file untouched. */
public class FileDownloader {

    public <T> HttpResponse<T> downloadFile(CloseableHttpClient client, HttpUriRequest request, Path path)
            throws IOException {
        // try-with-resources closes the response on every path, including a failed copy.
        try (CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // Only a status from 200 to 299 that has an entity writes the file. For example, a
            // 404, or a 204 with no entity, returns without touching path.
            if (status >= 200 && status < 300 && response.getEntity() != null) {
                try (InputStream body = response.getEntity().getContent()) {
                    // REPLACE_EXISTING overwrites an earlier file, and a copy that fails partway
                    // throws IOException.
                    Files.copy(body, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // A null type reference makes HttpResponse skip the body, which the copy has already
            // consumed, so only the status is kept.
            return new HttpResponse<>(response, null);
        }
    }
}
