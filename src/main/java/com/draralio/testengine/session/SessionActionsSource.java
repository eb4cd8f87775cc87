package com.draralio.testengine.session;

/** Where session actions get their device command and their recorder. */
public interface SessionActionsSource {
    /**
     * SessionRunner counts each call to either method as session activity.
     */
    SessionCommand command();

    RecordingService recorder();
}
