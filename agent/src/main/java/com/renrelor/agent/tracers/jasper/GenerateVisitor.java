package com.renrelor.agent.tracers.jasper;

/**
 * This interface describes a generation visitor that is used during generation.
 * All such visitors MUST provide methods to perform actions on nodes.
 */
public interface GenerateVisitor extends Visitor {

    /**
     * Visit the text node.
     */
    void visit(TemplateText scriptletNode) throws Exception;

}
