/*
 * Builds an ExecutorRequest by reading the whole payload file as text and binding one JSON tree
 * twice. The full object binds to EnvironmentEntity and the shared_resources member binds to
 * SharedResourcesRequest. Unknown properties are ignored, so the environment binding does not fail
 * on the shared_resources key.
 */
package com.draralio.testengine.executor.payload;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draralio.testengine.entity.EnvironmentEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the bootstrap payload JSON.
 *
 * <p>Top-level is {@link EnvironmentEntity} fields plus an optional {@code shared_resources}
 * object. {@link SharedResourcesRequest} values are applied separately via
 * {@link SharedResourcesRequestMapper}.
 */
public final class ExecutorRequestReader {

    static final String SHARED_RESOURCES_KEY = "shared_resources";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ExecutorRequestReader() {
    }

    public static ExecutorRequest read(String payloadPath) throws IOException {
        // A null or blank path throws an IOException, so loadPayload reports it like an unreadable
        // file.
        if (payloadPath == null || payloadPath.isBlank()) {
            throw new IOException("payload path is empty");
        }
        return parse(Files.readString(Path.of(payloadPath)));
    }

    static ExecutorRequest parse(String json) throws IOException {
        JsonNode root = MAPPER.readTree(json);
        EnvironmentEntity environment = MAPPER.treeToValue(root, EnvironmentEntity.class);
        // A JSON null document binds to null and is reported as a parse error here.
        if (environment == null) {
            throw new IOException("could not parse environment from payload");
        }

        JsonNode sharedNode = root.get(SHARED_RESOURCES_KEY);
        // A missing or JSON-null shared_resources gives an empty request with every field unset
        // rather than null.
        SharedResourcesRequest shared = sharedNode == null || sharedNode.isNull()
                ? new SharedResourcesRequest()
                : MAPPER.treeToValue(sharedNode, SharedResourcesRequest.class);

        return new ExecutorRequest(environment, shared);
    }
}
