package com.renrelor.agent.config;

/**
 * Transaction tracer settings of a kind of transaction.
 */
public interface ITransactionTracerConfig {
}
