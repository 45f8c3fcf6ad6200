/*
 * Starts Hibernate statistics sampling for each SessionFactoryImpl built through the five-argument
 * constructor matched here. The tracer does its work in doFinish once that constructor exits. It
 * loads HibernateStatisticsService and StatisticsSampler from this package through a
 * CleverClassLoader wrapped around the session factory's own class loader. It then calls the
 * sampler's two-parameter constructor with the transaction's agent and the new factory. Exceptions
 * in that step are caught and logged.
 */
package com.renrelor.agent.instrumentation.pointcuts.hibernate;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.MethodExitTracer;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.util.CleverClassLoader;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.logging.Level;

@PointCut
public class HibernateStatisticsPointCut extends TracerFactoryPointCut {
    static final String SESSION_FACTORY_IMPL_CLASS_NAME = "org/hibernate/impl/SessionFactoryImpl";

    public HibernateStatisticsPointCut(ClassTransformer classTransformer) {
        super(new PointCutConfiguration(HibernateStatisticsPointCut.class.getName(),
                        "hibernate", false),
                new ExactClassMatcher(SESSION_FACTORY_IMPL_CLASS_NAME),
                new ExactMethodMatcher("<init>",
                        "(Lorg/hibernate/cfg/Configuration;Lorg/hibernate/engine/Mapping;Lorg/hibernate/cfg/Settings;Lorg/hibernate/event/EventListeners;Lorg/hibernate/SessionFactoryObserver;)V"));
    }

    @Override
    public Tracer getTracer(final Transaction transaction, ClassMethodSignature sig,
                            final Object sessionFactory, Object[] args) {
        // Only the constructor's exit is handled, so the factory object passed in is used after
        // the constructor has run.
        return new MethodExitTracer(sig, transaction) {
            @Override
            protected void doFinish(int opcode, Object returnValue) {
                // A new wrapper loader is created around the factory's class loader for every
                // constructed factory.
                CleverClassLoader cl = new CleverClassLoader(
                        sessionFactory.getClass().getClassLoader());
                try {
                    cl.loadClassSpecial(HibernateStatisticsPointCut.class.getPackage()
                            .getName() + "." + "HibernateStatisticsService");
                    // Both classes are loaded by name through loadClassSpecial; the service class
                    // is loaded first through the same loader, and only the sampler Class is used
                    // afterward.
                    Class<?> samplerClass = cl.loadClassSpecial(HibernateStatisticsPointCut.class.getPackage()
                            .getName() + "." + "StatisticsSampler");

                    // Agent and factory are passed in that order; if no two-parameter constructor
                    // exists, getConstructor returns null and the resulting NullPointerException
                    // is caught and logged like any other failure.
                    getConstructor(samplerClass).newInstance(transaction.getAgent(), sessionFactory);
                } catch (Exception e) {
                    String msg = MessageFormat.format("Unable to create a Hibernate statistics sampler : {0}",
                            e.toString());
                    // The warning carries only e.toString(); the stack trace is logged only at
                    // FINEST.
                    Agent.LOG.warning(msg);
                    Agent.LOG.log(Level.FINEST, msg, e);
                }
            }

            // Returns the first public constructor with exactly two parameters, in the order
            // getConstructors reports, which the JDK leaves unspecified. Parameter types are not
            // checked.
            private Constructor<?> getConstructor(Class<?> samplerClass) {
                for (Constructor<?> constructor : samplerClass.getConstructors()) {
                    if (constructor.getParameterTypes().length == 2) {
                        return constructor;
                    }
                }
                return null;
            }
        };
    }
}
