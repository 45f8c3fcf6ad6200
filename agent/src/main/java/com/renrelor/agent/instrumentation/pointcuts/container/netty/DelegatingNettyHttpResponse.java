/*
 * Adapts a `NettyHttpResponse` to the agent's `HttpResponse` by forwarding status, reason phrase
 * and header writes to a delegate that `setDelegate` can replace. The field is volatile, so a
 * delegate set on one thread is visible to readers on others. With a null delegate, status reads
 * 0, the message is empty and `setHeader` does nothing.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.netty;

import com.renrelor.agent.tracers.servlet.HttpResponse;

public class DelegatingNettyHttpResponse implements HttpResponse {
	private volatile NettyHttpResponse delegate;

	private DelegatingNettyHttpResponse(NettyHttpResponse delegate) {
		this.delegate = delegate;
	}

	public void setDelegate(NettyHttpResponse delegate) {
		this.delegate = delegate;
	}

	static HttpResponse create(NettyHttpResponse delegate) {
		return new DelegatingNettyHttpResponse(delegate);
	}

	public int _nr_getResponseStatus() throws Exception {
		return this.delegate == null ? 0 : this.delegate._nr_status().getCode();
	}

	public String _nr_getResponseStatusMessage() throws Exception {
		return this.delegate == null ? "" : this.delegate._nr_status().getReasonPhrase();
	}

	/**
	 * No content type is taken from the Netty response; null is returned for every delegate.
	 */
	public String _nr_getContentType() throws Exception {
		return null;
	}

	public void _nr_setHeader(String name, String value) {
		if (this.delegate == null) {
			return;
		}

		this.delegate.setHeader(name, value);
	}
}
