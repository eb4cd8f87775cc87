/*
 * Body of the notifier's PUT; started and finished each fill a different subset, so the fields a
 * call doesn't set stay null.
 */
package com.draralio.testengine.executor.session;

import com.draralio.testengine.entity.MobileInspectionStatus;

import java.sql.Timestamp;

public class MobileInspectionUpdateRequest {
    public Long id;
    public MobileInspectionStatus status;
    public String sessionId;
    public String rootSessionId;
    public String agentHostname;
    public Timestamp startedAt;
    public Timestamp finishedAt;
    public Timestamp lastActiveAt;
}
