/*
 * Times Hibernate SessionImpl data operations by matching nine method names, each with listed JVM
 * descriptors, and supplying a tracer per call. getTracer picks a factory from the map by method
 * name. The list factory reads the entity name from the criteria argument by reflection. Every
 * other name gets a basic factory that derives a model name from the call's arguments. Both build
 * a HibernateTracer whose metric name combines "ORM/Hibernate", the model and the operation.
 */
package com.renrelor.agent.instrumentation.pointcuts.hibernate;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.TracerFactoryPointCut;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.OrMethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.TracerFactory;
import com.renrelor.agent.tracers.metricname.SimpleMetricNameFormat;
import com.renrelor.agent.util.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

@PointCut
public class HibernateSessionPointCut extends TracerFactoryPointCut {
    private static final String LIST_METHOD_NAME = "list";
    private static final String SAVE_OR_UPDATE_METHOD_NAME = "saveOrUpdate";
    private static final String UPDATE_METHOD_NAME = "update";
    private static final String SAVE_METHOD_NAME = "save";
    private static final String PERSIST_METHOD_NAME = "persist";
    private static final String DELETE_METHOD_NAME = "delete";
    private static final String LOAD_METHOD_NAME = "load";
    private static final String GET_METHOD_NAME = "get";
    private static final String REFRESH_METHOD_NAME = "refresh";

    /**
     * Keyed by method name; getTracer returns null for any name with no entry, so a method added
     * to the matcher below produces no tracer until a factory is registered here. The constructor
     * registers one for each matched method name.
     */
    private final Map<String, TracerFactory> tracerFactories = new HashMap<String, TracerFactory>();

    /**
     * Each ExactMethodMatcher pairs one name with one or more descriptors, and OrMethodMatcher
     * combines them; descriptors are in JVM internal form, so
     * (Ljava/lang/String;Ljava/lang/Object;)V is a method taking a String and an Object and
     * returning void.
     */
    public HibernateSessionPointCut(ClassTransformer classTransformer) {
        super(HibernateSessionPointCut.class,
                new ExactClassMatcher("org/hibernate/impl/SessionImpl"),

                OrMethodMatcher.getMethodMatcher(new MethodMatcher[]{

                        new ExactMethodMatcher(GET_METHOD_NAME, "(Ljava/lang/String;Ljava/io/Serializable;)Ljava/lang/Object;"),

                        new ExactMethodMatcher(LOAD_METHOD_NAME, new String[]{"(Ljava/lang/Object;Ljava/io/Serializable;)V", "(Ljava/lang/String;Ljava/io/Serializable;)Ljava/lang/Object;", "(Ljava/lang/String;Ljava/io/Serializable;Lorg/hibernate/LockMode;)Ljava/lang/Object;"}),

                        new ExactMethodMatcher(DELETE_METHOD_NAME, new String[]{"(Ljava/lang/Object;)V", "(Ljava/lang/String;Ljava/lang/Object;)V"}),

                        new ExactMethodMatcher(PERSIST_METHOD_NAME, "(Ljava/lang/String;Ljava/lang/Object;)V"),

                        new ExactMethodMatcher(SAVE_METHOD_NAME, new String[]{"(Ljava/lang/String;Ljava/lang/Object;)Ljava/io/Serializable;", "(Ljava/lang/String;Ljava/lang/Object;Ljava/io/Serializable;)V"}),

                        new ExactMethodMatcher(UPDATE_METHOD_NAME, new String[]{"(Ljava/lang/String;Ljava/lang/Object;)V", "(Ljava/lang/String;Ljava/lang/Object;Ljava/io/Serializable;)V"}),

                        new ExactMethodMatcher(SAVE_OR_UPDATE_METHOD_NAME, new String[]{"(Ljava/lang/String;Ljava/lang/Object;)V", "(Ljava/lang/Object;)V"}),

                        new ExactMethodMatcher(REFRESH_METHOD_NAME, new String[]{"(Ljava/lang/Object;)V", "(Ljava/lang/Object;Ljava/util/Map;)V", "(Ljava/lang/Object;Lorg/hibernate/LockMode;)V"}),

                        new ExactMethodMatcher(LIST_METHOD_NAME, "(Lorg/hibernate/impl/CriteriaImpl;)Ljava/util/List;")}));
        // list gets its own factory because its single argument is a CriteriaImpl rather than an
        // entity name or entity.
        tracerFactories.put(LIST_METHOD_NAME, new ListTracerFactory());
        // These names must mirror the matcher list above; they share BasicTracerFactory, differing
        // only in the operation string placed in the metric name.
        for (String operation : new String[]{GET_METHOD_NAME, LOAD_METHOD_NAME, DELETE_METHOD_NAME, PERSIST_METHOD_NAME,
                SAVE_METHOD_NAME, UPDATE_METHOD_NAME, SAVE_OR_UPDATE_METHOD_NAME, REFRESH_METHOD_NAME}) {
            tracerFactories.put(operation, new BasicTracerFactory(operation));
        }
    }

