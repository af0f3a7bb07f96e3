/*
 * Each test serves a context through ManagementEndpointsExample.serve on a free port and then
 * reads response bodies over loopback. The port field links serve, body and stop, so serve must
 * run before body is called. The @After method then destroys the engine for that port.
 */
package app.utils.server;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URL;

import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

/**
 * Sends requests on loopback to a CXF Jetty engine wired as in {@link ManagementEndpointsExample}.
 */
public class ManagementEndpointsHTTPHandlerTest {

    private int port;

    private String body(String path) throws Exception {
        // openStream throws IOException on HTTP error statuses, so an expected empty string
        // requires a success status with no body.
        return new String(new URL("http://127.0.0.1:" + port + "/mgmt" + path).openStream().readAllBytes());
    }

    private void serve(ServletContextHandler context) throws Exception {
        // Binding port 0 picks a free port, and the socket is closed before the engine binds that
        // same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ManagementEndpointsExample.serve(port, context);
    }

    @After
    public void stop() {
        // This runs after every test, including one whose assertion failed.
        JettyHTTPServerEngineFactory.destroyForPort(port);
    }

    @Test
    public void prefixAndExactMappingsReachTheirServlets() throws Exception {
        serve(ManagementEndpointsExample.managementContext());
        assertEquals("health /health /db", body("/health/db"));
        assertEquals("info /info null", body("/info"));
    }

    @Test
    public void prefixMatchesWholeSegmentsOnly() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.getServletHandler().setEnsureDefaultServlet(false);
        context.addServlet(new ServletHolder(new ManagementEndpointsExample.EchoServlet("health")), "/health/*");
        context.start();
        serve(context);
        assertEquals("health /health null", body("/health"));
        assertEquals("", body("/healthcheck"));
    }

    @Test
    public void nullContextForwardsNothing() throws Exception {
        serve(null);
        assertEquals("", body("/health/db"));
    }
}
