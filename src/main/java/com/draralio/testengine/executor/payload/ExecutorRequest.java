package com.draralio.testengine.executor.payload;

import com.draralio.testengine.entity.EnvironmentEntity;

/** Bootstrap payload: the environment plus its shared resources. */
public record ExecutorRequest(EnvironmentEntity environment, SharedResourcesRequest sharedResources) {
}
