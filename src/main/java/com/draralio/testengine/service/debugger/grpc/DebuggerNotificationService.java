/*
 * Turns one unary gRPC call into a debugger control action. The action string in the request
 * Struct picks a handler, and its optional numeric stepId is passed along. Success answers Empty,
 * an unknown action answers INVALID_ARGUMENT, and an exception from a handler answers
 * FAILED_PRECONDITION with its message. The handlers set shared pause state rather than waiting on
 * the run themselves.
 */
package com.draralio.testengine.service.debugger.grpc;

import com.google.protobuf.Empty;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.draralio.testengine.service.debugger.listener.PauseOnDemandEventHandlerService;
import com.draralio.testengine.service.debugger.listener.RestartSessionHandlerService;
import com.draralio.testengine.service.debugger.listener.ResumeEventHandlerService;
import com.draralio.testengine.service.debugger.listener.SkipOverEventHandlerService;
import com.draralio.testengine.service.debugger.listener.StepOverEventHandlerService;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

/**
 * {@code debugger.DebuggerNotificationService/Notify(Struct{action, stepId}) -> Empty}: the gRPC-Web
 * face of resume, pause, step_over, skip_over and restart.
 */
public class DebuggerNotificationService implements BindableService {

    static final String SERVICE = "debugger.DebuggerNotificationService";

    public static final MethodDescriptor<Struct, Empty> NOTIFY = MethodDescriptor.<Struct, Empty>newBuilder()
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "Notify"))
            .setRequestMarshaller(ProtoUtils.marshaller(Struct.getDefaultInstance()))
            .setResponseMarshaller(ProtoUtils.marshaller(Empty.getDefaultInstance()))
            .build();

    @Override
    public ServerServiceDefinition bindService() {
        return ServerServiceDefinition.builder(SERVICE)
                .addMethod(NOTIFY, ServerCalls.asyncUnaryCall(this::notify))
                .build();
    }

    private void notify(Struct request, StreamObserver<Empty> response) {
        // A missing action reads as the empty string, which falls through to the default branch.
        String action = request.getFieldsOrDefault("action", Value.getDefaultInstance()).getStringValue();
        Value step = request.getFieldsOrDefault("stepId", Value.getDefaultInstance());
        // stepId arrives as a double and the cast drops any fraction, so 12.0 gives 12. An absent
        // field gives null.
        Long stepId = step.hasNumberValue() ? (long) step.getNumberValue() : null;
        try {
            switch (action) {
                case "resume" -> ResumeEventHandlerService.handleResume(stepId);
                case "pause" -> PauseOnDemandEventHandlerService.handlePause();
                case "step_over" -> StepOverEventHandlerService.handleStepOver(stepId);
                case "skip_over" -> SkipOverEventHandlerService.handleSkipOverEvent(stepId);
                // Restart throws when no debug driver is stored, and the catch below turns that
                // into FAILED_PRECONDITION.
                case "restart" -> RestartSessionHandlerService.requestRestart();
                default -> {
                    response.onError(Status.INVALID_ARGUMENT.withDescription("unknown action: " + action)
                            .asRuntimeException());
                    // The return keeps the call from also being answered with onNext after
                    // onError.
                    return;
                }
            }
        } catch (Exception e) {
            response.onError(Status.FAILED_PRECONDITION.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        response.onNext(Empty.getDefaultInstance());
        response.onCompleted();
    }
}
