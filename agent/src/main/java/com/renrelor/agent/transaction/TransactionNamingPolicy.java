package com.renrelor.agent.transaction;

import com.renrelor.agent.Transaction;

public abstract class TransactionNamingPolicy {

    public abstract boolean canSetTransactionName(Transaction tx, TransactionNamePriority priority);

    /**
     * Names the transaction category/name when the policy lets a caller of this priority do so.
     */
    public boolean setTransactionName(Transaction tx, String name, String category, TransactionNamePriority priority) {
        // The check and the set run under one lock on the root transaction, so two callers cannot
        // both pass the check and overwrite each other.
        synchronized (tx.getRootTransaction()) {
            if (!canSetTransactionName(tx, priority)) {
                return false;
            }
            tx.setTransactionName(category, name, priority);
            return true;
        }
    }
}
