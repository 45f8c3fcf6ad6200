/*
 * Starts Jetty 6 on the port in args[0] with the hello, boom and continuation servlets under the
 * root context.
 */
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ErrorPageErrorHandler;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Jetty 6 on a SelectChannelConnector, whose continuations really suspend, with an error page for
 * the exception BoomServlet throws.
 */
public class Jetty6Main {
    public static void main(String[] args) throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setPort(Integer.parseInt(args[0]));
        server.addConnector(connector);
        Context context = new Context(server, "/");
        context.addServlet(new ServletHolder(new HelloServlet()), "/hello");
        context.addServlet(new ServletHolder(new BoomServlet()), "/boom");
        context.addServlet(new ServletHolder(new Jetty6ContinuationServlet()), "/continuation");
        ErrorPageErrorHandler errorPages = new ErrorPageErrorHandler();
        // An IllegalStateException, as BoomServlet throws, is forwarded to /hello, so a request to
        // /boom is answered by the error page's servlet.
        errorPages.addErrorPage(IllegalStateException.class, "/hello");
        context.setErrorHandler(errorPages);
        server.start();
    }
}
