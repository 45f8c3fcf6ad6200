/*
 * Builds the tracer for each intercepted servlet call. When the transaction has no last tracer,
 * the call is outermost: args[0] is wrapped as an HttpRequest and its async context is looked up.
 * If that lookup throws IllegalStateException, the context is read through the mixin field
 * accessors instead. resumeSavedTransaction is then called with the context, and a request
 * dispatcher tracer is returned. Otherwise the application and transaction names are set and a
 * ServletTracer is returned, unless the last tracer belongs to the same servlet object.
 */
package com.renrelor.agent.tracers.servlet;

import com.renrelor.agent.Agent;
import com.renrelor.agent.Transaction;
import com.renrelor.agent.application.ApplicationNameUtils;
import com.renrelor.agent.service.ServiceFactory;
import com.renrelor.agent.servlet.ServletService;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.IdentityTracer;
import com.renrelor.agent.tracers.Tracer;
import com.renrelor.agent.transaction.HigherPriorityTransactionNamingPolicy;
import com.renrelor.agent.transaction.TransactionNamePriority;
import com.renrelor.agent.transaction.TransactionNamingPolicy;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.logging.Level;

public class ServletTracerFactory extends AsyncDispatcherTracerFactory
{
	/**
	 * Category passed with every transaction name this class sets, for both the init-parameter and
	 * the servlet-name case.
	 */
	public static final String SERVLET_CATEGORY = "Servlet";
	private static final String GET_ASYNC_CONTEXT_METHOD_NAME = "getAsyncContext";
	private static final String SERVLET_REQUEST_CLASS = "javax.servlet.ServletRequest";
	private static volatile Method GET_ASYNC_CONTEXT_METHOD;
	private static volatile boolean IS_INITIALIZED;

	/**
	 * Null means no tracer for this call. For the outermost call, args[0] must be an
	 * HttpServletRequest, or the cast throws ClassCastException, and args[1] is taken as the
	 * response.
	 */
	public Tracer getTracer(Transaction tx, ClassMethodSignature sig, Object servlet, Object[] args)
	{
		Tracer lastTracer = tx.getLastTracer();
		// No last tracer means nothing in this transaction is traced yet, so this call starts
		// request-level tracing rather than nesting a ServletTracer.
		if (lastTracer == null)
		{
			HttpServletRequest httpServletRequest = (HttpServletRequest)args[0];

			// Create request wrapper
			HttpRequest request = DelegatingServletHttpRequest.create(httpServletRequest);

			// Get AsyncContext from request wrapper
			AsyncContextNr asyncContext = getAsyncContext(httpServletRequest, request);

			// Use asyncContext to retrieve and resume transaction
			resumeSavedTransaction(asyncContext);

			// The raw response is seen by the dispatcher tracer only through the fixed-status
			// wrapper built in getDispatcherTracer.
			return getDispatcherTracer(tx, sig, servlet, request, args[1]);
		}

		// The identity hash ties the tracer to this exact servlet object even if the servlet
		// overrides hashCode; it is stored in the new ServletTracer for later comparison.
		int identityHashCode = System.identityHashCode(servlet);
		// Example: a ServletTracer for servlet S is last; S is intercepted again with an equal
		// identity hash, so null is returned and the inner call is folded into the parent.
		if (isIdentical(lastTracer, identityHashCode, sig, servlet)) {
			return null;
		}
		// Both helpers catch and log their exceptions, so a naming exception does not stop the
		// tracer from being returned.
		setAppName(tx, sig, servlet);
		setTransactionName(tx, sig, servlet);

		return new ServletTracer(null, tx, sig, servlet, args, identityHashCode);
	}

	/**
	 * Only IllegalStateException triggers the field-based fallback; any other exception propagates
	 * to getTracer. The result may be null.
	 */
	private AsyncContextNr getAsyncContext(HttpServletRequest httpServletRequest, HttpRequest request) {
        AsyncContextNr asyncContext = null;
        try {
            asyncContext = request.getAsyncContextNr();
        } catch (IllegalStateException e) {
            Agent.LOG.finest(MessageFormat.format("Exception getting async context {0}", e));

            asyncContext = getGlassfishAsyncContext(httpServletRequest);
        }
        return asyncContext;
    }

