/*
 * Holds a transaction's request and response, either of which may be null or replaced later, and
 * reads the URI, cookies, headers and response status through them. Where a value cannot be had,
 * it returns null (or 0 for the status). setTransactionName passes the URI under the Uri category
 * to the naming policy.
 */
package com.renrelor.agent.tracers;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;
import com.renrelor.agent.transaction.HigherPriorityTransactionNamingPolicy;
import com.renrelor.agent.transaction.TransactionNamePriority;

import java.util.logging.Level;

/**
 * The request and response of a web transaction.
 */
public class WebRequestDispatcher {

    public static final String URI_CATEGORY = "Uri";

    private final Transaction transaction;
    /**
     * Volatile, so a request or response replaced on one thread is seen by the threads that read
     * it.
     */
    private volatile HttpRequest request;
    private volatile HttpResponse response;

    public WebRequestDispatcher(HttpRequest request, HttpResponse response, Transaction transaction) {
        this.request = request;
        this.response = response;
        this.transaction = transaction;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public String getUri() {
        return request == null ? null : request.getRequestURI();
    }

    public String getCookieValue(String name) {
        return request == null ? null : request.getCookieValue(name);
    }

    public String getHeader(String name) {
        return request == null ? null : request.getHeader(name);
    }

    /**
     * Names the transaction from the request URI, the lowest priority a name has.
     */
    public void setTransactionName() {
        String uri = getUri();
        // A request with no URI is named "Unknown"; the policy uses the REQUEST_URI priority
        // passed here to decide whether to replace the current name.
        HigherPriorityTransactionNamingPolicy.getInstance().setTransactionName(transaction, uri == null ? "Unknown" : uri,
                URI_CATEGORY, TransactionNamePriority.REQUEST_URI);
    }

    public boolean isIgnoreApdex() {
        return false;
    }

    /**
     * The response's status, 0 when it cannot be read.
     */
    public int getStatus() {
        try {
            // Any exception from the response accessor is logged at FINER and becomes 0, so
            // callers read 0 as an unknown status.
            return response == null ? 0 : response._nr_getResponseStatus();
        } catch (Exception e) {
            Agent.LOG.log(Level.FINER, "Unable to read the response status", e);
            return 0;
        }
    }

    public String getStatusMessage() {
        try {
            // Uses the same fallback as getStatus, with null standing for an unreadable or absent
            // message.
            return response == null ? null : response._nr_getResponseStatusMessage();
        } catch (Exception e) {
            Agent.LOG.log(Level.FINER, "Unable to read the response status message", e);
            return null;
        }
    }
}
