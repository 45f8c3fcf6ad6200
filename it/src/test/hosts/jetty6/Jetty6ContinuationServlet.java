import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.ContinuationSupport;

/**
 * Suspends the request on its first pass (the container's retry signal) and has another thread
 * resume it; the second pass's suspend returns and it answers.
 */
public class Jetty6ContinuationServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Continuation continuation = ContinuationSupport.getContinuation(request, null);
        // Only the first pass starts the resuming thread. The resumed pass must not start another.
        if (!continuation.isPending() && !continuation.isResumed()) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continuation.resume();
                }
            }.start();
        }
        // On the first pass this throws the container's retry signal, so the print runs only on
        // the resumed pass. 5000 ms bounds the wait.
        continuation.suspend(5000);
        response.getWriter().print("resumed");
    }
}
