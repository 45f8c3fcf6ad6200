/*
 * Weaves into the exact Sql$ class so calls to its result-set parsing method are traced under one
 * metric, with a fine-level log before the original runs.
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

	// Scala-mangled name of the private Sql.as method; the weaver matches it by name
	@Trace(metricName = "ANorm/ResultSetParsing")
	public <T> T anorm$Sql$$as(ResultSetParser<T> parser, ResultSet rs) {
		AgentBridge.getAgent()
				.getLogger()
				.log(Level.FINE, "Tracing 'object Sql.as[T](ResultSetParser[T], ResultSet)' using Anorm 2.0+ sql tracer");
		// Runs the original body and passes its parsed result through unchanged.
		return Weaver.callOriginal();
	}
}
