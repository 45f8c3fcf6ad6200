package com.renrelor.agent.transaction;

/**
 * An object of the application that holds a transaction for the agent.
 */
public interface TransactionContext {

    /**
     * The transaction is passed as a plain Object, and readers must cast it back.
     */
    void _nr_setTransaction(Object tx);

    Object _nr_getTransaction();
}
