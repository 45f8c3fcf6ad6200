/*
 * Gives DefaultPromise a transaction field with volatile access that ScalaPromiseCreatePointCut
 * sets; ScalaLinkedPromiseCompletePointCut also uses this type's instanceof check to walk linked
 * promises.
 */
package com.renrelor.agent.instrumentation.pointcuts.scala;

import com.renrelor.agent.instrumentation.FieldAccessor;
import com.renrelor.agent.instrumentation.InterfaceMixin;
import com.renrelor.agent.transaction.TransactionContext;

/**
 * A promise holds the transaction it was created in.
 */
@InterfaceMixin(originalClassName = "scala/concurrent/impl/Promise$DefaultPromise")
public interface ScalaTransactionHolder extends TransactionContext {

    @FieldAccessor(fieldName = "transaction", volatileAccess = true)
    void _nr_setTransaction(Object tx);

    @FieldAccessor(fieldName = "transaction", volatileAccess = true)
    Object _nr_getTransaction();
}
