/*
 * Registers a config service and a servlet service once for the class. The tests then check two
 * things: how the servlet tracer factory names a transaction, and how a startAsync tracer affects
 * the transaction state. Each check starts a root tracer on the current thread's transaction and
 * runs the tracer under test inside it. It finishes the root afterwards, so the next check starts
 * from a finished root on the same thread.
 */
package com.renrelor.agent.tracers.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.config.ConfigService;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.servlet.ServletService;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.Tracer;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServletTracerFactoryTest {

    /**
     * A servlet that is its own config, named as given.
     */
    public static class MyServlet {
        private final String name;

        MyServlet(String name) {
            this.name = name;
        }

        /**
         * Returns itself, so the config's init parameter and servlet name both come from this one
         * object.
         */
        public Object getServletConfig() {
            return this;
        }

        public String getInitParameter(String param) {
            return null;
        }

        public String getServletName() {
            return name;
        }
    }

    @BeforeClass
    public static void services() {
        // The agent config is built from a null argument; both services go into ServiceFactory
        // before any test runs.
        ServiceFactory.addService(new ConfigService(new AgentConfig(null)));
        ServiceFactory.addService(new ServletService());
    }

    private static String transactionNameFor(String servletName) {
        Transaction tx = Transaction.getTransaction();
        ClassMethodSignature sig = new ClassMethodSignature("javax/servlet/http/HttpServlet", "service", "()V");
        Tracer root = new DefaultTracer(tx, sig, null, null);
        tx.tracerStarted(root);
        // The servlet is passed as the invocation target, with two null call arguments.
        new ServletTracerFactory().getTracer(tx, sig, new MyServlet(servletName), new Object[2]);
        // Read before the root finishes, while the transaction is still the thread's current one.
        String name = tx.getTransactionName();
        root.finish(177, null);
        return name;
    }

    @Test
    public void aContainersDefaultNameBeginningWithTheClassNameBecomesTheSimpleClassName() {
        // A name made of the fully qualified class plus a suffix, e.g. the class name followed by
        // -1a2b3c, becomes the simple name MyServlet; a name such as Custom that does not start
        // with the class name is kept as is.
        assertEquals("MyServlet", transactionNameFor(MyServlet.class.getName() + "-1a2b3c"));
        assertEquals("Custom", transactionNameFor("Custom"));
    }

    @Test
    public void aStartAsyncThatReturnsNoContextFinishesWithoutSuspendingTheTransaction() {
        Transaction tx = Transaction.getTransaction();
        ClassMethodSignature sig = new ClassMethodSignature("org/apache/catalina/connector/Request", "startAsync", "()Ljavax/servlet/AsyncContext;");
        Tracer root = new DefaultTracer(tx, sig, null, null);
        tx.tracerStarted(root);
        Tracer startAsync = new AsyncContextTracer(tx, sig, null, null);
        tx.tracerStarted(startAsync);
        // Finishing with a null return value, meaning no AsyncContext came back, must leave the
        // transaction state without the async servlet state.
        startAsync.finish(176, null);
        assertFalse(tx.getTransactionState() instanceof ServletAsyncTransactionStateImpl);
        root.finish(177, null);
    }
}
