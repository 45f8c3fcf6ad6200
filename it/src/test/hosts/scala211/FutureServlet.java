import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import scala.concurrent.Promise;
import scala.concurrent.Promise$;

/**
 * Answers at once with a promise that another thread completes later: failed with ?fail.
 */
public class FutureServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Promise<String> promise = Promise$.MODULE$.apply();
        final boolean fail = request.getParameter("fail") != null;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                if (fail) {
                    promise.failure(new IllegalStateException("failed future"));
                } else {
                    promise.success("done");
                }
            }
        }.start();
        response.getWriter().print("started");
    }
}
