import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Jetty 7, 8 or 9 on the port given, through the calls the three lines share; each further
 * argument path=ServletClass maps one more servlet.
 */
public class JettyMain {
    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        ServletContextHandler context = new ServletContextHandler(server, "/");
        context.addServlet(new ServletHolder(new HelloServlet()), "/hello");
        context.addServlet(new ServletHolder(new BoomServlet()), "/boom");
        // args[0] is the port, so mappings start at 1.
        for (int i = 1; i < args.length; i++) {
            // "/later=AsyncServlet" maps the class after "=" to the path before it. An argument
            // without "=" throws ArrayIndexOutOfBoundsException.
            context.addServlet(args[i].split("=")[1], args[i].split("=")[0]);
        }
        server.start();
    }
}