	/**
	 * Walks stored references instead of calling getAsyncContext: the wrapper's request field,
	 * then whatever RequestFacadeExtension._nr_getRequest returns, then that object's asyncContext
	 * field. Any step that lacks its mixin or finds null ends the lookup with null, as does a
	 * final value that is not an AsyncContextNr.
	 */
	private AsyncContextNr getGlassfishAsyncContext(HttpServletRequest httpServletRequest) {
        Object servletRequest = null;
        if (httpServletRequest instanceof ServletRequestWrapperExtension) {
            servletRequest = ((ServletRequestWrapperExtension)httpServletRequest)._nr_getRequest();
        }
        if (servletRequest == null) {
            return null;
        }
        Object requestFacadeExtension = null;
        if (servletRequest instanceof RequestFacadeExtension) {
            requestFacadeExtension = ((RequestFacadeExtension)servletRequest)._nr_getRequest();
        }
        if (requestFacadeExtension == null) {
            return null;
        }
        Object asyncContext = null;
        if (requestFacadeExtension instanceof ServletRequest30TomcatExtension) {
            asyncContext = ((ServletRequest30TomcatExtension)requestFacadeExtension)._nr_getAsyncContextField();
        }
        if (asyncContext == null) {
            return null;
        }
        if (asyncContext instanceof AsyncContextNr) {
            return (AsyncContextNr)asyncContext;
        }
        return null;
    }

	private AsyncContextNr invokeGetAsyncContext(HttpRequest request) {
        if (!IS_INITIALIZED) {
            initGetAsyncContext(request);
        }
        if (GET_ASYNC_CONTEXT_METHOD == null) {
            return null;
        }
        AsyncContextNr asyncContext = null;
        try {
            Object o = GET_ASYNC_CONTEXT_METHOD.invoke(request);
            if ((o instanceof AsyncContextNr));
        } catch (Exception e)
        {
            String msg = MessageFormat.format("Exception invoking getAsyncContext method on {0}: {1}", request.getClass().getName(), e);

            Agent.LOG.finest(msg);
        }
        return asyncContext;
    }

	private synchronized void initGetAsyncContext(HttpRequest request)
    {
		if (IS_INITIALIZED) {
            return;
        }

        IS_INITIALIZED = true;
        try
        {
            ClassLoader classLoader = request.getClass().getClassLoader();
            Class servletRequestClass = classLoader.loadClass(SERVLET_REQUEST_CLASS);

            GET_ASYNC_CONTEXT_METHOD = servletRequestClass.getDeclaredMethod(GET_ASYNC_CONTEXT_METHOD_NAME);

            GET_ASYNC_CONTEXT_METHOD.setAccessible(true);
        }
        catch (Exception e)
        {
            GET_ASYNC_CONTEXT_METHOD = null;
            String msg = MessageFormat.format("Exception initializing getAsyncContext: {0}", e);

            Agent.LOG.warning(msg);
        }
    }

	/**
	 * The anonymous response reports status 200, and null for status message and content type,
	 * whatever the real response holds.
	 */
	private Tracer getDispatcherTracer(Transaction tx, ClassMethodSignature sig, Object servlet, HttpRequest request, Object response)
	{
		return new BasicRequestDispatcherTracer(tx, sig, servlet, request, new AbstractHttpResponse(response) {
		public String _nr_getResponseStatusMessage() throws Exception {
				return null;
		}
		public int _nr_getResponseStatus() throws Exception {
			return 200;
		}
		public String _nr_getContentType() throws Exception {
			return null;
		}
	});
	}

	private boolean isIdentical(Tracer lastTracer, int identityHashCode, ClassMethodSignature sig, Object servlet)
  {
    if (lastTracer instanceof IdentityTracer && ((IdentityTracer)lastTracer).getIdentityHashCode() == identityHashCode)
    {
      if (Agent.isDebugEnabled()) {
        String msg = MessageFormat.format("Skipping {0}.{1} invocation because a parent has us covered", servlet.getClass().getName(), sig.getMethodName());




        Agent.LOG.finer(msg);
      }


      return true;
    }

    return false;
  }

