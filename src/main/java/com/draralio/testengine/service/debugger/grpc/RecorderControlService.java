/*
 * Exposes debug session cleanup as a unary gRPC call that takes and returns Empty. One call clears
 * the debug points, the pause state and the stored driver. It then reopens the event service to
 * new streams and answers Empty.
 */
package com.draralio.testengine.service.debugger.grpc;

import com.google.protobuf.Empty;
import com.draralio.testengine.service.debugger.cleanup.DebugSessionCleanupService;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;

/** {@code debugger.RecorderControlService/Cleanup(Empty) -> Empty}: the debug session cleanup. */
public class RecorderControlService implements BindableService {

    static final String SERVICE = "debugger.RecorderControlService";

    public static final MethodDescriptor<Empty, Empty> CLEANUP = MethodDescriptor.<Empty, Empty>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "Cleanup"))
            .setRequestMarshaller(ProtoUtils.marshaller(Empty.getDefaultInstance()))
            .setResponseMarshaller(ProtoUtils.marshaller(Empty.getDefaultInstance()))
            .build();

    @Override
    public ServerServiceDefinition bindService() {
        return ServerServiceDefinition.builder(SERVICE)
                .addMethod(CLEANUP, ServerCalls.asyncUnaryCall((request, response) -> {
                    DebugSessionCleanupService.cleanup();
                    // Without this reset, a cancelAllStreams from an earlier session would keep
                    // refusing every new event subscriber.
                    DebuggerEventRetrievalService.resetStreamState();
                    response.onNext(Empty.getDefaultInstance());
                    response.onCompleted();
                }))
                .build();
    }
}
