/*
 * Carries the executing step id, its result and step result ids as public fields, each null until
 * assigned.
 */
package com.draralio.testengine.executor.session;

import com.draralio.testengine.entity.ResultConstant;

import java.util.List;

/** Response body of the get_current_executing_step endpoint. */
public class CurrentExecutingStepResponse {
    public Long stepId;
    public ResultConstant result;
    public List<String> stepResultIds;
}
