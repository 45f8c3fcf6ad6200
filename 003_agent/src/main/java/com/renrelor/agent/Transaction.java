package com.renrelor.agent;

import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.WebRequestDispatcher;
import com.renrelor.agent.transaction.TransactionNamePriority;

import java.util.LinkedList;

/**
 * The work done for one request: the stack of running tracers, the first of them the root, and
 * what the transaction reports when it ends.
 * <p>
 * A thread whose new, empty transaction resumes a suspended one forwards to it, so every method
 * acts on {@link #getRootTransaction()}.
 */
public class Transaction {

    private static final ThreadLocal<Transaction> TRANSACTION = new ThreadLocal<Transaction>();

    private final LinkedList<Tracer> tracers = new LinkedList<Tracer>();
    private Tracer rootTracer;
    private boolean resumed;
    private volatile Transaction forward;
    private boolean ended;
    private TransactionState transactionState;

    private volatile WebRequestDispatcher dispatcher;
    private volatile int status;
    private volatile String statusMessage;
    private volatile Throwable throwable;
    private volatile String transactionName;
    private volatile String transactionCategory;
    private volatile TransactionNamePriority transactionNamePriority;

    private Transaction() {
        setTransactionState(new TransactionState());
    }

    /**
     * The current thread's transaction, created when it has none.
     */
    public static Transaction getTransaction() {
        Transaction tx = TRANSACTION.get();
        if (tx == null) {
            tx = new Transaction();
            TRANSACTION.set(tx);
        }
        return tx.getRootTransaction();
    }

    /**
     * Takes the current thread's transaction off the thread when no tracer of it is running.
     */
    public static void removeIfIdle() {
        Transaction tx = TRANSACTION.get();
        if (tx != null && tx.getLastTracer() == null) {
            TRANSACTION.remove();
        }
    }

    public Transaction getRootTransaction() {
        Transaction tx = this;
        while (tx.forward != null) {
            tx = tx.forward;
        }
        return tx;
    }

    private Transaction t() {
        return getRootTransaction();
    }

    public void tracerStarted(Tracer tracer) {
        Transaction t = t();
        synchronized (t) {
            if (t.tracers.isEmpty() && (t.rootTracer == null || t.resumed)) {
                t.rootTracer = tracer;
                t.resumed = false;
            }
            t.tracers.push(tracer);
        }
    }

    public void tracerFinished(Tracer tracer) {
        Transaction t = t();
        synchronized (t) {
            if (t.tracers.peek() == tracer) {
                t.tracers.pop();
            } else {
                t.tracers.remove(tracer);
            }
            if (!t.tracers.isEmpty()) {
                return;
            }
        }
        if (t.transactionState.isFinished()) {
            t.end();
        } else {
            t.detach();
        }
    }

    /**
     * The root tracer; none while a resumed transaction waits for its new root.
     */
    public Tracer getRootTracer() {
        Transaction t = t();
        synchronized (t) {
            return t.resumed ? null : t.rootTracer;
        }
    }

    public Tracer getLastTracer() {
        Transaction t = t();
        synchronized (t) {
            return t.tracers.peek();
        }
    }

    public TransactionState getTransactionState() {
        return t().transactionState;
    }

    public void setTransactionState(TransactionState transactionState) {
        Transaction t = t();
        transactionState.setTransaction(t);
        t.transactionState = transactionState;
    }

    void resumeOnCurrentThread() {
        Transaction current = TRANSACTION.get();
        if (current == null) {
            TRANSACTION.set(this);
        } else if (current.getRootTransaction() != this) {
            if (current.getLastTracer() != null || current.getRootTracer() != null) {
                return;
            }
            current.getRootTransaction().forward = this;
        }
        synchronized (this) {
            resumed = tracers.isEmpty();
        }
    }

    void endIfIdle() {
        synchronized (this) {
            if (!tracers.isEmpty() || rootTracer == null) {
                return;
            }
        }
        if (transactionState.isFinished()) {
            end();
        }
    }

    private void end() {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        detach();
    }

    private void detach() {
        Transaction current = TRANSACTION.get();
        if (current != null && current.getRootTransaction() == this) {
            TRANSACTION.remove();
        }
    }

    public WebRequestDispatcher getDispatcher() {
        return t().dispatcher;
    }

    public void setDispatcher(WebRequestDispatcher dispatcher) {
        t().dispatcher = dispatcher;
    }

    public int getStatus() {
        return t().status;
    }

    public void setStatus(int status) {
        t().status = status;
    }

    public String getStatusMessage() {
        return t().statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        t().statusMessage = statusMessage;
    }

    public Throwable getThrowable() {
        return t().throwable;
    }

    public void setThrowable(Throwable throwable) {
        t().throwable = throwable;
    }

    public void setThrowableIfNone(Throwable throwable) {
        Transaction t = t();
        synchronized (t) {
            if (t.throwable == null) {
                t.throwable = throwable;
            }
        }
    }

    public String getTransactionName() {
        return t().transactionName;
    }

    public String getTransactionCategory() {
        return t().transactionCategory;
    }

    public TransactionNamePriority getTransactionNamePriority() {
        return t().transactionNamePriority;
    }

    /**
     * Called through a TransactionNamingPolicy, which decides whether the caller may name it.
     */
    public void setTransactionName(String category, String name, TransactionNamePriority priority) {
        Transaction t = t();
        t.transactionCategory = category;
        t.transactionName = name;
        t.transactionNamePriority = priority;
    }

    public AgentConfig getAgentConfig() {
        return ServiceFactory.getConfigService().getAgentConfig();
    }

    public Agent getAgent() {
        return Agent.getInstance();
    }

    public boolean isTransactionNamingEnabled() {
        return getAgentConfig().isAutoTransactionNamingEnabled();
    }

    /**
     * The last moment the agent may add a response header.
     */
    public void beforeSendResponseHeaders() {
    }
}
