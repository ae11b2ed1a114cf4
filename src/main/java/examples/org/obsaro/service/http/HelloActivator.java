package examples.org.obsaro.service.http;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

/**
 * Example bundle using the HttpService: the servlet /hello greets the name
 * given by its "name" parameter, and /files serves the files of this package,
 * such as /files/hello.txt.
 */
public class HelloActivator implements BundleActivator {

	HttpService m_http;

	public void start(BundleContext context) throws Exception {
		// The reference is looked up once, when the bundle starts.
		m_http = (HttpService) context.getService(context.getServiceReference(HttpService.class.getName()));
		// Both registrations share this one default context.
		HttpContext httpContext = m_http.createDefaultHttpContext();
		m_http.registerServlet("/hello", new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.setContentType("text/plain");
				// Without a name parameter, getParameter gives null and the greeting reads "Hello,
				// null!".
				response.getWriter().println("Hello, " + request.getParameter("name") + "!");
			}
		}, null, httpContext);
		// A request for /files/hello.txt is served from
		// /examples/org/obsaro/service/http/hello.txt.
		m_http.registerResources("/files", "/examples/org/obsaro/service/http", httpContext);
	}

	public void stop(BundleContext context) {
		// The aliases must match the ones registered in start.
		m_http.unregister("/hello");
		m_http.unregister("/files");
	}
}
