/*
 * Starts Jetty 5 on the port in args[0]. HelloServlet and BoomServlet are mapped by class name
 * under the root context, so both are loaded from the classpath.
 */
import org.mortbay.http.HttpServer;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.servlet.ServletHttpContext;

public class Jetty5Main {
    public static void main(String[] args) throws Exception {
        HttpServer server = new HttpServer();
        SocketListener listener = new SocketListener();
        listener.setPort(Integer.parseInt(args[0]));
        server.addListener(listener);
        ServletHttpContext context = new ServletHttpContext();
        context.setContextPath("/");
        // Arguments are the servlet name, the path pattern and the servlet class name.
        context.addServlet("hello", "/hello", "HelloServlet");
        context.addServlet("boom", "/boom", "BoomServlet");
        server.addContext(context);
        server.start();
    }
}
