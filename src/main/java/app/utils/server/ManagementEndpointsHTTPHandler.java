/*
 * Forwards requests from a CXF Jetty handler into a Jetty servlet context when their path falls
 * under one of that context's servlet mappings. The constructor reads the mapping path specs once
 * into a prefix list. For each request, service takes the decoded in-context path, checks it
 * against the prefixes in shouldHandle, and forwards it through the context's request dispatcher
 * only on a match.
 */
package app.utils.server;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.Bus;
import org.apache.cxf.transport.http_jetty.JettyHTTPHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextRequest;
import org.eclipse.jetty.ee10.servlet.ServletMapping;

public class ManagementEndpointsHTTPHandler extends JettyHTTPHandler {

    private final ServletContextHandler servletContext;
    /**
     * Fixed at construction. It is empty when the context, its servlet handler or its mappings are
     * null, and then no request is forwarded.
     */
    private final List<String> servletMappingPrefixes;
    private final String mgmtEndpointPath;

    /**
     * mgmtContextPath must not be null, since its length is read.
     */
    public ManagementEndpointsHTTPHandler(Bus cxfBus, ServletContextHandler servletContext, String mgmtContextPath) {
        super(cxfBus);
        this.servletContext = servletContext;
        if (servletContext == null || servletContext.getServletHandler() == null ||
                servletContext.getServletHandler().getServletMappings() == null) {
            servletMappingPrefixes = List.of();
        } else {
            servletMappingPrefixes = extractPaths(servletContext.getServletHandler().getServletMappings());
        }
        // A root context path ("/") becomes an empty prefix
        this.mgmtEndpointPath = mgmtContextPath.length() <= 1 && mgmtContextPath.endsWith("/")
                                    ? "" : mgmtContextPath;
    }

    // Turns servlet path specs into path prefixes, dropping a trailing "/*"
    private List<String> extractPaths(ServletMapping[] servletMappings) {
        List<String> result = new ArrayList<>();
        for (ServletMapping mapping : servletMappings) {
            for (String path : mapping.getPathSpecs()) {
                if (path.endsWith("/*")) {
                    result.add(path.substring(0, path.length() - 2));
                } else {
                    result.add(path);
                }
            }
        }
        return result;
    }

    List<String> getServletMappingPrefixes() {
        return servletMappingPrefixes;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ServletContextRequest servletContextRequest = ServletContextRequest.getServletContextRequest(request);
        // The path is decoded and relative to the context, so the context path itself takes no
        // part in the match.
        String target = servletContextRequest.getDecodedPathInContext();

        if (shouldHandle(target)) {
            // A path that matches no prefix leaves the response untouched here.
            servletContext.getServletContext().getRequestDispatcher(target).forward(request, response);
        }
    }

    private boolean shouldHandle(String target) {
        for (String endpointPath : getServletMappingPrefixes()) {
            // Prefixes match whole path segments; the first match wins and order does not matter.
            if (target.startsWith(endpointPath) && (target.length() == endpointPath.length()
                    || endpointPath.endsWith("/") || target.charAt(endpointPath.length()) == '/')) {
                return true;
            }
        }
        return false;
    }
}
