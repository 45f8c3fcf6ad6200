package com.renrelor.agent.tracers.jasper;

/**
 * This interface describes a Node in a JSP page.
 */
public interface Node {

    /**
     * Get the parent node.
     */
    Node getParent() throws Exception;

    /**
     * Get the qualified name.
     */
    String getQName() throws Exception;

}
