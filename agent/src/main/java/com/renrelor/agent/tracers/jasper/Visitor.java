package com.renrelor.agent.tracers.jasper;

/**
 * This interface describes the general visitor.
 */
public interface Visitor {

    /**
     * Write the java scriptlet code in the code that will actually be generated.
     */
    void writeScriptlet(String text) throws Exception;

}
