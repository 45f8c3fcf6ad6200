/*
 * Each GET creates a Scala promise, has a background thread settle it after 300 ms, and answers
 * "started" at once without waiting. With ?fail the promise fails with an IllegalStateException
 * instead of succeeding with "done". With ?flatmap, a function on the global execution context
 * runs once the first promise succeeds. It returns the future of a second promise, which its own
 * thread fails later.
 */
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import scala.concurrent.ExecutionContext$;
import scala.concurrent.Future;
import scala.concurrent.Promise;
import scala.concurrent.Promise$;
import scala.runtime.AbstractFunction1;

/**
 * Answers at once with a promise that another thread completes later: failed with ?fail. With
 * ?flatmap, its future is flatMapped to a second promise, made once the first completes, which
 * another thread fails later.
 */
public class FutureServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        final Promise<String> promise = Promise$.MODULE$.apply();
        // A null failure message means the promise succeeds with "done".
        completeLater(promise, request.getParameter("fail") != null ? "failed future" : null);
        if (request.getParameter("flatmap") != null) {
            promise.future().flatMap(new AbstractFunction1<String, Future<String>>() {
                public Future<String> apply(String value) {
                    Promise<String> inner = Promise$.MODULE$.apply();
                    completeLater(inner, "failed inner future");
                    return inner.future();
                }
            }, ExecutionContext$.MODULE$.global());
        }
        response.getWriter().print("started");
    }

    private static void completeLater(final Promise<String> promise, final String failure) {
        new Thread() {
            public void run() {
                try {
                    // An interrupt during the sleep returns early and leaves the promise
                    // unsettled.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
                if (failure != null) {
                    promise.failure(new IllegalStateException(failure));
                } else {
                    promise.success("done");
                }
            }
        }.start();
    }
}
