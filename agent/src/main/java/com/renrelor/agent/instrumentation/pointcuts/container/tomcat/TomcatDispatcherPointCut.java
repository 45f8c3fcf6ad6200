/*
 * Treats the service method of Tomcat's CoyoteAdapter, found under either of two package names, as
 * a request dispatch point handled by BasicRequestDispatcherPointCut. getRequest wraps the first
 * argument in DelegatingTomcatServletRequest, and getResponse casts the second to HttpResponse.
 * Both casts work only when the argument objects implement the agent's interfaces. The two nested
 * interfaces map the HttpResponse methods onto the Coyote and Grizzly response classes by
 * annotation. The group name constant is shared with the other Tomcat point cuts.
 */
package com.renrelor.agent.instrumentation.pointcuts.container.tomcat;

import com.renrelor.agent.Transaction;
import com.renrelor.agent.instrumentation.ClassTransformer;
import com.renrelor.agent.instrumentation.InterfaceMapper;
import com.renrelor.agent.instrumentation.MethodMapper;
import com.renrelor.agent.instrumentation.PointCutConfiguration;
import com.renrelor.agent.instrumentation.classmatchers.ClassMatcher;
import com.renrelor.agent.instrumentation.classmatchers.ExactClassMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.ExactMethodMatcher;
import com.renrelor.agent.instrumentation.methodmatchers.MethodMatcher;
import com.renrelor.agent.instrumentation.pointcuts.PointCut;
import com.renrelor.agent.tracers.ClassMethodSignature;
import com.renrelor.agent.tracers.servlet.BasicRequestDispatcherPointCut;
import com.renrelor.agent.tracers.servlet.HttpRequest;
import com.renrelor.agent.tracers.servlet.HttpResponse;

@PointCut
public class TomcatDispatcherPointCut extends BasicRequestDispatcherPointCut
{

    /**
     * ConnectorPointCut and ErrorInterceptorPointCut use this same name, which puts all three in
     * one configuration group.
     */
    public static final String TOMCAT_INSTRUMENTATION_GROUP_NAME = "tomcat_instrumentation";
    private static final String POINT_CUT_NAME = TomcatDispatcherPointCut.class.getName();
    private static final boolean DEFAULT_ENABLED = true;
    private static final String COYOTE_ADAPTER_CLASS = "org/apache/catalina/connector/CoyoteAdapter";
    private static final String TOMCAT_5_COYOTE_ADAPTER_CLASS = "org/apache/coyote/tomcat5/CoyoteAdapter";
    private static final String SERVICE_METHOD_NAME = "service";
    /**
     * One descriptor takes the Coyote request/response pair, the other the Grizzly pair. These are
     * the request types described by CoyoteRequestAdapter and GrizzlyRequestAdapter.
     */
    private static final String SERVICE_METHOD_COYOTE_DESC = "(Lorg/apache/coyote/Request;Lorg/apache/coyote/Response;)V";
    private static final String SERVICE_METHOD_GRIZZLY_DESC = "(Lcom/sun/grizzly/tcp/Request;Lcom/sun/grizzly/tcp/Response;)V";

    public TomcatDispatcherPointCut(ClassTransformer classTransformer) {
        super(createPointCutConfig(), createClassMatcher(), createMethodMatcher());
    }

    private static PointCutConfiguration createPointCutConfig() {
        return new PointCutConfiguration(POINT_CUT_NAME, TOMCAT_INSTRUMENTATION_GROUP_NAME, DEFAULT_ENABLED);
    }

    private static ClassMatcher createClassMatcher() {
        // Either adapter class is matched with either service descriptor.
        return ExactClassMatcher.or(new String[] { TOMCAT_5_COYOTE_ADAPTER_CLASS, COYOTE_ADAPTER_CLASS });
    }

    private static MethodMatcher createMethodMatcher() {
        return new ExactMethodMatcher(SERVICE_METHOD_NAME, new String[] { SERVICE_METHOD_COYOTE_DESC, SERVICE_METHOD_GRIZZLY_DESC });
    }

    @Override
    protected HttpRequest getRequest(final Transaction tx, final ClassMethodSignature sig, final Object object, final Object[] args) throws Exception {
        // args[0] is the Coyote or Grizzly request. If it does not implement TomcatServletRequest,
        // the ClassCastException leaves through the declared throws clause to the parent point
        // cut.
        final TomcatServletRequest request = (TomcatServletRequest)args[0];
        return DelegatingTomcatServletRequest.create(request);
    }

    @Override
    protected HttpResponse getResponse(final Transaction tx, final ClassMethodSignature sig, final Object object, final Object[] args) throws Exception {
        // args[1] is the matching response; it is cast directly, with no wrapper like the one the
        // request gets.
        return (HttpResponse)args[1];
    }

    /**
     * Each _nr_ method is tied by annotation to the named method of org.apache.coyote.Response;
     * for example, _nr_getResponseStatus maps to getStatus.
     */
    @InterfaceMapper(originalInterfaceName = "org/apache/coyote/Response")
    public interface CoyoteResponse extends HttpResponse
    {
        @MethodMapper(originalMethodName = "getStatus", invokeInterface = false)
        int _nr_getResponseStatus();

        @MethodMapper(originalMethodName = "getMessage", invokeInterface = false)
        String _nr_getResponseStatusMessage();

        @MethodMapper(originalMethodName = "setHeader", invokeInterface = false)
        void _nr_setHeader(String name, String value);

        @MethodMapper(originalMethodName = "getContentType", invokeInterface = false)
        String _nr_getContentType();
    }

    /**
     * The same four mappings for the Grizzly response class, which is the second argument of the
     * Grizzly service descriptor.
     */
    @InterfaceMapper(originalInterfaceName = "com/sun/grizzly/tcp/Response")
    public interface GrizzlyResponse extends HttpResponse
    {
        @MethodMapper(originalMethodName = "getStatus", invokeInterface = false)
        int _nr_getResponseStatus();

        @MethodMapper(originalMethodName = "getMessage", invokeInterface = false)
        String _nr_getResponseStatusMessage();

        @MethodMapper(originalMethodName = "setHeader", invokeInterface = false)
        void _nr_setHeader(String name, String value);

        @MethodMapper(originalMethodName = "getContentType", invokeInterface = false)
        String _nr_getContentType();
    }
}
