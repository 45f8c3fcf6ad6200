/*
 * On the first dispatch, suspends the request through Jetty's continuation API and starts a
 * thread. After 200 ms that thread either resumes the request or writes "completed" and completes
 * it. A resumed request comes back through doGet with isInitial false and answers "resumed".
 */
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;

/**
 * Suspends the request, then from another thread either completes it or, with ?resume, resumes it
 * for a second dispatch that answers.
 */
public class ContinuationServlet extends HttpServlet {
    protected void doGet(final HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Continuation continuation = ContinuationSupport.getContinuation(request);
        // On the redispatch after resume isInitial is false, so the thread is started at most once
        // per request.
        if (!continuation.isInitial()) {
            response.getWriter().print("resumed");
            return;
        }
        // Suspended with the response, so getServletResponse in the other thread can still write
        // to it after doGet returns.
        continuation.suspend(response);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(200);
                    if (request.getParameter("resume") != null) {
                        continuation.resume();
                    } else {
                        continuation.getServletResponse().getWriter().print("completed");
                        continuation.complete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
