/*
 * Starts Jetty 9 on args[0] with two contexts under one ContextHandlerCollection set as the
 * server's handler. The HelloServlet and AsyncServlet mappings are placed under /first, and a
 * single HelloServlet under /second.
 */
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Jetty 9 with two web applications: /first, named by its init parameter, and /second.
 */
public class Servlet3Main {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        ServletContextHandler first = new ServletContextHandler(contexts, "/first");
        // Context init parameter naming the application for requests under /first; /second sets
        // none.
        first.setInitParameter("com.renrelor.agent.APPLICATION_NAME", "First");
        // Servlet init parameter giving a fixed transaction name to /first/checkout alone.
        first.addServlet(HelloServlet.class, "/checkout").setInitParameter("com.renrelor.agent.TRANSACTION_NAME", "Checkout");
        first.addServlet(HelloServlet.class, "/hello");
        // Two AsyncServlet holders under distinct names; each enables async support, since
        // startAsync is refused for servlets without it.
        ServletHolder later = new ServletHolder("Later", AsyncServlet.class);
        later.setAsyncSupported(true);
        first.addServlet(later, "/later");
        ServletHolder timeout = new ServletHolder("Timeout", AsyncServlet.class);
        timeout.setAsyncSupported(true);
        // With a timeout, AsyncServlet sets 500 ms and never completes, so /first/timeout ends by
        // timing out, while /first/later is completed from another thread.
        timeout.setInitParameter("timeout", "500");
        first.addServlet(timeout, "/timeout");
        new ServletContextHandler(contexts, "/second").addServlet(HelloServlet.class, "/hello");
        server.start();
    }
}
