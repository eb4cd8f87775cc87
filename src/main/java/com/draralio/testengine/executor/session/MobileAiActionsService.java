package com.draralio.testengine.executor.session;

import com.linecorp.armeria.server.annotation.Blocking;
import com.linecorp.armeria.server.annotation.Post;
import com.linecorp.armeria.server.annotation.ProducesJson;
import com.linecorp.armeria.server.annotation.RequestObject;
import com.draralio.testengine.session.SessionActionsSource;
import com.draralio.testengine.session.mobileai.MobileAiCommandService;

import java.util.Map;

/**
 * Natural-language (AI agent) execution endpoint at /agent/api/v1/mobile_ai,
 * hosted on the executor's recorder server alongside the session-actions
 * endpoint. Delegates each action to {@link MobileAiCommandService}.
 *
 * <p>Blocking + JSON so the result is returned once the action completes.
 */
public final class MobileAiActionsService {

    private final MobileAiCommandService commandService;

    /**
     * A single command service is built here and shared by every request to this endpoint.
     */
    public MobileAiActionsService(SessionActionsSource session) {
        this.commandService = new MobileAiCommandService(session);
    }

    @Blocking
    @ProducesJson
    @Post("/execute")
    public Map<String, Object> execute(@RequestObject MobileAiRequest request) throws Exception {
        // Only action and arguments are passed on; exceptions from the command service propagate
        // to Armeria.
        return commandService.execute(request.action, request.arguments);
    }
}
