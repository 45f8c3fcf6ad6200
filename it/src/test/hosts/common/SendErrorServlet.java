import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers with sendError: ?status=N alone, else 500 with an exception stored where the container
 * keeps a request's exception.
 */
public class SendErrorServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getParameter("status") != null) {
            // ?status=503 answers 503 with the message "busy", and no exception is stored.
            response.sendError(Integer.parseInt(request.getParameter("status")), "busy");
            return;
        }
        // Stored under the servlet error-exception attribute before sendError, so it is already in
        // place when the error is handled.
        request.setAttribute("javax.servlet.error.exception", new IllegalStateException("stored"));
        response.sendError(500, "stored failure");
    }
}
