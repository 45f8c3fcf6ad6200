import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Jetty 7, 8 or 9 on the port given, through the calls the three lines share; with the
 * continuation servlet where it was compiled (Jetty 7 and 8).
 */
public class JettyMain {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addServlet(new ServletHolder(new HelloServlet()), "/hello");
        context.addServlet(new ServletHolder(new BoomServlet()), "/boom");
        if (JettyMain.class.getResource("/ContinuationServlet.class") != null) {
            context.addServlet("ContinuationServlet", "/continuation");
        }
        server.start();
    }
}
