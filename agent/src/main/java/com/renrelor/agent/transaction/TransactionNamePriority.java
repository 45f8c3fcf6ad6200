package com.renrelor.agent.transaction;

/**
 * Who names a transaction, from the lowest to the highest priority.
 */
public enum TransactionNamePriority {
    /**
     * Declaration order is the priority order used by compareTo, so reordering changes which name
     * wins.
     */
    REQUEST_URI,
    SERVLET_NAME,
    SERVLET_INIT_PARAM
}
