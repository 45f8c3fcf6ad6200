/*
 * Starts Tomcat 9 on args[0] with a temp base folder and a root context without a document base.
 * It maps hello, error and an async-enabled later servlet.
 */
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class Tomcat9Main {
    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.setBaseDir(Files.createTempDirectory("tomcat9").toString());
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HelloServlet());
        context.addServletMappingDecoded("/hello", "hello");
        Tomcat.addServlet(context, "error", new SendErrorServlet());
        context.addServletMappingDecoded("/error", "error");
        Tomcat.addServlet(context, "later", new AsyncServlet()).setAsyncSupported(true);
        context.addServletMappingDecoded("/later", "later");
        // In Tomcat 9, getConnector creates the default connector on the set port; without this
        // call the server starts with no connector.
        tomcat.getConnector();
        tomcat.start();
    }
}
