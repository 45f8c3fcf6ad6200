/*
 * On a Tomcat Connector.start call, reads the connector's port by reflection and reports it to the
 * RPM service as the application server port. Once that succeeds, later calls skip the lookup. No
 * tracer is returned, so the start call itself is not timed.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.Tracer;

import java.util.logging.Level;

@PointCut
public class ConnectorPointCut extends TracerFactoryPointCut {

   /**
    * Volatile, so a success on one thread is seen by others. Two threads starting connectors at
    * the same moment may both report a port; with several connectors, the first successful report
    * usually wins.
    */
   private volatile boolean portSet = false;

   public ConnectorPointCut(ClassTransformer classTransformer) {
       super(new PointCutConfiguration("catalina_connector", TomcatDispatcherPointCut.TOMCAT_INSTRUMENTATION_GROUP_NAME, true), new ExactClassMatcher("org/apache/catalina/connector/Connector"), createExactMethodMatcher("start", new String[] { "()V" }));
   }

   @Override
   public Tracer getTracer(final Transaction transaction, final ClassMethodSignature sig, final Object connector, final Object[] args) {
       if (!portSet) {
           try {
               // getPort is looked up on the runtime class. If the lookup, the call or the Integer
               // cast fails, portSet stays false and the next start tries again.
               final Integer port = (Integer)connector.getClass().getMethod("getPort").invoke(connector);
               ServiceFactory.getRPMService().setApplicationServerPort(port);
               portSet = true;
           }
           catch (Throwable t) {
               Agent.LOG.log(Level.FINER, "Unable to get connector port", t);
           }
       }
       return null;
   }
}
