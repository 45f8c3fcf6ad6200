/*
 * Wraps Sql.as so each result-set parse is timed under the ANorm/ResultSetParsing metric and
 * logged at FINE before the call proceeds.
 */
package anorm;

import com.renrelor.agent.bridge.AgentBridge;
import com.renrelor.api.agent.Trace;
import com.renrelor.api.agent.weaver.MatchType;
import com.renrelor.api.agent.weaver.Weave;
import com.renrelor.api.agent.weaver.Weaver;

import java.sql.ResultSet;
import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public class Sql$ {

    @Trace(metricName = "ANorm/ResultSetParsing")
    public <T> T as(ResultSetParser<T> parser, ResultSet rs) {
        // Logged at FINE, so it appears only when the agent logger is that verbose.
        AgentBridge.getAgent().getLogger().log(Level.FINE, "Tracing 'object Sql.as[T](ResultSetParser[T], ResultSet)' using Anorm 2.0+ sql tracer");
        // The log runs first, so it is written even if this call throws.
        return Weaver.callOriginal();
    }
}
