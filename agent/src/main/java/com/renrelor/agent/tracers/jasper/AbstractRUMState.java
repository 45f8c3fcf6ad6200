/*
 * Base for RUM states: passes page text through unchanged by setting it on the template-text node
 * and having the generator visit that node.
 */
package com.renrelor.agent.tracers.jasper;

import com.renrelor.agent.Transaction;

public abstract class AbstractRUMState implements RUMState {

    /**
     * Writes the text into the generated page unchanged.
     */
    protected void writeText(Transaction transaction, GenerateVisitor generationVisitor, TemplateText scriptletNode,
            String text) throws Exception {
        scriptletNode.setText(text);
        generationVisitor.visit(scriptletNode);
    }
}
