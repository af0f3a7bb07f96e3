/*
 * Builds a started servlet context holding two echo servlets and serves it on a CXF Jetty engine
 * at a given port, with a ManagementEndpointsHTTPHandler registered under /mgmt/. The context is
 * started in managementContext before serve receives it, and serve shares the default CXF bus
 * between the engine factory and the handler.
 */
package app.utils.server;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * Example caller: serves two management servlets under /mgmt on a CXF Jetty port (default 9090).
 */
public class ManagementEndpointsExample {

    /** Answers with its name, servlet path and path info. */
    static class EchoServlet extends HttpServlet {
        private final String name;

        EchoServlet(String name) {
            this.name = name;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Concatenation prints a null path info as the text "null", which the tests compare
            // against.
            response.getWriter().print(name + " " + request.getServletPath() + " " + request.getPathInfo());
        }
    }

    static ServletContextHandler managementContext() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        // Under this prefix mapping, /health/db gives servlet path /health and path info /db,
        // while the exact /info mapping leaves path info null.
        context.addServlet(new ServletHolder(new EchoServlet("health")), "/health/*");
        context.addServlet(new ServletHolder(new EchoServlet("info")), "/info");
        context.start();
        return context;
    }

    static void serve(int port, ServletContextHandler context) throws Exception {
        Bus bus = BusFactory.getDefaultBus();
        // The servant URL ends with /mgmt/, and the same prefix goes to the handler alongside the
        // context.
        new JettyHTTPServerEngineFactory(bus).createJettyHTTPServerEngine(port, "http")
            .addServant(new URL("http://localhost:" + port + "/mgmt/"), new ManagementEndpointsHTTPHandler(bus, context, "/mgmt"));
    }

    public static void main(String[] args) throws Exception {
        // Without an argument the port is 9090, and a non-numeric argument makes parseInt throw
        // NumberFormatException.
        serve(args.length > 0 ? Integer.parseInt(args[0]) : 9090, managementContext());
    }
}
