/*
 * Deploys one servlet deployment with HelloServlet at /hello into Undertow's servlet container,
 * then serves it on localhost at args[0].
 */
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

public class UndertowMain {
    public static void main(String[] args) throws Exception {
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(UndertowMain.class.getClassLoader()).setContextPath("/").setDeploymentName("hello")
                .addServlets(Servlets.servlet("hello", HelloServlet.class).addMapping("/hello")));
        // deploy must come before start, whose result is the HTTP handler the listener serves.
        manager.deploy();
        Undertow.builder().addHttpListener(Integer.parseInt(args[0]), "localhost").setHandler(manager.start()).build().start();
    }
}
