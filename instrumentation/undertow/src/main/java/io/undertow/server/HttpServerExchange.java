/*
 * Hooks Undertow's exchange so the current agent transaction is notified before the original
 * startResponse body runs.
 */
package io.undertow.server;

import com.renrelor.agent.bridge.AgentBridge;
import com.renrelor.api.agent.weaver.Weave;
import com.renrelor.api.agent.weaver.Weaver;

@Weave
public abstract class HttpServerExchange {
    HttpServerExchange startResponse() {
        // Runs before callOriginal, so the hook precedes the original method's work.
        AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        return Weaver.callOriginal();
    }
}
