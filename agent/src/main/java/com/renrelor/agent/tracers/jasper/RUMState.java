/*
 * One state of a template-text scanner: process handles a chunk of text and returns the state that
 * should handle the next chunk.
 */
package com.renrelor.agent.tracers.jasper;

import com.renrelor.agent.Transaction;

public interface RUMState {

    RUMState process(Transaction transaction, GenerateVisitor generationVisitor, TemplateText scriptletNode, String s) throws Exception;
    
}
