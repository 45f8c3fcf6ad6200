package org.eclipse.jetty.server;

import com.renrelor.agent.bridge.AgentBridge;
import com.renrelor.api.agent.weaver.Weave;
import com.renrelor.api.agent.weaver.Weaver;

import java.io.IOException;

/**
 * Class is woven into Jetty's AbstractHttpConnection; only members declared here are replaced or
 * referenced, the rest stays as Jetty defines it.
 */
@Weave
abstract public class AbstractHttpConnection {
	public abstract Request getRequest();

	public void commitResponse(boolean last) throws IOException {
		// Notify the transaction before the response headers go out, then run the original method.
		AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
		// Runs Jetty's own commitResponse afterwards, so headers are committed only once the
		// transaction has been notified.
		Weaver.callOriginal();
	}
}
