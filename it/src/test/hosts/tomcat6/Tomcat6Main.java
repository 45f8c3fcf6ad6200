/*
 * Builds an embedded Tomcat 6 by hand: an engine with a localhost host and a root context over a
 * temp folder. HelloServlet and SendErrorServlet are mapped by class name. The connector on
 * args[0] is added after the engine, and then everything starts.
 */
import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Embedded;

public class Tomcat6Main {
    public static void main(String[] args) throws Exception {
        File base = Files.createTempDirectory("tomcat6").toFile();
        Embedded embedded = new Embedded();
        embedded.setCatalinaBase(base.getPath());
        Engine engine = embedded.createEngine();
        engine.setDefaultHost("localhost");
        Host host = embedded.createHost("localhost", base.getPath());
        engine.addChild(host);
        Context context = embedded.createContext("", base.getPath());
        host.addChild(context);
        // Each name serves as the servlet name and the mapped path, giving /hello for HelloServlet
        // and /error for SendErrorServlet.
        for (String name : new String[] { "hello", "error" }) {
            Wrapper wrapper = context.createWrapper();
            wrapper.setName(name);
            wrapper.setServletClass("hello".equals(name) ? "HelloServlet" : "SendErrorServlet");
            context.addChild(wrapper);
            context.addServletMapping("/" + name, name);
        }
        embedded.addEngine(engine);
        // The null address binds every interface, and false leaves the connector plain HTTP.
        embedded.addConnector(embedded.createConnector((String) null, Integer.parseInt(args[0]), false));
        embedded.start();
        // Tomcat 6's connector threads are daemons.
        Thread.currentThread().join();
    }
}
