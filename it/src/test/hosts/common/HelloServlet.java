import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers "hello", followed by ?size= characters so that a large response is committed while the
 * request still runs.
 */
public class HelloServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        PrintWriter writer = response.getWriter();
        writer.print("hello");
        // With no size the answer is just "hello"; ?size=3 answers "helloxxx". A non-numeric size
        // throws NumberFormatException.
        int size = request.getParameter("size") == null ? 0 : Integer.parseInt(request.getParameter("size"));
        for (int i = 0; i < size; i++) {
            writer.print('x');
        }
    }
}
