/*
 * Splits JSP template text at script tags: text outside a script element goes to a wrapped
 * delegate state, while text from an opening tag through the matching closing tag is written
 * directly with writeText. startScriptFound persists between process calls, so a script element
 * spanning several text nodes keeps being written directly until its closing tag appears.
 */
package com.renrelor.agent.tracers.jasper;

import com.renrelor.agent.Transaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Once we encounter a {@code <script>} tag within template text 
 * from the current jasper page, this state is set.
 *
 */
public class ScriptState extends AbstractRUMState {
    
    /**
     * Matches only the opening-tag prefix in any letter case, so a tag with attributes such as
     * <SCRIPT type=...> is found too.
     */
    private static final Pattern START_SCRIPT_PATTERN = Pattern.compile("<script", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    private static final Pattern END_SCRIPT_PATTERN = Pattern.compile("</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    private RUMState delegate;
    
    private boolean startScriptFound;
    
    public ScriptState(RUMState delegate) {
        this.delegate = delegate;
    }

    /**
     * Loops until a handler returns null; for example "a<script>x</script>b" sends "a" to the
     * delegate, writes "<script>x</script>" directly, then sends "b" to the delegate. It always
     * returns this, so only the inner delegate changes.
     */
    public RUMState process(Transaction transaction, GenerateVisitor generationVisitor, TemplateText scriptletNode, String s) throws Exception {
        while (s != null) {
            if (startScriptFound) {
                s = script(transaction, generationVisitor, scriptletNode, s);
            } else {
                s = noScript(transaction, generationVisitor, scriptletNode, s);
            }
        }
        return this;
    }

    private String noScript(Transaction transaction, GenerateVisitor generationVisitor, TemplateText scriptletNode, String s) throws Exception {
        Matcher matcher = START_SCRIPT_PATTERN.matcher(s);
        if (matcher.find()) {
            startScriptFound = true;
            String beforeScript = s.substring(0, matcher.start());
            // The state the delegate returns replaces it, so the delegate's own transitions carry
            // over to later chunks.
            delegate = delegate.process(transaction, generationVisitor, scriptletNode, beforeScript);
            // Pass the remaining to the script state for processing.
            return s.substring(matcher.start(), s.length());
        }

        delegate = delegate.process(transaction, generationVisitor, scriptletNode, s);
        return null;    
    }

    private String script(Transaction transaction, GenerateVisitor generationVisitor, TemplateText scriptletNode, String s) throws Exception {
        Matcher matcher = END_SCRIPT_PATTERN.matcher(s);
        if (matcher.find()) {
            startScriptFound = false;
            String beforeScript = s.substring(0, matcher.end());
            writeText(transaction, generationVisitor, scriptletNode, beforeScript);
            // Pass remaining part to the noScript state for processing.
            return s.substring(matcher.end(), s.length());
        }
        
        writeText(transaction, generationVisitor, scriptletNode, s);
        return null;
    }
}
