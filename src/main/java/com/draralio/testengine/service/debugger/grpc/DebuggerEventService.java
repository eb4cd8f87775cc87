/*
 * Exposes the event stream as a gRPC service built by hand, with one server-streaming method that
 * takes Empty and returns Struct messages. Each call hands its response observer to the retrieval
 * service, which keeps it open and writes events to it.
 */
package com.draralio.testengine.service.debugger.grpc;

import com.google.protobuf.Empty;
import com.google.protobuf.Struct;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;

/** {@code debugger.DebuggerEventService/StreamEvents(Empty) -> stream Struct}: the run's events. */
public class DebuggerEventService implements BindableService {

    static final String SERVICE = "debugger.DebuggerEventService";

    public static final MethodDescriptor<Empty, Struct> STREAM_EVENTS = MethodDescriptor.<Empty, Struct>newBuilder()
            .setType(MethodDescriptor.MethodType.SERVER_STREAMING)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "StreamEvents"))
            .setRequestMarshaller(ProtoUtils.marshaller(Empty.getDefaultInstance()))
            .setResponseMarshaller(ProtoUtils.marshaller(Struct.getDefaultInstance()))
            .build();

    @Override
    public ServerServiceDefinition bindService() {
        // The handler never completes the stream itself. The stream stays open until the client
        // cancels or all streams are cancelled.
        return ServerServiceDefinition.builder(SERVICE)
                .addMethod(STREAM_EVENTS, ServerCalls.asyncServerStreamingCall(
                        (request, stream) -> DebuggerEventRetrievalService.register(stream)))
                .build();
    }
}