    /**
     * Dispatch uses only the method name, so all overloads of one name share a factory and
     * operation.
     */
    public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
        TracerFactory factory = this.tracerFactories.get(sig.getMethodName());
        if (factory == null) {
            return null;
        }
        return factory.getTracer(transaction, sig, object, args);
    }

    /**
     * Reads the entity name from the criteria passed to list and returns null instead of
     * propagating any exception.
     */
    private class ListTracerFactory implements TracerFactory {
        private ListTracerFactory() {
        }

        public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
            try {
                // The method is found on the argument's runtime class; a null argument, missing
                // method or non-String result all throw and land in the catch.
                String entityName = (String) args[0].getClass().getMethod("getEntityOrClassName").invoke(args[0]);

                return new HibernateTracer(transaction, sig, object, entityName, LIST_METHOD_NAME);
            } catch (Exception e) {
                Agent.LOG.log(Level.FINER, "Unable to parse the Hibernate entity name", e);
            }
            return null;
        }
    }

    private class BasicTracerFactory implements TracerFactory {
        private final String operation;

        public BasicTracerFactory(String operation) {
            this.operation = operation;
        }

        public Tracer getTracer(Transaction transaction, ClassMethodSignature sig, Object object, Object[] args) {
            // The model name comes from the arguments, while the operation is fixed per factory,
            // e.g. save("User", obj) gives model User and operation save.
            String modelName = getModelName(sig, args);
            return new HibernateTracer(transaction, sig, object, modelName, this.operation);
        }
    }

    /**
     * A DefaultTracer whose metric name format is built at construction from the model and
     * operation.
     */
    private static class HibernateTracer extends DefaultTracer {
        private final String operation;

        public HibernateTracer(Transaction transaction, ClassMethodSignature sig, Object object, String model, String operation) {
            // Strings.join receives '/' and three parts, e.g. "ORM/Hibernate", "com.example.User"
            // and "delete" for a delete of a User entity.
            super(transaction, sig, object, new SimpleMetricNameFormat(Strings.join('/', "ORM/Hibernate", model, operation)));

            this.operation = operation;
        }
    }

    /**
     * The first argument is the model, or the second when the first is null; for descriptors whose
     * first parameter is an entity name String, save(null, user) falls back to the user object.
     */
    static String getModelName(ClassMethodSignature sig, Object[] args) {
        Object model = null;

        if (args[0] == null) {
            model = args[1];
        } else {
            model = args[0];
        }
        // When no model is found, the fixed name Unknown is returned; the message with the
        // argument list is built only when debug is enabled.
        if (model == null) {
            if (Agent.isDebugEnabled()) {
                Agent.LOG.finer("Unable to get Hibernate model name for call to " + sig + Arrays.asList(args));
            }

            return "Unknown";
        }
        // A String is used as the name itself, a Class gives its getName(), and any other object
        // gives its runtime class name, e.g. a com.example.User instance yields com.example.User.
        if (model instanceof String) {
            return (String) model;
        }
        if (model instanceof Class) {
            return ((Class) model).getName();
        }

        return model.getClass().getName();
    }
}
