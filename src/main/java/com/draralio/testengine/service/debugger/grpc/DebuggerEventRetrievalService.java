/*
 * Fans debugger events out to every subscribed gRPC stream. A stream enters through register and
 * leaves when its client cancels, when a send to it throws, or when all streams are cancelled. A
 * static cancelled flag makes register refuse new streams until it is reset. publish builds one
 * Struct per event and sends it to each stream while holding that stream's own monitor, because a
 * gRPC StreamObserver must not be called from two threads at once.
 */
package com.draralio.testengine.service.debugger.grpc;

import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.draralio.testengine.entity.ResultConstant;

import io.grpc.Status;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Holds the open debugger event streams and sends them what the runner publishes. After
 * {@link #cancelAllStreams()} the streams are completed and new ones refused until
 * {@link #resetStreamState()}.
 */
@Service
public class DebuggerEventRetrievalService {

    /**
     * The set is static, so every instance and every static caller shares it. The concurrent key
     * set lets publish and cancelAllStreams iterate while streams are added or removed.
     */
    private static final Set<StreamObserver<Struct>> STREAMS = ConcurrentHashMap.newKeySet();
    private static volatile boolean cancelled;

    static void register(StreamObserver<Struct> stream) {
        if (cancelled) {
            // Ends the new call at once with UNAVAILABLE instead of holding it open with no events
            // to send.
            stream.onError(Status.UNAVAILABLE.withDescription("debugger event streams are closed").asRuntimeException());
            return;
        }
        if (stream instanceof ServerCallStreamObserver<Struct> serverStream) {
            // Removes the stream when the client cancels, so later publishes skip it.
            serverStream.setOnCancelHandler(() -> STREAMS.remove(stream));
        }
        STREAMS.add(stream);
    }

    /** Sends {type, testCaseResultId, stepId, result} (the ones given) to every open stream. */
    public static void publish(String type, Long testCaseResultId, Long stepId, ResultConstant result) {
        Struct.Builder event = Struct.newBuilder().putFields("type", Value.newBuilder().setStringValue(type).build());
        if (testCaseResultId != null) {
            // Ids travel as protobuf number values, which are doubles.
            event.putFields("testCaseResultId", Value.newBuilder().setNumberValue(testCaseResultId).build());
        }
        if (stepId != null) {
            event.putFields("stepId", Value.newBuilder().setNumberValue(stepId).build());
        }
        if (result != null) {
            event.putFields("result", Value.newBuilder().setStringValue(result.name()).build());
        }
        Struct built = event.build();
        for (StreamObserver<Struct> stream : STREAMS) {
            try {
                synchronized (stream) {
                    stream.onNext(built);
                }
            } catch (RuntimeException e) {
                // A failed send drops that stream for good, while the other streams still get the
                // event.
                STREAMS.remove(stream);
            }
        }
    }

    public static void cancelAllStreams() {
        // The flag is set before the sweep, so a register that runs after this point is refused
        // rather than added.
        cancelled = true;
        for (StreamObserver<Struct> stream : STREAMS) {
            STREAMS.remove(stream);
            try {
                synchronized (stream) {
                    stream.onCompleted();
                }
            } catch (RuntimeException ignored) {
                // The client went away already.
            }
        }
    }

    public static void resetStreamState() {
        cancelled = false;
    }
}
