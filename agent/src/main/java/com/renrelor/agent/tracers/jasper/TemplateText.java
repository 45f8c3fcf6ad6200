package com.renrelor.agent.tracers.jasper;

/**
 * This interface manages the information for an unparsed text chunk from the
 * JSP page.
 * 
 */
public interface TemplateText {

    /**
     * Get the text.
     */
    String getText() throws Exception;

    /**
     * Set the text.
     */
    void setText(String text) throws Exception;

}
