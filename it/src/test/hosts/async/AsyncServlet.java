import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Goes async on the first dispatch: left to time out when the init parameter timeout is set, else
 * completed later from another thread.
 */
public class AsyncServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Only the first dispatch goes async. Any later dispatch of the same request returns at
        // once.
        if (request.getDispatcherType() != DispatcherType.REQUEST) {
            return;
        }
        final AsyncContext async = request.startAsync();
        if (getInitParameter("timeout") != null) {
            // The value is in milliseconds. Nothing completes the context, so the container's
            // timeout ends the request.
            async.setTimeout(Long.parseLong(getInitParameter("timeout")));
            return;
        }
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(300);
                    async.getResponse().getWriter().print("later");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after a failed sleep or write too, so the request is always completed.
                async.complete();
            }
        }.start();
    }
}
