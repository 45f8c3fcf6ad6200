/*
 * Starts embedded Resin 4 on args[0] with a web app rooted in a new temp folder, mapping
 * HelloServlet by class name to /hello.
 */
import java.nio.file.Files;

import com.caucho.resin.HttpEmbed;
import com.caucho.resin.ResinEmbed;
import com.caucho.resin.ServletMappingEmbed;
import com.caucho.resin.WebAppEmbed;

public class ResinMain {
    public static void main(String[] args) throws Exception {
        ResinEmbed resin = new ResinEmbed();
        resin.addPort(new HttpEmbed(Integer.parseInt(args[0])));
        WebAppEmbed webApp = new WebAppEmbed("/", Files.createTempDirectory("resin").toString());
        ServletMappingEmbed hello = new ServletMappingEmbed();
        hello.setUrlPattern("/hello");
        hello.setServletClass("HelloServlet");
        webApp.addServletMapping(hello);
        resin.addWebApp(webApp);
        resin.start();
        // Blocks main until Resin stops, which keeps the JVM running.
        resin.join();
    }
}
