/*
 * Tracks one request's work per thread through a ThreadLocal: tracers push and pop on a stack, the
 * first one becomes the root tracer, and the TransactionState decides whether an empty stack ends
 * the transaction or only detaches it from the thread. A suspended transaction is picked up again
 * on another thread by forwarding that thread's empty transaction to it. The transaction ends
 * once, and if it has a dispatcher it records its finished tracers' metrics, the dispatcher
 * metrics and possibly an error into its application's RPMService. Shared fields are read through
 * root(), and the tracer stack and flags are guarded by the root's monitor.
 */
package com.renrelor.agent;

import com.renrelor.agent.config.AgentConfig;
import com.renrelor.agent.config.CrossProcessConfig;
import com.renrelor.agent.config.ErrorCollectorConfig;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.stats.StatsEngine;
import com.renrelor.agent.tracers.DefaultTracer;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.tracers.WebRequestDispatcher;
import com.renrelor.agent.transaction.TransactionNamePriority;
import com.renrelor.agent.util.Json;
import com.renrelor.agent.util.Obfuscator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The work done for one request: the stack of running tracers, the first of them the root, and
 * what the transaction reports when it ends. Only a transaction with a dispatcher reports:
 * each finished tracer's metric, HttpDispatcher, WebTransaction, WebTransaction/[category]/[name],
 * and its error when the error collector lets it through.
 * <p>
 * A thread whose new, empty transaction resumes a suspended one forwards to it, so every method
 * acts on {@link #getRootTransaction()}.
 */
public class Transaction {

    private static final ThreadLocal<Transaction> TRANSACTION = new ThreadLocal<Transaction>();

    private final long startTime = System.nanoTime();
    /**
     * Used as a stack, with the most recently started tracer at the head.
     */
    private final LinkedList<Tracer> tracers = new LinkedList<Tracer>();
    /**
     * Only DefaultTracers with a metric name. Their durations are recorded when the transaction
     * reports.
     */
    private final List<DefaultTracer> finishedTracers = new ArrayList<DefaultTracer>();
    private boolean appDataSent;
    private Tracer rootTracer;
    /**
     * True when the transaction was resumed with no tracer running, so the next tracer to start
     * becomes the new root.
     */
    private boolean resumed;
    /**
     * Set on a thread's own empty transaction to point it at a resumed one. getRootTransaction
     * follows these links.
     */
    private volatile Transaction forward;
    /**
     * Guards end() so the transaction reports at most once.
     */
    private boolean ended;
    private TransactionState transactionState;

    private volatile WebRequestDispatcher dispatcher;
    private volatile int status;
    private volatile int dispatchStatus;
    private volatile String statusMessage;
    private volatile Throwable throwable;
    private volatile String transactionName;
    private volatile String transactionCategory;
    private volatile TransactionNamePriority transactionNamePriority;
    private volatile String applicationName;

    private Transaction() {
        setTransactionState(new TransactionState());
    }

    /**
     * The current thread's transaction, created when it has none.
     */
    public static Transaction getTransaction() {
        // Returns the end of the forward chain, not necessarily the transaction stored on this
        // thread.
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
        // Follows the links to the last transaction, so a chain A to B to C gives C for each of
        // them.
        while (tx.forward != null) {
            tx = tx.forward;
        }
        return tx;
    }

    private Transaction root() {
        return getRootTransaction();
    }

    public void tracerStarted(Tracer tracer) {
        Transaction t = root();
        synchronized (t) {
            // The first tracer on an empty stack becomes the root if there is none yet, or if the
            // transaction was just resumed. Nested tracers leave the root unchanged.
            if (t.tracers.isEmpty() && (t.rootTracer == null || t.resumed)) {
                t.rootTracer = tracer;
                t.resumed = false;
            }
            t.tracers.push(tracer);
        }
    }

    public void tracerFinished(Tracer tracer) {
        Transaction t = root();
        synchronized (t) {
            // Tracers normally finish in reverse order, so the head is popped. One that finishes
            // out of order is removed from wherever it sits.
            if (t.tracers.peek() == tracer) {
                t.tracers.pop();
            } else {
                t.tracers.remove(tracer);
            }
            if (tracer instanceof DefaultTracer && ((DefaultTracer) tracer).getMetricName() != null) {
                t.finishedTracers.add((DefaultTracer) tracer);
            }
            // The transaction stays running while any tracer remains on the stack.
            if (!t.tracers.isEmpty()) {
                return;
            }
        }
        // With an empty stack, the state decides: finished ends and reports now, otherwise the
        // transaction only leaves this thread and waits for resume, complete() or its last async
        // job.
        if (t.transactionState.isFinished()) {
            t.end();
        } else {
            t.detach();
            // The container may recycle the request before the transaction ends: its name and
            // status are read while they are there.
            WebRequestDispatcher dispatcher = t.dispatcher;
            if (dispatcher != null) {
                // Called for its naming side effect, which fixes the name while the request is
                // still readable; the returned string is not used.
                t.getWebTransactionName(dispatcher);
                t.dispatchStatus = dispatcher.getStatus();
            }
        }
    }

    /**
     * The root tracer; none while a resumed transaction waits for its new root.
     */
    public Tracer getRootTracer() {
        Transaction t = root();
        synchronized (t) {
            // Reports no root tracer between a resume and the next tracer start.
            return t.resumed ? null : t.rootTracer;
        }
    }

    public Tracer getLastTracer() {
        Transaction t = root();
        synchronized (t) {
            return t.tracers.peek();
        }
    }

    public TransactionState getTransactionState() {
        return root().transactionState;
    }

    public void setTransactionState(TransactionState transactionState) {
        Transaction t = root();
        // The state is attached to the root, even when called through a forwarding transaction.
        transactionState.setTransaction(t);
        t.transactionState = transactionState;
    }

    void resumeOnCurrentThread() {
        synchronized (this) {
            // Resuming an ended transaction does nothing.
            if (ended) {
                return;
            }
        }
        Transaction current = TRANSACTION.get();
        if (current == null) {
            TRANSACTION.set(this);
        } else if (current.getRootTransaction() != this) {
            // The current thread's transaction is replaced only if it has never run a tracer.
            // Otherwise the thread keeps its own work and the resume is not applied here.
            if (current.getLastTracer() != null || current.getRootTracer() != null) {
                return;
            }
            current.getRootTransaction().forward = this;
        }
        synchronized (this) {
            // Marked resumed only if no tracer is running, so tracerStarted makes the next tracer
            // the new root.
            resumed = tracers.isEmpty();
        }
    }

    void endIfIdle() {
        synchronized (this) {
            // Ends only if a root tracer ever started and none is running now. A transaction that
            // never ran a tracer is left alone.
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
        // A transaction without a dispatcher ends without reporting anything.
        if (dispatcher != null) {
            report(dispatcher);
        }
    }

    /**
     * WebTransaction/[category]/[name], named from the request URI when nothing named it.
     */
    private String getWebTransactionName(WebRequestDispatcher dispatcher) {
        if (transactionName == null) {
            dispatcher.setTransactionName();
        }
        // Exactly one slash joins category and name: category Uri with name /cart or cart gives
        // WebTransaction/Uri/cart.
        return "WebTransaction/" + transactionCategory + (transactionName.startsWith("/") ? "" : "/") + transactionName;
    }

    private void report(WebRequestDispatcher dispatcher) {
        String name = getWebTransactionName(dispatcher);
        // Time from construction to now, in seconds: 1,500,000,000 ns gives 1.5.
        float duration = (System.nanoTime() - startTime) / 1e9f;
        // The data goes to the application this transaction names, or to the configured one.
        RPMService rpmService = ServiceFactory.getRPMService(getApplicationName());
        StatsEngine statsEngine = rpmService.getStatsEngine();
        synchronized (this) {
            for (DefaultTracer tracer : finishedTracers) {
                // Tracer durations are in nanoseconds and recorded in seconds, like the
                // transaction's own duration.
                statsEngine.getStats(tracer.getMetricName()).recordDataPoint(tracer.getDuration() / 1e9f);
            }
        }
        for (String metric : Arrays.asList("HttpDispatcher", "WebTransaction", name)) {
            statsEngine.getStats(metric).recordDataPoint(duration);
        }
        ErrorCollectorConfig errorCollector = getAgentConfig().getErrorCollectorConfig();
        // The status comes from setStatus, else from the dispatcher now, else from the value
        // captured when the transaction detached.
        int status = this.status != 0 ? this.status : dispatcher.getStatus();
        status = status != 0 ? status : dispatchStatus;
        // An error is recorded when collection is on and the status is not ignored. With a
        // throwable, its class must not be ignored; without one, the status must be 400 or more.
        // So 500 with no throwable is recorded, while 404 with 404 ignored is not.
        if (errorCollector.isEnabled() && !errorCollector.getIgnoreStatusCodes().contains(status)
                && (throwable != null ? !errorCollector.getIgnoreErrors().contains(throwable.getClass().getName()) : status >= 400)) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("transaction", name);
            error.put("class", throwable != null ? throwable.getClass().getName() : String.valueOf(status));
            error.put("message", throwable != null ? throwable.getMessage() : statusMessage != null ? statusMessage
                    : dispatcher.getStatusMessage());
            error.put("status", status);
            rpmService.addError(error);
            statsEngine.getStats("Errors/all").recordDataPoint(1);
        }
    }

    private void detach() {
        Transaction current = TRANSACTION.get();
        // The thread-local is cleared only if this thread's transaction is this one or forwards to
        // it.
        if (current != null && current.getRootTransaction() == this) {
            TRANSACTION.remove();
        }
    }

    public void setDispatcher(WebRequestDispatcher dispatcher) {
        root().dispatcher = dispatcher;
    }

    public void setStatus(int status) {
        root().status = status;
    }

    public void setStatusMessage(String statusMessage) {
        root().statusMessage = statusMessage;
    }

    public void setThrowable(Throwable throwable) {
        root().throwable = throwable;
    }

    /**
     * Keeps the first throwable set and ignores later ones.
     */
    public void setThrowableIfNone(Throwable throwable) {
        Transaction t = root();
        synchronized (t) {
            if (t.throwable == null) {
                t.throwable = throwable;
            }
        }
    }

    public String getTransactionName() {
        return root().transactionName;
    }

    public TransactionNamePriority getTransactionNamePriority() {
        return root().transactionNamePriority;
    }

    /**
     * Called through a TransactionNamingPolicy, which decides whether the caller may name it.
     */
    public void setTransactionName(String category, String name, TransactionNamePriority priority) {
        Transaction t = root();
        t.transactionCategory = category;
        t.transactionName = name;
        t.transactionNamePriority = priority;
    }

    public String getApplicationName() {
        String name = root().applicationName;
        return name != null ? name : getAgentConfig().getApplicationName();
    }

    public void setApplicationName(String applicationName) {
        root().applicationName = applicationName;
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
     * The last moment the agent may add a response header. With cross application tracing on, a
     * request whose X-Renrelor-ID names a trusted account gets X-Renrelor-App-Data: this agent's
     * cross process id, the transaction's name and its time so far, at most once.
     */
    public void beforeSendResponseHeaders() {
        Transaction t = root();
        WebRequestDispatcher dispatcher = t.dispatcher;
        CrossProcessConfig config = getAgentConfig().getCrossProcessConfig();
        if (dispatcher == null || !config.isCrossApplicationTracing()) {
            return;
        }
        synchronized (t) {
            // The flag is set before the header is checked, so a request without a trusted id is
            // not checked again on a later call.
            if (t.appDataSent) {
                return;
            }
            t.appDataSent = true;
        }
        String id = dispatcher.getHeader("X-Renrelor-ID");
        // The account id is the part of the decoded header before the first '#'.
        if (id == null || !config.isTrustedAccountId(Obfuscator.deobfuscate(id, config.getEncodingKey()).split("#")[0])) {
            return;
        }
        // The header value is a JSON array of the cross process id, the transaction name and the
        // seconds elapsed so far.
        String appData = Json.toJson(Arrays.asList(config.getCrossProcessId(), t.getWebTransactionName(dispatcher),
                (System.nanoTime() - t.startTime) / 1e9f));
        dispatcher.getResponse()._nr_setHeader("X-Renrelor-App-Data", Obfuscator.obfuscate(appData, config.getEncodingKey()));
    }
}
