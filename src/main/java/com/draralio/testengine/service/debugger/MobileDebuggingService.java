/*
 * Keeps debug progress in memory for each run, keyed by tenant and test case result, so the runner
 * can write it and the debugger can read it. Every accessor goes through one lookup that creates
 * an empty entry on first use. A read before any write therefore returns a null step or status, or
 * an empty list, rather than failing. Stop records the status first and then sends the shared stop
 * command.
 */
package com.draralio.testengine.service.debugger;

import com.draralio.testengine.entity.ResultConstant;
import com.draralio.testengine.service.debugger.state.DebuggerStateService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

/** Per tenant and test case result: the step running now, the status and the step result ids. */
@Service
public class MobileDebuggingService {

    /**
     * The fields are volatile and the list is copy-on-write, so one thread can update a run while
     * others read it without a lock.
     */
    private static final class Progress {
        volatile Long currentStep;
        volatile ResultConstant status;
        final List<String> stepResultIds = new CopyOnWriteArrayList<>();
    }

    private final Map<String, Progress> progress = new ConcurrentHashMap<>();

    /**
     * The key joins tenant and id with a colon, so tenant "7" and id 42 give "7:42".
     * computeIfAbsent makes only one Progress per key, even when first calls race.
     */
    private Progress of(String tenant, Long testCaseResultId) {
        return progress.computeIfAbsent(tenant + ":" + testCaseResultId, key -> new Progress());
    }

    public void setCurrentExecutingStep(String tenant, Long testCaseResultId, Long stepId) {
        of(tenant, testCaseResultId).currentStep = stepId;
    }

    public Long getCurrentExecutingStep(String tenant, Long testCaseResultId) {
        return of(tenant, testCaseResultId).currentStep;
    }

    public void setExecutionStatus(String tenant, Long testCaseResultId, ResultConstant status) {
        of(tenant, testCaseResultId).status = status;
    }

    public ResultConstant getExecutionStatus(String tenant, Long testCaseResultId) {
        return of(tenant, testCaseResultId).status;
    }

    public void addStepResultId(String tenant, Long testCaseResultId, String stepResultId) {
        if (stepResultId != null) {
            of(tenant, testCaseResultId).stepResultIds.add(stepResultId);
        }
    }

    public List<String> getResultIdsMap(String tenant, Long testCaseResultId) {
        // Returns a copy, so the caller holds a snapshot that later adds do not change.
        return List.copyOf(of(tenant, testCaseResultId).stepResultIds);
    }

    /** Ends the run: its remaining steps are not run, and a paused run is let go to stop. */
    public void stop(Long tenantId, Long testCaseResultId) {
        // The tenant is keyed by its decimal string, so tenantId 7 matches only entries written
        // under tenant "7".
        setExecutionStatus(String.valueOf(tenantId), testCaseResultId, ResultConstant.STOPPED);
        DebuggerStateService.command(DebuggerStateService.Command.STOP);
    }
}