	private void setTransactionName(Transaction tx, ClassMethodSignature sig, Object servlet)
  {
    try {
      // Naming is skipped when the transaction has it disabled. Exceptions are logged with the
      // stack trace only at FINEST, otherwise as a FINER message, and are not rethrown.
      if (!tx.isTransactionNamingEnabled()) {
        return;
      }
      doSetTransactionName(tx, servlet);
    } catch (Exception e) {
      String msg = MessageFormat.format("Exception setting transaction name in {0} handling {1}: {2}", ServletTracerFactory.class.getSimpleName(), sig, e);






      if (Agent.LOG.isLoggable(Level.FINEST))
        Agent.LOG.log(Level.FINEST, msg, e);
      else
        Agent.LOG.finer(msg);
    }
  }

	private void doSetTransactionName(Transaction tx, Object servlet) throws Exception
  {
    // Uses the init parameter com.renrelor.agent.TRANSACTION_NAME at SERVLET_INIT_PARAM priority
    // when present, otherwise the servlet name at SERVLET_NAME priority; a null or empty parameter
    // counts as absent.
    TransactionNamingPolicy policy = HigherPriorityTransactionNamingPolicy.getInstance();



    Object servletConfig = null;
    // If the policy refuses the init-parameter priority, the method returns without trying the
    // servlet name either.
    if (!policy.canSetTransactionName(tx, TransactionNamePriority.SERVLET_INIT_PARAM))
      return;
    ServletService servletService = ServiceFactory.getServletService();
    servletConfig = servletService.getServletConfigForServlet(servlet);

    if (servletConfig == null) {
      if (Agent.LOG.isLoggable(Level.FINER)) {
        Agent.LOG.finer("Unable to set transaction name - servlet config is null!");
      }
      return;
    }
    String initParam = servletService.getInitParamForServletConfig(servletConfig, "com.renrelor.agent.TRANSACTION_NAME");
    if ((initParam == null) || (initParam.length() <= 0))
    {
      if (!policy.canSetTransactionName(tx, TransactionNamePriority.SERVLET_NAME)) {
        return;
      }
      String servletName = servletService.getServletName(servletConfig);
      if ((servletName == null) || (servletName.length() == 0)) {
        return;
      }
      // Example: servlet class com.example.FooServlet with configured name
      // "com.example.FooServlet-1" matches the prefix and becomes "FooServlet"; a name like "Foo"
      // is kept as is.
      if (servletName.startsWith(servlet.getClass().getName())) {
        String normalizedServletName = servlet.getClass().getSimpleName();
        if (Agent.LOG.isLoggable(Level.FINER)) {
          String msg = MessageFormat.format("Normalizing servlet name from \"{0}\" to \"{1}\"", servletName, normalizedServletName);




          Agent.LOG.finer(msg);
        }
        servletName = normalizedServletName;
      }
      if (Agent.LOG.isLoggable(Level.FINER)) {
        String msg = MessageFormat.format("Setting transaction name to \"{0}\" using servlet name", servletName);

        Agent.LOG.finer(msg);
      }

      policy.setTransactionName(tx, servletName, SERVLET_CATEGORY, TransactionNamePriority.SERVLET_NAME);
    } else {
      if (Agent.LOG.isLoggable(Level.FINER)) {
        String msg = MessageFormat.format("Setting transaction name to \"{0}\" using servlet init parameter", initParam);

        Agent.LOG.finer(msg);
      }





      policy.setTransactionName(tx, initParam, SERVLET_CATEGORY, TransactionNamePriority.SERVLET_INIT_PARAM);
    }
  }

	/**
	 * Logs any exception from setAppNameForServlet the same way as setTransactionName instead of
	 * rethrowing it.
	 */
	private void setAppName(Transaction tx, ClassMethodSignature sig, Object servlet)
  {
    try {
      ApplicationNameUtils.setAppNameForServlet(tx, servlet);
    } catch (Exception e) {
      String msg = MessageFormat.format("Exception setting application name in {0} handling {1}: {2}", ServletTracerFactory.class.getSimpleName(), sig, e);






      if (Agent.LOG.isLoggable(Level.FINEST))
        Agent.LOG.log(Level.FINEST, msg, e);
      else
        Agent.LOG.finer(msg);
    }
  }
}
