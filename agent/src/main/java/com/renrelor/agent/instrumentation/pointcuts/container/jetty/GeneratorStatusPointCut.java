/*
 * Hooks the generator's setResponse(int, String) call to copy the reason text into the current
 * transaction as its status message. No tracer is created: getTracer returns null on every path,
 * so the call is only observed, never timed.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.jetty;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;

import java.util.logging.Level;

@PointCut
public class GeneratorStatusPointCut extends TracerFactoryPointCut {

    public GeneratorStatusPointCut(ClassTransformer classTransformer) {
        super(new PointCutConfiguration(GeneratorStatusPointCut.class.getName(), AJettyPointCut.JETTY_SERVER_CONFIGURATION_GROUP_NAME, true),
                new ExactClassMatcher("org/mortbay/jetty/AbstractGenerator"),
                createExactMethodMatcher("setResponse", new String[] { "(ILjava/lang/String;)V" }));
    }


    @Override
    public Tracer getTracer(final Transaction transaction, ClassMethodSignature sig, final Object generator, final Object[] args) {
        try {
            // The second argument is the message string from the (int, String) descriptor; a null
            // value is passed on as is.
            Object statusMessage= args[1];
            transaction.setStatusMessage((String) statusMessage);
        } catch (Throwable t) {
            Agent.LOG.log(Level.FINER, t.toString(), t);
        }
        return null;
    }
}
