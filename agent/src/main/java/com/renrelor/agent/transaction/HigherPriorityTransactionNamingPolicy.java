package com.renrelor.agent.transaction;

import com.renrelor.agent.Transaction;

/**
 * A name is set only by a caller of a higher priority than the one that set the current name.
 */
public class HigherPriorityTransactionNamingPolicy extends TransactionNamingPolicy {

    private static final HigherPriorityTransactionNamingPolicy INSTANCE = new HigherPriorityTransactionNamingPolicy();

    public static TransactionNamingPolicy getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean canSetTransactionName(Transaction tx, TransactionNamePriority priority) {
        TransactionNamePriority current = tx.getTransactionNamePriority();
        // Priority must be strictly higher. A current SERVLET_NAME allows SERVLET_INIT_PARAM but
        // refuses another SERVLET_NAME, and a null current allows any priority.
        return current == null || priority.compareTo(current) > 0;
    }
}
