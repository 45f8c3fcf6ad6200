/*
 * Fails every GET with an IllegalStateException, leaving the container to handle the uncaught
 * exception.
 */
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BoomServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        throw new IllegalStateException("boom");
    }
}
