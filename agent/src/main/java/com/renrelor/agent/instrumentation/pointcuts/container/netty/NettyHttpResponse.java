package com.renrelor.agent.instrumentation.pointcuts.container.netty;

/**
 * The response methods DelegatingNettyHttpResponse calls; nothing in the agent implements it yet.
 */
interface NettyHttpResponse {

    /**
     * The code and reason phrase are read from the returned Status.
     */
    Status _nr_status();

    void setHeader(String name, String value);

    interface Status {
        int getCode();

        String getReasonPhrase();
    }
}
